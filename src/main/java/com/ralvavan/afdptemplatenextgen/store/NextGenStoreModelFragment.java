/*
 * Shows one store model inside the store pager and keeps it in sync with the page, the account and
 * analytics. When the pager reports a change, it turns video on or off in the media banners that
 * are on screen, depending on whether this model is the visible one. Account and voucher events
 * redraw the list. A refresh controller is obtained and registered in onCreate, resumed in
 * onResume and destroyed in onPause. A screen-view event is sent on resume, when the menu becomes
 * visible, and once when the display name first becomes known, but only after the analytics name
 * has been built.
 */
package com.ralvavan.afdptemplatenextgen.store;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.RefreshIssueFragmentControllerInterface;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.fragment.StoreModelFragment;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.bannerview.generic.media.MediaBannerView;

public class NextGenStoreModelFragment extends StoreModelFragment implements StoreFragment.OnStoreModelPagerChangeListener, RefreshIssueFragmentControllerInterface.RefreshIssueFragmentListener {

    private RefreshIssueFragmentControllerInterface _refreshController;
    private String _SMAnalyticsName;

    /**
     * Public no-argument constructor for the framework. Callers use newInstance, which fills the
     * fields.
     */
    public NextGenStoreModelFragment(){

    }

    public static NextGenStoreModelFragment newInstance(String storeModelKey) {
        // Defaults fromDeeplink to false. The overload below also turns automatic action bar title
        // changes on.
        return newInstance(storeModelKey, false);
    }

    public static NextGenStoreModelFragment newInstance(String storeModelKey, boolean fromDeeplink) {
        return newInstance(storeModelKey, true, fromDeeplink);
    }

    public static NextGenStoreModelFragment newInstance(String storeModelKey, boolean enableChangeTitleAutomaticaly, boolean fromDeeplink) {
        NextGenStoreModelFragment fragment = new NextGenStoreModelFragment();
        // These fields are inherited from StoreModelFragment and are set directly on the new
        // instance.
        fragment._storeModelKey = storeModelKey;
        fragment._autoChangeActionBarTitleEnable = enableChangeTitleAutomaticaly;
        fragment._fromDeeplink = fromDeeplink;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _refreshController = NextGenApplication.getInstance().getKioskControllerFactory().getRefreshIssueFragmentController();
        // Registers this fragment so the account and voucher callbacks below reach it.
        _refreshController.setRefreshIssueFragmentListener(this);
    }

    @Override
    public void onStoreModelPagerChanged(String visibleStoreModelId) {
        // No layout manager means the list is not built yet, so there are no banners to update.
        if (_layoutManager == null) {
            return;
        }
        int firstItemVisiblePosition = _layoutManager.findFirstVisibleItemPosition();
        int lastItemVisiblePosition = _layoutManager.findLastVisibleItemPosition();

        // True only when the pager's current model ID equals this fragment's key.
        boolean isVisible = visibleStoreModelId.equals(_storeModelKey);

        // A position of -1 means nothing is visible. Otherwise each visible position is checked;
        // for example, positions 2 to 4 means three views, and only MediaBannerView children have
        // their video toggled.
        if ((firstItemVisiblePosition > -1) && (lastItemVisiblePosition > -1)) {
            for (int i = firstItemVisiblePosition; i <= lastItemVisiblePosition; i++) {
                final View child = (AbsStoreElementView)_layoutManager.findViewByPosition(i);
                if (child != null) {
                    if(child instanceof MediaBannerView){
                        ((MediaBannerView) child).setVideoViewVisible(isVisible);
                    }
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumed here and destroyed in onPause, so the controller runs only while the fragment is
        // in the foreground.
        _refreshController.onResumeController();
        onTrackScreenEvent();
    }

    @Override
    public void onPause() {
        super.onPause();
        _refreshController.onDestroyController();
    }

    @Override
    public void onAccountStateChanged(UserData userData) {
        refreshStoreModel();
    }

    private void refreshStoreModel() {
        // Redraws every row so each element can reflect the new account or voucher state.
        _storeElementAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUseVoucherCompleted(String code) {
        refreshStoreModel();
    }

    @Override
    public void onUseVoucherFailed(String code, ConnectionError connectionError) {

    }

    @Override
    protected void displayStoreModel(StoreModel storeModel, boolean isCache, ConnectionError connectionError) {
        super.displayStoreModel(storeModel, isCache, connectionError);
        // The name is built once: only while the menu is visible, the model has a display name,
        // and no name exists yet. Example: display name "News" with local value "fr" gives
        // "storemodel_News_fr".
        if(isMenuVisible() && _storeModel != null && !TextUtils.isEmpty(_storeModel.getDisplayName()) && TextUtils.isEmpty(_SMAnalyticsName)){
            _SMAnalyticsName = "storemodel_" + _storeModel.getDisplayName() + "_" + _storeModel.getLocal();
            onTrackScreenEvent();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Each time the menu becomes visible the view event is sent again, so returning to a page
        // counts as a new view.
        if (menuVisible) {
            onTrackScreenEvent();
        }
    }

    private void onTrackScreenEvent(){
        // Does nothing until displayStoreModel has built the analytics name.
        if(!TextUtils.isEmpty(_SMAnalyticsName)){
            ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().sendView(_SMAnalyticsName);
        }
    }
}
