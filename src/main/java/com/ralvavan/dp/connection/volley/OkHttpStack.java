/*
 * Runs Volley requests through OkHttp. executeRequest copies a Volley request's URL, headers, body
 * and method onto an OkHttp request and executes it synchronously. It then wraps the status, the
 * headers and the body stream in Volley's HttpResponse. The stack creates one OkHttpClient, and
 * each call derives a client from it with that request's timeout, so the derived clients share the
 * base client's connection pool.
 */
package com.ralvavan.dp.connection.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley HTTP stack running the requests through OkHttp.
 */
public class OkHttpStack extends BaseHttpStack
{
    private final OkHttpClient _client;

    public OkHttpStack()
    {
        _client = new OkHttpClient();
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError
    {
        int timeoutMs = request.getTimeoutMs();
        // The same timeout is applied to connect, read and write separately, so a whole call can
        // take longer than timeoutMs.
        OkHttpClient client = _client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        // additionalHeaders are put after the request's own headers, so they win when a name
        // matches exactly.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet())
        {
            builder.addHeader(header.getKey(), header.getValue());
        }

        byte[] body = request.getBody();
        // The body's content type is parsed from Volley. A null body leaves requestBody null,
        // which matters for the methods below.
        RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
        switch (request.getMethod())
        {
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                // With no body this sends a DELETE without content.
                builder.delete(requestBody);
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            // Volley's legacy method is resolved by body presence: GET without a body, POST with
            // one.
            case Request.Method.DEPRECATED_GET_OR_POST:
                if (requestBody == null)
                {
                    builder.get();
                }
                else
                {
                    builder.post(requestBody);
                }
                break;
            default:
                // This branch covers PUT, PATCH and POST; any other method code is also sent as
                // POST.
                String method = request.getMethod() == Request.Method.PUT ? "PUT"
                        : request.getMethod() == Request.Method.PATCH ? "PATCH" : "POST";
                // OkHttp rejects POST, PUT and PATCH without a body, so an empty body is used when
                // Volley gives none.
                builder.method(method, requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
                break;
        }

        Response response = client.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<>();
        // Each header occurrence is copied separately, so repeated names such as Set-Cookie keep
        // all their values.
        for (int i = 0; i < response.headers().size(); i++)
        {
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null)
        {
            return new HttpResponse(response.code(), responseHeaders);
        }
        // contentLength is -1 when the server sends no length, and that value is passed on as is.
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(), responseBody.byteStream());
    }
}
