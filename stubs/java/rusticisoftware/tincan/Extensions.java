/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * extensions (values by IRI).
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

import rusticisoftware.tincan.json.StringOfJSON;

public class Extensions extends JSONBase {

    private final JSONObject _values;

    public Extensions(StringOfJSON json) throws URISyntaxException {
        _values = json.toJSONObject();
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        return new JSONObject(_values.toString());
    }
}
