/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * the activities of the context of a statement.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ContextActivities extends JSONBase {

    private List<Activity> _parent;
    private List<Activity> _category;

    public void setParent(List<Activity> parent) {
        _parent = parent;
    }

    public void setCategory(List<Activity> category) {
        _category = category;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        JSONObject node = new JSONObject();
        putList(node, "parent", _parent, version);
        putList(node, "category", _category, version);
        return node;
    }
}
