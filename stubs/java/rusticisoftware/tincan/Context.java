/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * the context of a statement.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

public class Context extends JSONBase {

    private ContextActivities _contextActivities;
    private Extensions _extensions;
    private String _platform;

    public void setContextActivities(ContextActivities contextActivities) {
        _contextActivities = contextActivities;
    }

    public void setExtensions(Extensions extensions) {
        _extensions = extensions;
    }

    public void setPlatform(String platform) {
        _platform = platform;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        // Only these three are written; TinCanJava's Context also writes registration, instructor,
        // team, revision, language and statement.
        JSONObject node = new JSONObject();
        putNode(node, "contextActivities", _contextActivities, version);
        putNode(node, "extensions", _extensions, version);
        if (_platform != null) {
            node.put("platform", _platform);
        }
        return node;
    }
}
