/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * texts by language tag.
 */
package rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class LanguageMap extends JSONBase {

    private final Map<String, String> _texts = new LinkedHashMap<>();

    public String put(String languageTag, String text) {
        return _texts.put(languageTag, text);
    }

    @Override
    public JSONObject toJSONNode(TCAPIVersion version) throws JSONException {
        return new JSONObject(_texts);
    }
}
