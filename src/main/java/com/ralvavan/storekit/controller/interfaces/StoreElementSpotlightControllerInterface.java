package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

public interface StoreElementSpotlightControllerInterface {

    /**
     * Retrieve the first {@link IssueKiosk} from the given category :
     *
     * @param categoryId category id
     */
    void getFirstIssueKioskFromCategory(String categoryId, StoreElementSpotlightControllerListener listener);

    /**
     * Retrieve the {@link IssueKiosk} given the id :
     *
     * @param issueId issue id
     */
    void getIssueKiosk(String issueId, final StoreElementSpotlightControllerListener listener);

    public interface StoreElementSpotlightControllerListener {
        void onIssueKioskGot(final IssueKiosk issueKiosk);
    }

}
