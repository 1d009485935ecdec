/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * an activity (the object of a statement, or a context activity).
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends JSONBase {

    private String _id;
    private ActivityDefinition _definition;

    public Activity() {
    }

    public Activity(String id) {
        _id = id;
    }

    /**
     * @param id          the IRI of the activity
     * @param name        its name, or null
     * @param description its description, or null
     */
    public Activity(String id, String name, String description) {
        _id = id;
        if (name != null || description != null) {
            _definition = new ActivityDefinition();
            if (name != null) {
                LanguageMap names = new LanguageMap();
                names.put("und", name);
                _definition.setName(names);
            }
            if (description != null) {
                LanguageMap descriptions = new LanguageMap();
                descriptions.put("und", description);
                _definition.setDescription(descriptions);
            }
        }
    }

    public void setId(String id) {
        _id = id;
    }

    public void setDefinition(ActivityDefinition definition) {
        _definition = definition;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        JSONObject node = new JSONObject();
        node.put("objectType", "Activity");
        node.put("id", _id);
        putNode(node, "definition", _definition, version);
        return node;
    }
}
