/*
 * A quiz layout element that stores, as one pair, the element and action list meant to reset it,
 * given through setResetButtonID; its lifecycle hooks make no changes, and it returns no
 * event-well listener.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.content.Context;
import android.util.Pair;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A quiz: its questions are reset by a button element.
 */
public class LEQuizz extends LayoutElement<LayoutElementDescription> {

    /**
     * Null until setResetButtonID is called; the pair is kept by reference, so later changes to
     * its action list show through here.
     */
    private Pair<LayoutElement, List<AveActionDescription>> _resetButton;

    public LEQuizz(Context context, LayoutElementDescription description) {
        super(context);
        setLayoutElementDescription(description);
    }

    /**
     * @param resetButton the button element that resets the quiz, and its actions
     */
    public void setResetButtonID(Pair<LayoutElement, List<AveActionDescription>> resetButton) {
        // A later call replaces the earlier pair, and passing null clears it.
        _resetButton = resetButton;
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
