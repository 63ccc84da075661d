/*
 * Checks the Option-returning readers of JsonUtils. A missing key gives none. A nested value is
 * read by chaining optJson with the one-argument optString through flatMap, so a missing outer
 * object short-circuits to none. Values of another JSON type are coerced where the reader allows
 * it.
 */
package com.midavel.android.json;

import static org.junit.Assert.assertEquals;

import com.googlecode.totallylazy.Option;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test public void optionalReadsTellAMissingOrMistypedValueFromAPresentOne() throws Exception {
        // page arguments as the plugins read them: nested settings through chained options
        JSONObject args = new JSONObject("{\"smileButton\": {\"dataSourceUrl\": \"/mobile/emoticons.json\"},"
                + " \"title\": \"Feed\", \"count\": 5, \"modal\": true}");

        assertEquals(Option.some("/mobile/emoticons.json"),
                JsonUtils.optJson(args, "smileButton").flatMap(JsonUtils.optString("dataSourceUrl")));
        // The missing attachButton makes flatMap pass none through without reading imageUrl.
        assertEquals(Option.none(), JsonUtils.optJson(args, "attachButton").flatMap(JsonUtils.optString("imageUrl")));
        // A string is not an object, so the object reader gives none.
        assertEquals(Option.none(), JsonUtils.optJson(args, "title"));
        // The number 5 read as a string gives "5".
        assertEquals(Option.some("5"), JsonUtils.optString(args, "count"));
        assertEquals(Option.some(5), JsonUtils.optInt(args, "count"));
        assertEquals(Option.some(true), JsonUtils.optBoolean(args, "modal"));
        assertEquals(Option.none(), JsonUtils.optBoolean(args, "cancelable"));
        // A non-numeric string under an int read gives some(0), not none.
        assertEquals(Option.some(0), JsonUtils.optInt(args, "title"));
    }
}
