package com.ralvavan.dp.reader.layoutelements.cameracapture;

import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;

/**
 * A layout element that takes a photo.
 */
public interface OnPhotoCaptureExecutor {

    void executeCameraCapture(AveActionPhotoCapture action);
}
