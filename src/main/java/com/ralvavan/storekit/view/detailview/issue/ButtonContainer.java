/*
 * Builds a horizontal, centred row in code: a check mark image, hidden at first, followed by a
 * text view. Callers set the label through getTextView and show or hide the mark with checkButton.
 * The constructor that takes attributes lets the view be used from XML as well.
 */
package com.ralvavan.storekit.view.detailview.issue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button of the issue detail: its text, and a check mark shown when the button is checked (subscribed).
 */
public class ButtonContainer extends LinearLayout {

    private final TextView _textView;
    private final ImageView _checkView;

    public ButtonContainer(Context context) {
        this(context, null);
    }

    public ButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        _checkView = new ImageView(context);
        _checkView.setImageResource(android.R.drawable.checkbox_on_background);
        // GONE rather than INVISIBLE, so an unchecked button keeps no room for the mark and the
        // text stays centred.
        _checkView.setVisibility(View.GONE);
        addView(_checkView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _textView = new TextView(context);
        _textView.setGravity(Gravity.CENTER);
        addView(_textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTextView() {
        return _textView;
    }

    /**
     * @param checked true to show the check mark
     */
    public void checkButton(boolean checked) {
        _checkView.setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
