/*
 * Draws one row of the push settings and writes the user's switch changes back to the kiosk
 * controller. updateModel binds a PushSettingsTitleData by reference, so onCheckedChanged updates
 * that same object's subscribed flag. The view is its own switch listener: a change goes to
 * setNotificationsEnabled when the data has no title id and to setTitleSubscribed otherwise, then
 * to an optional custom listener. Changes made by updateModel itself are not reported, because the
 * listener is removed while the switch is set.
 */
package com.ralvavan.afdptemplatenextgen.push;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

/**
 * A row of the push settings: the name of a title (or the general switch when it has no title) and its switch
 */
public class NextGenPushSettingsItemView extends LinearLayout implements StoreKitGenericItemInterface<NextGenPushSettingsItemView.PushSettingsTitleData>, CompoundButton.OnCheckedChangeListener {

    protected TextView _titleLabel;
    protected SwitchCompat _titlePushSwitch;
    /**
     * The bound row state; it stays null until updateModel is first called, and until then a
     * switch change reaches only the custom listener.
     */
    protected PushSettingsTitleData _data;
    protected CompoundButton.OnCheckedChangeListener _customOnCheckedChangeListener;

    /**
     * State of a row: the title (null for the general switch), its name, followed or not, switch enabled or not
     */
    public static class PushSettingsTitleData {
        private final String _titleId;
        private final String _name;
        /**
         * Mutable so onCheckedChanged can write the switch's new state back into this object.
         */
        private boolean _isSubscribed;
        /**
         * Only read by updateModel, to turn the switch on or off for input.
         */
        private boolean _isEnabled;

        public PushSettingsTitleData(String titleId, String name, boolean isSubscribed, boolean isEnabled) {
            _titleId = titleId;
            _name = name;
            _isSubscribed = isSubscribed;
            _isEnabled = isEnabled;
        }

        public String getTitleId() {
            return _titleId;
        }

        public String getName() {
            return _name;
        }

        public boolean isSubscribed() {
            return _isSubscribed;
        }

        public void setIsSubscribed(boolean isSubscribed) {
            _isSubscribed = isSubscribed;
        }

        public boolean isEnabled() {
            return _isEnabled;
        }

        public void setIsEnabled(boolean isEnabled) {
            _isEnabled = isEnabled;
        }
    }

    public NextGenPushSettingsItemView(Context context) {
        this(context, null);
    }

    public NextGenPushSettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates with attach true, so the layout's views become children of this LinearLayout
        // and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.push_settings_item_view, this, true);
        _titleLabel = (TextView) findViewById(R.id.push_settings_title_label);
        _titlePushSwitch = (SwitchCompat) findViewById(R.id.push_settings_title_switch);
        _titlePushSwitch.setOnCheckedChangeListener(this);
    }

    public TextView getTitleLabel() {
        return _titleLabel;
    }

    /**
     * @param color      colour of the switch when on
     * @param colorAlpha colour of its track
     */
    public void setTitlePushSwitchColor(int color, int colorAlpha) {
        // Checked comes first and the empty set, which matches any state, second; ColorStateList
        // takes the first match, so swapping them would show the unchecked colour in every state.
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        // The drawable is wrapped and set back, then read again, so the tint is applied to the
        // wrapper the switch now draws.
        _titlePushSwitch.setThumbDrawable(DrawableCompat.wrap(_titlePushSwitch.getThumbDrawable()));
        DrawableCompat.setTintList(_titlePushSwitch.getThumbDrawable(),
                new ColorStateList(states, new int[]{color, 0xFFECECEC}));
        _titlePushSwitch.setTrackDrawable(DrawableCompat.wrap(_titlePushSwitch.getTrackDrawable()));
        // The track uses colorAlpha when checked and a fixed translucent black otherwise.
        DrawableCompat.setTintList(_titlePushSwitch.getTrackDrawable(),
                new ColorStateList(states, new int[]{colorAlpha, 0x42000000}));
    }

    /**
     * @param listener told when the user turns the switch
     */
    public void setCustomOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Only one listener is kept: a new call replaces the previous one and null removes it.
        _customOnCheckedChangeListener = listener;
    }

    @Override
    public void updateModel(PushSettingsTitleData data) {
        _data = data;
        _titleLabel.setText(data.getName());
        // Removing the listener first stops setChecked from calling onCheckedChanged, which would
        // otherwise send the bound state back to the controller as if the user had turned the
        // switch, on every bind.
        _titlePushSwitch.setOnCheckedChangeListener(null);
        _titlePushSwitch.setChecked(data.isSubscribed());
        _titlePushSwitch.setEnabled(data.isEnabled());
        _titlePushSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (_data != null) {
            _data.setIsSubscribed(isChecked);
            // A null title id marks the general switch, which turns notifications as a whole on or
            // off instead of one title's subscription.
            if (_data.getTitleId() == null) {
                NextGenApplication.getInstance().getKioskControllerFactory().getPushSettingsTitleItemController(getContext()).setNotificationsEnabled(isChecked);
            } else {
                NextGenApplication.getInstance().getKioskControllerFactory().getPushSettingsTitleItemController(getContext()).setTitleSubscribed(_data.getTitleId(), isChecked);
            }
        }
        // Runs even when no data is bound, and after the controller has been called.
        if (_customOnCheckedChangeListener != null) {
            _customOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
        }
    }
}
