/*
 * Turns JSON action objects into AveActionDescription instances. parseActions appends each parsed
 * element, in array order, to a list the caller owns. parseAction reads the required "type",
 * builds the matching subclass with its own keys, then sets the content id, group id and channel
 * that every action shares. The document path is used only to build FileSource objects from "file"
 * keys.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads the actions of a document ("actions" arrays of document.json): each has a "type" and its own values.
 */
public class AveActionParser {

    private final String _documentPath;

    public AveActionParser(String documentPath) {
        _documentPath = documentPath;
    }

    /**
     * A null array adds nothing. If an element fails to parse, the exception leaves the actions
     * parsed before it in the list.
     */
    public void parseActions(JSONArray json, List<AveActionDescription> actions) throws JSONException {
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                actions.add(parseAction(json.getJSONObject(i)));
            }
        }
    }

    public AveActionDescription parseAction(JSONObject json) throws JSONException {
        // getInt throws JSONException when "type" is absent or not a number, so no action object
        // can leave it out.
        int type = json.getInt("type");
        AveActionDescription action;
        switch (type) {
            case 800:
                AveActionGoToWeb goToWeb = new AveActionGoToWeb();
                goToWeb.setUrl(json.getString("url"));
                action = goToWeb;
                break;
            case 801:
                AveActionGoToArticle goToArticle = new AveActionGoToArticle();
                goToArticle.setArticleId(json.optString("articleId", null));
                goToArticle.setPageIndex(json.optInt("pageIndex", 0));
                goToArticle.setSinglePageId(json.optString("pageId", null));
                action = goToArticle;
                break;
            case 802:
                AveActionChangeContentIndex changeContentIndex = new AveActionChangeContentIndex();
                changeContentIndex.setIndex(json.optInt("index", 0));
                // valueOf needs the exact constant name, so "next" in lowercase or an unknown word
                // throws IllegalArgumentException rather than JSONException.
                changeContentIndex.setDirection(AveActionChangeContentIndex.Direction.valueOf(json.optString("direction", "NONE")));
                action = changeContentIndex;
                break;
            case 804:
                AveActionHideElement hideElement = new AveActionHideElement();
                // An absent "hidden" gives 2, a value that is neither 0 nor 1.
                hideElement.setHidden(json.optInt("hidden", 2));
                hideElement.setFadeDuration(json.optDouble("fadeDuration", 0));
                hideElement.setPersistent(json.optBoolean("persistent", false));
                action = hideElement;
                break;
            case 805:
                AveActionShowPopup showPopup = new AveActionShowPopup();
                showPopup.setPopupId(json.getString("popupId"));
                action = showPopup;
                break;
            case 810:
                AveActionReadModalAVE readModal = new AveActionReadModalAVE();
                // The "file" value is paired with the parser's document path; an absent "file"
                // throws.
                readModal.setFileSource(new FileSource(_documentPath, json.getString("file")));
                readModal.setReaderLocationType(json.optString("locationType", null));
                readModal.setReaderLocation(json.optString("location", null));
                action = readModal;
                break;
            case 816:
                AveActionQuit quit = new AveActionQuit();
                quit.setExitAll(json.optBoolean("exitAll", false));
                action = quit;
                break;
            case 817:
                AveActionSendMail sendMail = new AveActionSendMail();
                // Subject and body default to empty strings rather than null, and recipients are
                // appended to the action's own lists.
                sendMail.setSubject(json.optString("subject", ""));
                sendMail.setBody(json.optString("body", ""));
                addStrings(json.optJSONArray("to"), sendMail.getTo());
                addStrings(json.optJSONArray("cc"), sendMail.getCC());
                addStrings(json.optJSONArray("bcc"), sendMail.getBCC());
                action = sendMail;
                break;
            case 820:
                AveActionGoToAnchor goToAnchor = new AveActionGoToAnchor();
                goToAnchor.setAnchorName(json.getString("anchor"));
                action = goToAnchor;
                break;
            case 821:
                AveActionBroadcastNotification notification = new AveActionBroadcastNotification();
                notification.setNotificationName(json.getString("name"));
                notification.setParameter(json.optString("parameter", null));
                action = notification;
                break;
            case 825:
                AveActionStartGallery startGallery = new AveActionStartGallery();
                startGallery.setMode(json.optInt("mode", 0));
                startGallery.setImageStarter(json.optInt("image", 0));
                action = startGallery;
                break;
            case 834:
                AveActionGoToLocation goToLocation = new AveActionGoToLocation();
                // Unlike the modal reader action, locationType here falls back to the string "0",
                // while location is required.
                goToLocation.setLocationType(json.optString("locationType", "0"));
                goToLocation.setLocation(json.getString("location"));
                action = goToLocation;
                break;
            default:
                // Any type without a case gets the base class, which keeps only the type and the
                // shared fields set below.
                action = new AveActionDescription(type);
                break;
        }
        // Set after the switch so that every branch, the default one included, gets them. Channel
        // falls back to -1, the same as the field's own default.
        action.setContentId(json.optString("contentId", null));
        action.setGroupID(json.optString("groupId", null));
        action.setChannel(json.optInt("channel", -1));
        return action;
    }

    /**
     * Appends each element as a string in array order. The null check covers an absent key, since
     * optJSONArray then returns null.
     */
    private static void addStrings(JSONArray json, List<String> strings) throws JSONException {
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                strings.add(json.getString(i));
            }
        }
    }
}
