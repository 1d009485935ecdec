/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * a statement, built from its parts or read back from its JSON.
 */
package rusticisoftware.tincan;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URISyntaxException;

import rusticisoftware.tincan.json.StringOfJSON;

public class Statement extends JSONBase {

    private JSONObject _parts;
    private DateTime _timestamp;
    private DateTime _stored;
    private TCAPIVersion _version;

    public Statement(Agent actor, Verb verb, Activity object, Result result, Context context) {
        try {
            _parts = new JSONObject();
            putNode(_parts, "actor", actor, TCAPIVersion.V100);
            putNode(_parts, "verb", verb, TCAPIVersion.V100);
            putNode(_parts, "object", object, TCAPIVersion.V100);
            putNode(_parts, "result", result, TCAPIVersion.V100);
            putNode(_parts, "context", context, TCAPIVersion.V100);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param json a statement written by {@link #toJSON(TCAPIVersion, boolean)}
     * @throws IOException        never here, the JSON was checked
     * @throws URISyntaxException if the statement has no actor, verb or object
     */
    public Statement(StringOfJSON json) throws IOException, URISyntaxException {
        _parts = json.toJSONObject();
        if (!_parts.has("actor") || !_parts.has("verb") || !_parts.has("object")) {
            throw new URISyntaxException(json.toString(), "a statement needs an actor, a verb and an object");
        }
    }

    public void setTimestamp(DateTime timestamp) {
        _timestamp = timestamp;
    }

    public void setStored(DateTime stored) {
        _stored = stored;
    }

    public void setVersion(TCAPIVersion version) {
        _version = version;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        JSONObject node = new JSONObject(_parts.toString());
        if (_timestamp != null) {
            node.put("timestamp", _timestamp.toString());
        }
        if (_stored != null) {
            node.put("stored", _stored.toString());
        }
        if (_version != null) {
            node.put("version", _version.toString());
        }
        return node;
    }
}
