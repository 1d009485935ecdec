package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

/**
 * A layout element that executes generic actions itself.
 */
public interface IGenActionExecutor {

    void executeGenAction(View sender, AveGenAction action);
}
