/*
 * Posts one analytics event to the configured server. The event's JSON goes into a form field
 * named by ANALYTICS_SERVICE, and the URL carries the API token and a fixed message count as query
 * parameters. Events are built through the IAQEvents interface declared here.
 */
package com.ralvavan.dp.kioskwidgets.analytics;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AQAnalyticsController {

	/** The AQ analytics server: a setting, pointing at the stand-in backend on this machine (certificate port) */
	public static String ANALYTICS_URL = "http://127.0.0.1:8080/messages/";
	public final static String ANALYTICS_SERVICE = "messages";
	public final static String ANALYTICS_TOKEN = "access_token";

	public String _bundleID;

	public AQAnalyticsController(String bundleID) {
		_bundleID = bundleID;
	}

	public void sendEvent(String strAPIToken, IAQEvents analyticsEvent) {

		OkHttpClient client = new OkHttpClient();

		FormBody.Builder formBody = new FormBody.Builder();
		// The form body is URL-encoded, so the JSON text is escaped inside this single field.
		formBody.add(ANALYTICS_SERVICE, analyticsEvent.getJsonEvent());

		Request request = new Request.Builder()
				.url(buildFinalUri(strAPIToken).toString())
				.post(formBody.build())
				.build();

		try {
			// execute() blocks the calling thread until the server answers, and an IOException
			// only prints a stack trace.
			Response response = client.newCall(request).execute();
			// Closing the body releases the connection; the response status is not read.
			response.body().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Uri buildFinalUri(String strAPIToken) {

		// With token "abc" this gives ANALYTICS_URL followed by
		// ?access_token=abc&nb_messages=1000. ANALYTICS_URL is a public static field, so changing
		// it affects every later call.
		Uri builtUri = Uri.parse(ANALYTICS_URL).buildUpon()
				.appendQueryParameter(ANALYTICS_TOKEN, strAPIToken)
				.appendQueryParameter("nb_messages", "1000")
				.build();

		return builtUri;
	}

	public interface IAQEvents {

		// les differents type de message a envoyer au serveur
		String AQ_TYPE_FREE_CONTENT = "FreeContent";
		String AQ_TYPE_READ = "Read";
		String AQ_TYPE_SUBSCRIPTION = "Subscription";
		String AQ_TYPE_SESSION = "Session";
		String AQ_TYPE_DOWNLOAD = "Download";
		String AQ_TYPE_DEVICE = "Device";
		String AQ_TYPE_RESOLUTION = "ScreenResolution";
		String AQ_TYPE_OS = "Os";
		String AQ_TYPE_SEARCH = "Search";
		String AQ_TYPE_SALE = "Sale";
		String AQ_TYPE_INSTALL = "AppInstallation";

		@NonNull IAQEvents setType(String strEventType);

		@NonNull IAQEvents setAppId(String strAppId);

		@NonNull IAQEvents setTimestamp(long lTimestamp);

		@NonNull String getJsonEvent();
	}


}
