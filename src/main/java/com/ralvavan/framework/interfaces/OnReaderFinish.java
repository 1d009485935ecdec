package com.ralvavan.framework.interfaces;

import android.content.Intent;

/**
 * Told when a reader finishes; the intent carries the reader's results.
 */
public interface OnReaderFinish {
    void onReaderFinish(Intent intent);
}
