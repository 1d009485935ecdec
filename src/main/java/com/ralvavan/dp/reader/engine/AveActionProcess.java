package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * How an action type is performed on each of its target layout elements, between a begin and an end.
 */
public abstract class AveActionProcess {

    public void beginProcess(Context context, AveActionDescription aveAction) {
    }

    public abstract void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction);

    public void process(Context context, View sender, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
        process(context, layoutElement, aveAction);
    }

    public void endProcess(Context context, AveActionDescription aveAction) {
    }
}
