/*
 * Tints a check box's button by its checked state.
 */
package com.ralvavan.framework.utils.view;

import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;

/**
 * Button colours.
 */
public class ButtonUtils {

    /**
     * Colour the check box's button: checkedColor when checked, uncheckedColor otherwise.
     */
    public static void setCheckBoxColors(AppCompatCheckBox checkBox, int checkedColor, int uncheckedColor) {
        // A colour state list takes the first entry that matches, so checked comes first; the
        // empty state set after it matches every other state.
        ColorStateList colors = new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
                new int[] {checkedColor, uncheckedColor});
        CompoundButtonCompat.setButtonTintList(checkBox, colors);
    }
}
