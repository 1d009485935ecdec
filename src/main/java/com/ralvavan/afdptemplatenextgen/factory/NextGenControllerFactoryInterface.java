/*
 * Extends the kiosk controller factory with a getter for each NextGen controller: last readings,
 * library, library setup, issue detail view, issue screen refresh and the two push settings
 * controllers. The getters that need a Context take it as an argument; the others are built
 * without one.
 */
package com.ralvavan.afdptemplatenextgen.factory;

import android.content.Context;

import com.ralvavan.afdptemplatemodule.factory.KioskControllerFactoryInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LastReadControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LibraryControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LibraryInitControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.NextGenIssueDetailViewControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.PushSettingsTitleControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.RefreshIssueFragmentControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.TitlesControllerInterface;

/**
 * Factory of the controllers of the NextGen front end
 */
public interface NextGenControllerFactoryInterface extends KioskControllerFactoryInterface {

    LastReadControllerInterface getLastReadController(Context context);

    LibraryControllerInterface getLibraryController(Context context);

    /**
     * The returned controller is driven by the screen through onResumeController and
     * onDestroyController.
     */
    RefreshIssueFragmentControllerInterface getRefreshIssueFragmentController();

    LibraryInitControllerInterface getLibraryInitController();

    NextGenIssueDetailViewControllerInterface getIssueDetailViewController();

    /**
     * Gives the title list for the push settings; following a single title is handled by the item
     * controller below.
     */
    TitlesControllerInterface getPushSettingsTitlesController();

    PushSettingsTitleControllerInterface getPushSettingsTitleItemController(Context context);
}
