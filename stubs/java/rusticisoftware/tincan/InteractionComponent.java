/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * a component (choice, source, target ...) of an interaction.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractionComponent extends JSONBase {

    private String _id;
    private LanguageMap _description;

    public void setId(String id) {
        _id = id;
    }

    public void setDescription(LanguageMap description) {
        _description = description;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        JSONObject node = new JSONObject();
        node.put("id", _id);
        putNode(node, "description", _description, version);
        return node;
    }
}
