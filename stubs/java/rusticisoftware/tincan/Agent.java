/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * the actor of a statement.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

public class Agent extends JSONBase {

    private String _name;
    private String _mbox;

    public void setName(String name) {
        _name = name;
    }

    public void setMbox(String mbox) {
        _mbox = mbox;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        JSONObject node = new JSONObject();
        node.put("objectType", "Agent");
        if (_name != null) {
            node.put("name", _name);
        }
        if (_mbox != null) {
            node.put("mbox", _mbox);
        }
        return node;
    }
}
