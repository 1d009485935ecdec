/*
 * Pairs action type -30 with a quiz button id that is fixed at construction and cannot change
 * afterwards.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Tells a quiz which button resets it.
 */
public class AveActionQuizEvent extends AveActionDescription {

    private final String _buttonQuizId;

    public AveActionQuizEvent(String buttonQuizId) {
        super(-30);
        _buttonQuizId = buttonQuizId;
    }

    public String getButtonQuizId() {
        return _buttonQuizId;
    }
}
