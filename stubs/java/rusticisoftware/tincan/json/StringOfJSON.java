/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * a JSON text, checked when created.
 */
package rusticisoftware.tincan.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class StringOfJSON {

    private final String _source;

    public StringOfJSON(String source) throws IOException {
        try {
            new JSONObject(source);
        } catch (JSONException e) {
            throw new IOException("not a JSON object: " + e.getMessage(), e);
        }
        _source = source;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject(_source);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return _source;
    }
}
