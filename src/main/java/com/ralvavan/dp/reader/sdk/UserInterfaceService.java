package com.ralvavan.dp.reader.sdk;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The reader's look: the colours of its theme.
 */
public class UserInterfaceService {

    /**
     * A view that takes the theme's colours itself.
     */
    public interface Themeable {
        void onApplyTheme(Theme theme);
    }

    /**
     * The colours of the reader's interface.
     */
    public static class Theme {
        private final int _uiBackgroundColor;
        private final int _darkPrimaryColor;
        private final int _accentColor;
        private final int _textPrimaryColor;
        private final int _textSecondaryColor;

        public Theme(int uiBackgroundColor, int darkPrimaryColor, int accentColor, int textPrimaryColor, int textSecondaryColor) {
            _uiBackgroundColor = uiBackgroundColor;
            _darkPrimaryColor = darkPrimaryColor;
            _accentColor = accentColor;
            _textPrimaryColor = textPrimaryColor;
            _textSecondaryColor = textSecondaryColor;
        }

        /**
         * The default theme: light text on a dark grey interface.
         */
        public static Theme createDefault() {
            return new Theme(Color.rgb(0x30, 0x30, 0x30), Color.BLACK, Color.rgb(0xFF, 0x98, 0x00), Color.WHITE, Color.LTGRAY);
        }

        public int getUIBackgroundColor() {
            return _uiBackgroundColor;
        }

        public int getDarkPrimaryColor() {
            return _darkPrimaryColor;
        }

        public int getAccentColor() {
            return _accentColor;
        }

        public int getTextPrimaryColor() {
            return _textPrimaryColor;
        }

        public int getTextSecondaryColor() {
            return _textSecondaryColor;
        }

        /**
         * Themes the standard widgets in the view: texts take the primary text colour, progress and seek bars the accent.
         */
        public void apply(View view) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(_textPrimaryColor);
            } else if (view instanceof ProgressBar && ((ProgressBar) view).getProgressDrawable() != null) {
                ((ProgressBar) view).getProgressDrawable().setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    apply(group.getChildAt(i));
                }
            }
        }
    }
}
