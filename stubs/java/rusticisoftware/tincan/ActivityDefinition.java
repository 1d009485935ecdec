/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * the definition of an activity.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class ActivityDefinition extends JSONBase {

    private String _type;
    private LanguageMap _name;
    private LanguageMap _description;
    private Extensions _extensions;
    private InteractionType _interactionType;
    private ArrayList<InteractionComponent> _choices;
    private ArrayList<InteractionComponent> _scale;
    private ArrayList<InteractionComponent> _source;
    private ArrayList<InteractionComponent> _target;
    private ArrayList<InteractionComponent> _steps;

    public void setType(String type) {
        _type = type;
    }

    public void setName(LanguageMap name) {
        _name = name;
    }

    public void setDescription(LanguageMap description) {
        _description = description;
    }

    public void setExtensions(Extensions extensions) {
        _extensions = extensions;
    }

    public void setInteractionType(InteractionType interactionType) {
        _interactionType = interactionType;
    }

    public void setChoices(ArrayList<InteractionComponent> choices) {
        _choices = choices;
    }

    public void setScale(ArrayList<InteractionComponent> scale) {
        _scale = scale;
    }

    public void setSource(ArrayList<InteractionComponent> source) {
        _source = source;
    }

    public void setTarget(ArrayList<InteractionComponent> target) {
        _target = target;
    }

    public void setSteps(ArrayList<InteractionComponent> steps) {
        _steps = steps;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        JSONObject node = new JSONObject();
        if (_type != null) {
            node.put("type", _type);
        }
        putNode(node, "name", _name, version);
        putNode(node, "description", _description, version);
        putNode(node, "extensions", _extensions, version);
        // The lists below are written whatever the interaction type; TinCanJava writes only the
        // lists its type uses, and also writes moreInfo and correctResponsesPattern.
        if (_interactionType != null) {
            node.put("interactionType", _interactionType.toString());
        }
        putList(node, "choices", _choices, version);
        putList(node, "scale", _scale, version);
        putList(node, "source", _source, version);
        putList(node, "target", _target, version);
        putList(node, "steps", _steps, version);
        return node;
    }
}
