package com.ralvavan.utils.zave;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * One more file of a multi-part issue source: where it is downloaded from and its name in the directory.
 */
public class ZavePart implements Serializable {

    private String _url;
    private String _name;

    public ZavePart(String url, @Nullable String name) {
        _url = url;
        _name = name;
    }

    public String getUrl() {
        return _url;
    }

    /** @return the file name in the directory: the given name, else the last segment of the URL */
    public String getName() {
        return TextUtils.isEmpty(_name) ? Uri.parse(_url).getLastPathSegment() : _name;
    }
}
