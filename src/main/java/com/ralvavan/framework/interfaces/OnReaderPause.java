package com.ralvavan.framework.interfaces;

import android.content.Intent;

/**
 * Told when a reader pauses; the intent carries the reader's results so far.
 */
public interface OnReaderPause {
    void onReaderPause(Intent intent);
}
