/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * a learning record store reached over HTTP: statements are POSTed as JSON to <endpoint>statements.
 */
package rusticisoftware.tincan;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RemoteLRS {

    private final TCAPIVersion _version;
    private URL _endpoint;
    private String _auth;
    private String _username;
    private String _password;

    public RemoteLRS(TCAPIVersion version) {
        _version = version;
    }

    public TCAPIVersion getVersion() {
        return _version;
    }

    public void setEndpoint(String endpoint) throws MalformedURLException {
        _endpoint = new URL(endpoint.endsWith("/") ? endpoint : endpoint + "/");
    }

    public void setAuth(String auth) {
        _auth = auth;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public void setPassword(String password) {
        _password = password;
    }

    private String getAuthorization() {
        if (_auth != null) {
            return _auth;
        }
        if (_username == null) {
            return null;
        }
        String credentials = _username + ":" + (_password == null ? "" : _password);
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Sends the statement to the LRS
     *
     * @param statement the statement
     * @return true if the LRS stored it
     * @throws IOException if the LRS could not be reached
     */
    public boolean saveStatement(Statement statement) throws IOException {
        if (_endpoint == null) {
            throw new IOException("no LRS endpoint");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(_endpoint, "statements").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("X-Experience-API-Version", _version.toString());
            String authorization = getAuthorization();
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            OutputStream out = connection.getOutputStream();
            out.write(statement.toJSON(_version, false).getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Only a 2xx status counts as stored, and the caller gets just a boolean. The TinCan
            // library's saveStatement returns a response object that carries the outcome and the
            // saved statement.
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }
}
