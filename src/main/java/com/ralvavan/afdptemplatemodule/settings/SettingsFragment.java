/*
 * Builds a vertical list of settings sections from an ordered list of section keys passed in the
 * fragment arguments. It inflates or constructs one view per recognised key and puts a one-dip
 * separator line between consecutive sections. While the fragment is resumed, it is registered
 * with the shared TouchLocker. It shows a covering view when touches are locked and hides it when
 * they are unlocked.
 */
package com.ralvavan.afdptemplatemodule.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.settings.view.AnalyticsSettingsView;
import com.ralvavan.afdptemplatemodule.settings.view.LegalView;
import com.ralvavan.afdptemplatemodule.settings.view.LicencesView;
import com.ralvavan.afdptemplatemodule.settings.view.PushSettingsView;
import com.ralvavan.afdptemplatemodule.settings.view.RestoreView;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.framework.utils.view.Pixels;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment displaying the settings sections.
 * <p/>
 */
public class SettingsFragment extends Fragment implements TouchLocker.TouchLockListener {

    /**
     * Bundle key for the ordered section-key list; SettingsActivity and newInstance both store the
     * list under it.
     */
    public static final String SETTINGS_ARGS_NAME = "settingsArgumentName";

    // String definition of different settings sections that can be add in this fragment.
    public static final String SETTINGS_ANALYTICS = "analytics";
    /**
     * Key values are matched exactly in displaySettingsViews; any other string is skipped without
     * adding a view.
     */
    public static final String SETTINGS_PUSH = "settingsPush";
    public static final String SETTINGS_RESTORE = "settingsRestore";
    public static final String SETTINGS_LEGAL = "settingsLegal";
    public static final String SETTINGS_LICENCES = "settingsLicences";
    public static final String SETTINGS_ABOUT = "settingsAbout";

    /**
     * Overlay shown while TouchLocker reports a lock and hidden when unlocked.
     */
    protected View _touchLockerView;
    /**
     * Receives the section views and separators in list order.
     */
    protected LinearLayout _settingsContainer;

    /**
     * Produces the same argument bundle that SettingsActivity builds by hand.
     */
    public static SettingsFragment newInstance(ArrayList<String> orderedViews) {
        SettingsFragment fragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putStringArrayList(SETTINGS_ARGS_NAME, orderedViews);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_layout, container, false);

        _touchLockerView = root.findViewById(R.id.touch_locker_view);
        _settingsContainer = (LinearLayout) root.findViewById(R.id.settings_container);

        // With no arguments or an empty list, the container stays empty.
        if (getArguments() != null) {
            List<String> settingViewsType = getArguments().getStringArrayList(SETTINGS_ARGS_NAME);
            if (settingViewsType != null && settingViewsType.size() > 0) {
                displaySettingsViews(settingViewsType);
            }
        }

        return root;
    }

    /**
     * A key in the list is not enough on its own: push and restore re-check their KioskParams
     * flags, and legal requires a non-empty legal URL string. A case that yields no view adds
     * nothing, not even a separator. Example: keys [push, about, legal] with push disabled and an
     * empty URL add only the about view, with no separator.
     */
    private void displaySettingsViews(List<String> settingViewsType) {
        View sectionView = null;

        for (String view : settingViewsType) {
            // Reset on each pass so a skipped key cannot re-add the previous key's view.
            sectionView = null;
            // A switch on a String throws NullPointerException if the list holds a null entry.
            switch (view) {
                case SETTINGS_ABOUT:
                    sectionView = LayoutInflater.from(getContext()).inflate(R.layout.about_view, _settingsContainer, false);
                    break;
                case SETTINGS_LICENCES:
                    sectionView = new LicencesView(getActivity());
                    break;
                case SETTINGS_PUSH:
                    if (KioskParams.isPushEnabled(getContext())) {
                        if (KioskParams.isPushSettingsByTitleEnabled(getContext())) {
                            sectionView = getPushByTitleSettingsView();
                        } else {
                            sectionView = getPushSettingsView();
                        }
                    }
                    break;
                case SETTINGS_RESTORE:
                    if (KioskParams.isRestoreEnable(getContext())) {
                        sectionView = new RestoreView(getActivity());
                    }
                    break;
                case SETTINGS_LEGAL:
                    if (!TextUtils.isEmpty(getContext().getResources().getString(R.string.afsmt_legals_url))) {
                        sectionView = new LegalView(getActivity());
                    }
                    break;
                case SETTINGS_ANALYTICS:
                    sectionView = new AnalyticsSettingsView(getActivity());
                    break;
                default:
                    break;
            }

            if (sectionView != null) {
                // A separator goes in only when a section already exists, so separators appear
                // between sections and never before the first one.
                if (_settingsContainer.getChildCount() > 0) {
                    _settingsContainer.addView(createSeparator());
                }
                _settingsContainer.addView(sectionView);
            }
        }
    }

    /**
     * Returns the view used for push notification settings by application.
     *
     * @return the push settings view, with automatic download enabled.
     */
    protected View getPushSettingsView() {
        // The container is passed only to supply layout params, and the view is not attached here;
        // the cast requires the layout's root to be a PushSettingsView.
        PushSettingsView pushSettingsView = (PushSettingsView) LayoutInflater.from(getContext()).inflate(R.layout.settings_push_view, _settingsContainer, false);
        pushSettingsView.setIsAutomaticDownloadEnabled(true);
        return pushSettingsView;
    }

    /**
     * Used when the push notification settings are managed by title.
     *
     * @return by default return the view used for push by application.
     */
    protected View getPushByTitleSettingsView() {
        // Hook for subclasses that manage push per title; by default it returns the same view as
        // the per-application case.
        return getPushSettingsView();
    }

    private View createSeparator() {
        View view = new View(getActivity());
        // One dip converted to pixels, used as the height of a full-width line.
        int height = Pixels.convertDipsToPixels(1);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(getContext().getResources().getColor(R.color.drawer_menu_divider_color));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from onResume to onPause, so lock changes reach this fragment
        // only while it is resumed.
        TouchLocker.getInstance().setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener here stops the locker from calling this fragment while it is
        // paused.
        TouchLocker.getInstance().setListener(null);
    }

    @Override
    public void onTouchLockStateChanged(boolean lock) {
        // A lock makes the overlay visible and an unlock removes it from layout with GONE.
        if (!lock) {
            _touchLockerView.setVisibility(View.GONE);
        } else {
            _touchLockerView.setVisibility(View.VISIBLE);
        }
    }

}
