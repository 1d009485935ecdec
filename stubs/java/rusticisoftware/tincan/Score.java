/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * the score of a result.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

public class Score extends JSONBase {

    private Double _raw;
    private Double _max;

    public void setRaw(double raw) {
        _raw = raw;
    }

    public void setMax(double max) {
        _max = max;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        JSONObject node = new JSONObject();
        if (_raw != null) {
            node.put("raw", _raw.doubleValue());
        }
        if (_max != null) {
            node.put("max", _max.doubleValue());
        }
        return node;
    }
}
