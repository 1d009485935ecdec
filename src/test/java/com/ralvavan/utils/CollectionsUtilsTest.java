/*
 * Checks CollectionsUtils' typed getters on a map parsed by JSONUtils, and JSONUtils' answers to
 * input that is not the expected JSON.
 */
package com.ralvavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectionsUtilsTest {

    /**
     * Most values are of another type than the getter that reads them. version is a string read as
     * an int, and publicationDate is a number read as a string and as a long. acquired is the
     * number 1 read as true, and test is the string "false" read as false.
     */
    private static final String ISSUE_JSON = "{\"id\":\"12\",\"version\":\"3\",\"acquired\":1,\"test\":\"false\","
            + "\"publicationDate\":1500000000,\"ratio\":0.75,\"headlines\":[\"a\",2,null],"
            + "\"metadata\":{\"periodicity\":\"weekly\",\"requireAuthentication\":true},"
            + "\"sources\":[{\"url\":\"http://127.0.0.1/x\"},\"skip\"],\"hidden\":null}";

    @Test
    public void parsedJsonIsReadWithConversionsAndDefaults() {
        HashMap<String, Object> issue = JSONUtils.dictionaryWithJSONString(ISSUE_JSON);

        assertEquals(3, CollectionsUtils.optIntFromMap(issue, "version", -1));
        assertEquals("12", CollectionsUtils.optStringFromMap(issue, "id", null));
        assertEquals("1500000000", CollectionsUtils.optStringFromMap(issue, "publicationDate", null));
        assertEquals(1500000000L, CollectionsUtils.optLongFromMap(issue, "publicationDate", -1L));
        assertEquals(0.75f, CollectionsUtils.optFloatFromMap(issue, "ratio", 0f), 0f);
        assertTrue(CollectionsUtils.optBooleanFromMap(issue, "acquired", false));
        assertFalse(CollectionsUtils.optBooleanFromMap(issue, "test", true));
        // headlines ["a",2,null] gives ["a","2"]: the number is turned into a string and the null
        // is dropped.
        assertEquals(Arrays.asList("a", "2"), CollectionsUtils.optStringListFromMap(issue, "headlines", null));
        assertTrue(CollectionsUtils.optBooleanFromMap(
                CollectionsUtils.optHashMapFromMap(issue, "metadata", null), "requireAuthentication", false));
        List<HashMap<String, Object>> sources = CollectionsUtils.optHashMapListFromMap(issue, "sources", null);
        // Only the first of the two sources is a map, so the string "skip" is left out and one
        // source remains.
        assertEquals(1, sources.size());
        assertEquals("http://127.0.0.1/x", CollectionsUtils.optStringFromMap(sources.get(0), "url", null));

        // missing keys, JSON null and values of another type give the default
        assertEquals(-1, CollectionsUtils.optIntFromMap(issue, "metadata", -1));
        assertEquals("none", CollectionsUtils.optStringFromMap(issue, "hidden", "none"));
        assertNull(CollectionsUtils.optHashMapFromMap(issue, "id", null));
        assertTrue(CollectionsUtils.optBooleanFromMap(issue, "absent", true));
    }

    @Test
    public void invalidOrOtherJsonGivesEmptyCollections() {
        // An unreadable string and a JSON array both give an empty map rather than null or an
        // exception.
        assertTrue(JSONUtils.dictionaryWithJSONString("{not json").isEmpty());
        assertTrue(JSONUtils.dictionaryWithJSONString("[1,2]").isEmpty());
        // Likewise a JSON object asked for as a list gives an empty list, while an array of
        // strings keeps its order.
        assertTrue(JSONUtils.createListFromJsonArray("{\"a\":1}").isEmpty());
        assertEquals(Arrays.asList("sku.1", "sku.2"), JSONUtils.createListFromJsonArray("[\"sku.1\",\"sku.2\"]"));
    }
}
