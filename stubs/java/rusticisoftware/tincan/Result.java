/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * the result of a statement.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the result of a statement and writes it as a JSON object, leaving out each field that is
 * still null.
 */
public class Result extends JSONBase {

    private Score _score;
    private Boolean _success;
    private Boolean _completion;
    private String _response;
    private Extensions _extensions;

    public void setScore(Score score) {
        _score = score;
    }

    public void setSuccess(Boolean success) {
        _success = success;
    }

    public void setCompletion(Boolean completion) {
        _completion = completion;
    }

    public void setResponse(String response) {
        _response = response;
    }

    public void setExtensions(Extensions extensions) {
        _extensions = extensions;
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        JSONObject node = new JSONObject();
        putNode(node, "score", _score, version);
        if (_success != null) {
            node.put("success", _success.booleanValue());
        }
        if (_completion != null) {
            node.put("completion", _completion.booleanValue());
        }
        if (_response != null) {
            node.put("response", _response);
        }
        putNode(node, "extensions", _extensions, version);
        return node;
    }
}
