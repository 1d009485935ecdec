package com.ralvavan.dp.reader;

/**
 * A reader opened from another one (a modal document); it quits with the nested readers.
 */
public class ReaderPrivateActivity extends ReaderActivity {

    @Override
    public void onQuitNestedReadersRequest() {
        finish();
    }
}
