package com.ralvavan.dp.reader.model.actions;

import java.util.HashMap;

/**
 * Takes a photo into a camera capture element, with the element's ratio per orientation.
 */
public class AveActionPhotoCapture extends AveActionDescription {

    private final HashMap<Integer, Float> _orientationRatios = new HashMap<>();

    public AveActionPhotoCapture() {
        super(832);
    }

    public void addOrientationRatio(int orientation, float ratio) {
        _orientationRatios.put(orientation, ratio);
    }
}
