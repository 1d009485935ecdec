/*
 * Turns an XML resource into an ordered string map in one pass over the pull-parser events. Each
 * start tag with a "name" attribute, or failing that a "key" attribute, adds one entry. Its value
 * is the "value" attribute, else the tag's trimmed text, else the empty string. A read error is
 * logged, and the entries read so far are returned.
 */
package com.ralvavan.framework.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads key/value settings from an XML resource: every element with a "name" (or "key") attribute gives one entry,
 * whose value is its "value" attribute, or else its text. For example {@code <item name="key">value</item>}.
 */
public class AQXMLUtils {

    private static final String LOG_TAG = AQXMLUtils.class.getSimpleName();

    public static Map<String, String> getMapFromResource(Context context, int xmlResId) {
        // A LinkedHashMap keeps document order; a repeated key takes the later value but keeps the
        // place where it first appeared.
        Map<String, String> map = new LinkedHashMap<>();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String key = parser.getAttributeValue(null, "name");
                    if (key == null) {
                        key = parser.getAttributeValue(null, "key");
                    }
                    if (key != null) {
                        String value = parser.getAttributeValue(null, "value");
                        if (value == null) {
                            // With no value attribute, the parser steps one event on to look for
                            // text: <item name="b"> x </item> gives b = "x".
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                value = parser.getText().trim();
                            } else {
                                // The next event is not text (for <item name="c"/> it is the end
                                // tag), so c maps to "" and continue skips the parser.next()
                                // below, letting the loop handle the event already read.
                                map.put(key, "");
                                continue;
                            }
                        }
                        map.put(key, value != null ? value : "");
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(LOG_TAG, "Cannot read the XML resource " + xmlResId, e);
        } finally {
            parser.close();
        }
        return map;
    }
}
