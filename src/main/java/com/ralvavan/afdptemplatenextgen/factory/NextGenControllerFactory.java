/*
 * Supplies the controllers used by the library, issue detail, refresh and push-settings screens,
 * on top of the base kiosk factory. Each getter builds a new controller on every call and caches
 * none, so two callers never share controller state. Getters that take a Context pass the caller's
 * context to the controller rather than the one given to the constructor. Some return types are
 * wider interfaces than the class created, so callers see only the interface methods.
 */
package com.ralvavan.afdptemplatenextgen.factory;

import android.content.Context;

import com.ralvavan.afdptemplatemodule.factory.KioskControllerFactory;
import com.ralvavan.afdptemplatenextgen.controller.LastReadController;
import com.ralvavan.afdptemplatenextgen.controller.LibraryControllerImpl;
import com.ralvavan.afdptemplatenextgen.controller.LibraryInitController;
import com.ralvavan.afdptemplatenextgen.controller.NextGenIssueDetailViewController;
import com.ralvavan.afdptemplatenextgen.controller.PushSettingsTitleController;
import com.ralvavan.afdptemplatenextgen.controller.PushSettingsTitleItemController;
import com.ralvavan.afdptemplatenextgen.controller.RefreshIssueFragmentController;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LastReadControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LibraryControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LibraryInitControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.NextGenIssueDetailViewControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.PushSettingsTitleControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.RefreshIssueFragmentControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.TitlesControllerInterface;

public class NextGenControllerFactory extends KioskControllerFactory implements
		NextGenControllerFactoryInterface {

	/**
	 * The context is passed only to the base factory; the getters below do not use it.
	 */
	public NextGenControllerFactory(Context context) {
		super(context);
	}

	/**
	 * A new instance per call, bound to the context the caller supplies.
	 */
	@Override
	public LastReadControllerInterface getLastReadController(Context context) {
		return new LastReadController(context);
	}

	@Override
	public LibraryControllerInterface getLibraryController(Context context) {
		return new LibraryControllerImpl(context);
	}

	@Override
	public RefreshIssueFragmentControllerInterface getRefreshIssueFragmentController() {
		return new RefreshIssueFragmentController();
	}

	@Override
	public LibraryInitControllerInterface getLibraryInitController() {
		return new LibraryInitController();
	}

	@Override
	public NextGenIssueDetailViewControllerInterface getIssueDetailViewController() {
		return new NextGenIssueDetailViewController();
	}

    /**
     * Returned as the general titles interface, so callers reach the push-settings controller only
     * through that contract.
     */
    @Override
    public TitlesControllerInterface getPushSettingsTitlesController() {
        return new PushSettingsTitleController();
    }

    /**
     * The item controller is the one exposed as the push-settings title interface, and it needs a
     * context while the list controller does not.
     */
    @Override
    public PushSettingsTitleControllerInterface getPushSettingsTitleItemController(Context context) {
        return new PushSettingsTitleItemController(context);
    }
}
