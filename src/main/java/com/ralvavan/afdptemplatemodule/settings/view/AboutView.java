/*
 * A tappable view that opens an about popup. Each click inflates the about layout, appends a
 * version suffix to three labels, hides the powered-by image when ConnectionHelper reports no
 * branding, and shows the result through SettingPopupUtils as a full-size dialog. Long-pressing
 * the powered-by image toggles a versions panel with a fade animation. That panel is the one piece
 * of shared state, kept in _versionsLayout between the popup builder and the long-click listener.
 */
package com.ralvavan.afdptemplatemodule.settings.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.settings.SettingPopupUtils;
import com.ralvavan.dp.connection.ConnectionHelper;

public class AboutView extends FrameLayout implements View.OnClickListener {

    /**
     * Versions panel of the most recently built popup; it is replaced on every showAboutPopup call
     * and read by the long-click listener.
     */
    private LinearLayout _versionsLayout;

    public AboutView(Context context) {
        super(context);
    }

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AboutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The click listener is attached only at runtime, not in the layout editor preview.
        if (!isInEditMode()) {
            setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        showAboutPopup();
    }

    public void showAboutPopup() {

        //Inflate the layout
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.about_content_view, null);

        // This is assigned before the long-click listener can fire, so the toggle always acts on
        // the current popup's panel.
        _versionsLayout = (LinearLayout) rootView.findViewById(R.id.versions);

        //Widget initialisation
        ImageView poweredBy = (ImageView) rootView.findViewById(R.id.poweredBy);
        TextView appFactoryVersion = (TextView) rootView.findViewById(R.id.app_factory_version);
        TextView kioskTemplateVersion = (TextView) rootView.findViewById(R.id.kiosk_template_version);
        TextView readerVersion = (TextView) rootView.findViewById(R.id.reader_version);


        poweredBy.setOnLongClickListener(_versionsLongClickListener);

        ConnectionHelper helper = ConnectionHelper.getInstance(this.getContext());

        // When branding is hidden, the powered-by image is gone, so the versions toggle cannot be
        // reached.
        boolean hide = helper.noBrandingPoweredBy();

        if (hide) {
            poweredBy.setVisibility(GONE);
        }

        //Adding version to content showed
        appFactoryVersion.setText(appFactoryVersion.getText() + " (" + "4.7.0" + ")");
        // Each label keeps its inflated text and gains a suffix, so "Reader" becomes "Reader
        // (4.7.0)".
        kioskTemplateVersion.setText(kioskTemplateVersion.getText() + " (" + "4.7.0" + ")");
        readerVersion.setText(readerVersion.getText() + " (" + "4.7.0" + ")");


        //Show popup
        SettingPopupUtils.createDialogFragment(rootView ,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private OnLongClickListener _versionsLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            // Only GONE counts as hidden; VISIBLE or INVISIBLE both fade out to GONE.
            if (_versionsLayout.getVisibility() == GONE) {
                _versionsLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_in));
                _versionsLayout.setVisibility(VISIBLE);
            }
            else {
                _versionsLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_out));
                _versionsLayout.setVisibility(GONE);
            }

            // Returning false reports the long click as not consumed.
            return false;
        }
    };

}
