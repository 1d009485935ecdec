package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

/**
 * Binds an image element to a quiz checkbox: the image shows the checked or unchecked picture.
 */
public class AveActionBindImageToCheckbox extends AveActionDescription {

    private String _checkboxId;
    private FileSource _checkImage;
    private FileSource _uncheckImage;
    private boolean _check;
    private boolean _hasToBeChecked;
    private boolean _initialized;
    private boolean _updated;
    private boolean _stopEdition;

    public AveActionBindImageToCheckbox() {
        super(-29);
    }

    public String getCheckboxId() {
        return _checkboxId;
    }

    public FileSource getCheckImage() {
        return _checkImage;
    }

    public FileSource getUncheckImage() {
        return _uncheckImage;
    }

    public boolean isCheck() {
        return _check;
    }

    public void setIsCheck(boolean check) {
        _check = check;
    }

    public boolean hasToBeChecked() {
        return _hasToBeChecked;
    }

    public void setHasToBeChecked(boolean hasToBeChecked) {
        _hasToBeChecked = hasToBeChecked;
    }

    public boolean isInitialized() {
        return _initialized;
    }

    public void setIsInitialized(boolean initialized) {
        _initialized = initialized;
    }

    public boolean isUpdated() {
        return _updated;
    }

    public void setIsUpdated(boolean updated) {
        _updated = updated;
    }

    /**
     * @return true once the quiz is answered and the checkbox can't change any more
     */
    public boolean stopEdition() {
        return _stopEdition;
    }
}
