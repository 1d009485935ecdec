/*
 * Holds a gallery mode and a starting image for action type 825. Both default to 0 when parsed, so
 * a bare action opens mode 0 at image 0.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Opens the gallery: 0 grid, 1 fullscreen list, 2 detail.
 */
public class AveActionStartGallery extends AveActionDescription {

    private int _mode;
    private int _imageStarter;

    public AveActionStartGallery() {
        super(825);
    }

    public int getMode() {
        return _mode;
    }

    public void setMode(int mode) {
        _mode = mode;
    }

    public int getImageStarter() {
        return _imageStarter;
    }

    public void setImageStarter(int imageStarter) {
        _imageStarter = imageStarter;
    }
}
