package com.ralvavan.afdptemplatenextgen.activities;

import com.ralvavan.afdptemplatenextgen.store.NextGenStoreModelFragment;
import com.ralvavan.storekit.activity.StoreModelActivity;
import com.ralvavan.storekit.fragment.StoreModelFragment;

/**
 * Store model screen of the NextGen front end (store model deep links, see-all of a store element)
 */
public class NextGenStoreModelActivity extends StoreModelActivity {

    @Override
    protected StoreModelFragment createStoreModelFragment(String storeModelKey, boolean fromDeeplink) {
        return NextGenStoreModelFragment.newInstance(storeModelKey, fromDeeplink);
    }
}
