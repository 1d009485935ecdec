package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Told of the actions a layout element (or another view of the reader) triggers.
 */
public interface AveActionListener {

    void onAveActionHappened(View sender, AveActionDescription aveAction);

    void onAveActionsHappened(View sender, List<AveActionDescription> aveActions);
}
