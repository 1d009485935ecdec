/*
 * Carries a hidden mode, a fade duration and a persistence flag for action type 804. When parsed,
 * an absent "hidden" gives 2, while fade duration defaults to 0 and persistence to false.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Hides (1), shows (0) or toggles (other) elements.
 */
public class AveActionHideElement extends AveActionDescription {

    /**
     * Stored as an int rather than a boolean, so it can hold more than two modes.
     */
    private int _hidden;
    private double _fadeDuration;
    private boolean _persistent;

    public AveActionHideElement() {
        super(804);
    }

    public int getHidden() {
        return _hidden;
    }

    public void setHidden(int hidden) {
        _hidden = hidden;
    }

    public double getFadeDuration() {
        return _fadeDuration;
    }

    public void setFadeDuration(double fadeDuration) {
        _fadeDuration = fadeDuration;
    }

    public boolean isPersistent() {
        return _persistent;
    }

    public void setPersistent(boolean persistent) {
        _persistent = persistent;
    }
}
