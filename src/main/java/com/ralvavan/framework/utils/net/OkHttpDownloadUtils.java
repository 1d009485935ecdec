/*
 * Downloads a file over HTTP with OkHttp on top of the base downloader. openInputStream makes a
 * blocking GET, resets the byte counters, records the content length and keeps the response body
 * in a field. downloadFile runs the base download and then closes that body in a finally block,
 * whether the download succeeds or throws.
 */
package com.ralvavan.framework.utils.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.framework.utils.net.exceptions.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDownloadUtils extends BaseHttpFileDownloader
{
	public OkHttpDownloadUtils()
	{
		_progressListeners = new CopyOnWriteArrayList<>();
	}

    /* Cancel the download. */
	@Override
	public void cancel()
	{
		// Only the first call flips the shared cancel flag from false to true; later calls find it
		// already set and do nothing.
		if (_cancel.compareAndSet(false, true))
		{

		}
	}
	
	@Override
	public void downloadFile(@NonNull String fileURL, @NonNull String directoryPath, @Nullable String destFileName)
			throws Exception
	{
		try
		{
			super.downloadFile(fileURL, directoryPath, destFileName);
		}
		finally
		{
			// Closing here covers both outcomes, including an error response whose body
			// openInputStream kept; nulling it prevents a second close on a later call.
			if (_responseBody != null)
			{
				_responseBody.close();
				_responseBody = null;
			}
		}
	}

    @Override
    public InputStream openInputStream(@NonNull String url) throws HttpException, IOException {
        // The counters are cleared for each new request so figures from a previous download don't
        // carry over.
        _totalLoadedBytes = 0;
        _lengthOfFile = 0;
        InputStream res = null;
        try {
			Request request = new Request.Builder().url(url).build();
			// A new client is built per call, with 20-second connect and read timeouts.
			OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
            Response response = client.newCall(request).execute();

            _responseBody = response.body();
            // Only status 200 counts as success; any other code, such as 206 or 404, or a missing
            // body, throws HttpException carrying that code.
            if (_responseBody != null && response.code() == 200) {
                /* Content length. */
                _lengthOfFile = _responseBody.contentLength();
                /* Get the input stream. */
                res = _responseBody.byteStream();
            } else {
                throw new HttpException(response.code());
            }
        } catch (Exception e) {
            // res is still null unless the failure came after byteStream(), so this usually closes
            // nothing.
            FileUtils.closeQuietly(res);
            throw e;
        }
        return res;
    }

	ResponseBody _responseBody;
}
