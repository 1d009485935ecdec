/*
 * Collects image parameters through chained setters and turns them into a URL only when build is
 * called, reading the base URL from the connection manager's certificate at that moment.
 */
package com.ralvavan.dp.connection;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.model.Kyashu;

import java.util.Collections;
import java.util.List;

/**
 * Builds the URL of an image (or of a composition of images) on the certificate's image service:
 * kyashuUrl + ('?' or '&') + "id=ID[,ID...]&width=W&height=H[&format=F][&operation=S]".
 */
public class ImageUrlBuilder
{
    private final ConnectionManager _connectionManager;
    private List<String> _ids = Collections.emptyList();
    /**
     * Defaults to 0 by 0, which build sends as width=0&height=0.
     */
    private Point _size = new Point();
    private Kyashu.Format _format;
    private Kyashu.ScaleType _scaleType;

    public ImageUrlBuilder(@NonNull ConnectionManager connectionManager)
    {
        _connectionManager = connectionManager;
    }

    public ImageUrlBuilder setId(String id)
    {
        _ids = Collections.singletonList(id);
        return this;
    }

    public ImageUrlBuilder setIds(List<String> ids)
    {
        _ids = ids;
        return this;
    }

    public ImageUrlBuilder setSize(Point size)
    {
        _size = size;
        return this;
    }

    public ImageUrlBuilder setFormat(Kyashu.Format format)
    {
        _format = format;
        return this;
    }

    public ImageUrlBuilder setScaleType(Kyashu.ScaleType scaleType)
    {
        _scaleType = scaleType;
        return this;
    }

    public String build()
    {
        String baseUrl = _connectionManager.getCertificate().getKyashuUrl();
        // A base that already has a query string gets '&', so the parameters extend it instead of
        // starting a second '?'.
        StringBuilder url = new StringBuilder(baseUrl).append(baseUrl.contains("?") ? '&' : '?');
        // Several ids are joined with commas, so [a, b] gives id=a,b; with no ids set, id= is left
        // empty.
        url.append("id=").append(TextUtils.join(",", _ids));
        // A missing dimension takes the other one: size (300, 0) gives width=300&height=300, and
        // (0, 200) gives 200 for both.
        url.append("&width=").append(_size.x > 0 ? _size.x : _size.y);
        url.append("&height=").append(_size.y > 0 ? _size.y : _size.x);
        if (_format != null)
        {
            // The enums are appended through their toString.
            url.append("&format=").append(_format);
        }
        if (_scaleType != null)
        {
            url.append("&operation=").append(_scaleType);
        }
        return url.toString();
    }
}
