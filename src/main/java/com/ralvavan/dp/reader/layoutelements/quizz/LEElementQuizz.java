/*
 * A quiz answer element that owns one checkbox for its whole life and hands it out through
 * getLEElementQuiz; its lifecycle hooks leave the element as it is, and it returns no event-well
 * listener.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.quizz.elementquiz.LECheckbox;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * An answer element of a quiz, holding its checkbox.
 */
public class LEElementQuizz extends LayoutElement<LayoutElementDescription> {

    /**
     * Created with the element and never replaced, so every caller of the getter works on the same
     * set of checks.
     */
    private final LECheckbox _checkbox = new LECheckbox();

    public LEElementQuizz(Context context, LayoutElementDescription description) {
        super(context);
        setLayoutElementDescription(description);
    }

    public LECheckbox getLEElementQuiz() {
        return _checkbox;
    }

    @Override
    public void onPreload() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }
}
