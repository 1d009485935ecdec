/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * base of the xAPI objects, each written as its JSON node.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public abstract class JSONBase {

    /**
     * @param version the xAPI version
     * @return this object as JSON
     * @throws JSONException never for well-formed values
     */
    public abstract JSONObject toJSONNode(TCAPIVersion version) throws JSONException;

    public String toJSON(TCAPIVersion version, boolean pretty) {
        try {
            JSONObject node = toJSONNode(version);
            return pretty ? node.toString(2) : node.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void putNode(JSONObject target, String key, JSONBase value, TCAPIVersion version) throws JSONException {
        if (value != null) {
            target.put(key, value.toJSONNode(version));
        }
    }

    static void putList(JSONObject target, String key, List<? extends JSONBase> values, TCAPIVersion version) throws JSONException {
        if (values != null) {
            org.json.JSONArray array = new org.json.JSONArray();
            for (JSONBase value : values) {
                array.put(value.toJSONNode(version));
            }
            target.put(key, array);
        }
    }
}
