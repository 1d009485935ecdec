/*
 * Shows the issues library for one title. onCreate reads the title id and name from the launching
 * intent, and adds a LibraryListView to the inherited container only when an id is present.
 * onResume waits for the next layout pass so the container has a measured size. It then hands that
 * size to the list view and asks the view to load the title's model.
 */
package com.ralvavan.afdptemplatenextgen.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import com.ralvavan.afdptemplatenextgen.library.view.LibraryListView;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.utils.view.StoreModelUtils;

/**
 * Activity displaying the issues library of the current title
 */
public class NextGenIssuesLibraryActivity extends StoreKitCollapsableActivity {
    private String _titleId;
    private LibraryListView _listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StoreModelUtils.isSmartphone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Without a title id no list view is created, and the layout listener in onResume then
        // does nothing.
        if (getIntent().hasExtra("currentTitleId")) {
            _titleId = getIntent().getStringExtra("currentTitleId");

            _listView = new LibraryListView(this);
            _container.addView(_listView);
        }

        if (getIntent().hasExtra("currentTitleName")) {
            setTitle(getIntent().getStringExtra("currentTitleName"));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        _container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call, so each resume sizes and reloads the
                // list once, using the measured container.
                _container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (_listView != null && _titleId != null) {
                    _listView.setContainerSize(new Point(_container.getMeasuredWidth(), _container.getMeasuredHeight()));
                    _listView.updateModel(_titleId);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _listView = null;
    }
}
