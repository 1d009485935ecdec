/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * the verb of a statement.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

public class Verb extends JSONBase {

    private String _id;
    private LanguageMap _display;

    public void setId(String id) {
        _id = id;
    }

    public void setDisplay(LanguageMap display) {
        _display = display;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        JSONObject node = new JSONObject();
        node.put("id", _id);
        putNode(node, "display", _display, version);
        return node;
    }
}
