/*
 * Reads the google-services.json file from the app's assets and keeps the Firebase settings found
 * in it. The constructor does all the work in one pass: the sender id, database URL and storage
 * bucket come from "project_info", then the "client" array is searched for the entry whose package
 * name equals the running app's package, and that entry supplies the app id and API key. The
 * getters only return what the constructor stored. Any value that was not found stays as an empty
 * string, and a required key that is missing makes the constructor throw JSONException.
 */
package com.ralvavan.utils.firebase;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonGoogleServices {

	public static final String APP_NAME = "AQFirebaseApp";

    private static final String TAG = "JsonGoogleServices";
	private static final String GOOGLE_SERVICES_JSON_FILENAME = "google-services.json";

    private String _apiKey = "";
    private String _appId = "";
    private String _senderId = "";
    private String _storageBucket = "";
    private String _firebaseUrl = "";

    /**
     * If the asset cannot be read, loadJSONFromAsset returns null. TextUtils.isEmpty treats null
     * as empty, so every field keeps its "" default and no exception is thrown.
     */
    public JsonGoogleServices(Context context) throws JSONException {
        String jsonString = loadJSONFromAsset(context);
        if (!TextUtils.isEmpty(jsonString)) {

            JSONObject jsonRoot = new JSONObject(jsonString);

            JSONObject jProjectInfo = jsonRoot.getJSONObject("project_info");
            _senderId = jProjectInfo.getString("project_number");
            _firebaseUrl = jProjectInfo.getString("firebase_url");
            _storageBucket = jProjectInfo.getString("storage_bucket");

			JSONArray jAppsClients = jsonRoot.getJSONArray("client");
			// The value -1 means no client matched. In that case the app id and API key stay
			// empty, while the project-level values are still set.
			int indexApp = -1;
			for (int appi = 0; appi < jAppsClients.length(); appi++) {
				JSONObject jAppClient = jAppsClients.getJSONObject(appi);
				JSONObject jClientInfo = jAppClient.getJSONObject("client_info");
				JSONObject jClientAndroid = jClientInfo.getJSONObject("android_client_info");
				String appPackageName = jClientAndroid.getString("package_name");
				if (context.getPackageName().equals(appPackageName)) {
					indexApp = appi;
					break;
				}
			}
			if (indexApp >= 0) {
				JSONObject jAppClient = jAppsClients.getJSONObject(indexApp);
				JSONObject jClientInfo = jAppClient.getJSONObject("client_info");
				_appId = jClientInfo.getString("mobilesdk_app_id");

				// The api_key array belongs to the matched client, so take its first entry
				JSONArray jApiKeys = jAppClient.getJSONArray("api_key");
				// optJSONObject returns null when entry 0 is not an object, and the key is then
				// read as a plain string. An empty array makes getString(0) throw JSONException.
				JSONObject jApiKey = jApiKeys.optJSONObject(0);
				_apiKey = jApiKey != null ? jApiKey.getString("current_key") : jApiKeys.getString(0);
			}
        }
    }

    /**
     * Sizes the buffer from available(), fills it with a single read and decodes the bytes as
     * UTF-8.
     */
    private String loadJSONFromAsset(Context context) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(GOOGLE_SERVICES_JSON_FILENAME);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public String getApiKey() {
        return this._apiKey;
    }

    public String getAppId() {
        return this._appId;
    }

    public String getSenderId() {
        return this._senderId;
    }

    public String getStorageBucket() {
        return this._storageBucket;
    }

    public String getFirebaseUrl() {
        return this._firebaseUrl;
    }
}
