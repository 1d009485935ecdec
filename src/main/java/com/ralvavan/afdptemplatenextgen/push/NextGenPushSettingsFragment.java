/*
 * Shows the push settings as a fragment whose whole view is a NextGenPushSettingsListView;
 * newInstance takes no arguments, so the fragment holds no state of its own.
 */
package com.ralvavan.afdptemplatenextgen.push;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Push settings by title: the general switch and one switch a title
 */
public class NextGenPushSettingsFragment extends Fragment {

    public static Fragment newInstance() {
        return new NextGenPushSettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new list view is built each time the view is created, from the activity, and is not
        // added to container here.
        return new NextGenPushSettingsListView(getActivity());
    }
}
