package com.midavel.android.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes org.json values to a Writer piece by piece, without building the whole text as one
 * String first. The output is the same compact text as toString(). The writer is not closed.
 */
public class OrgJsonStringWriter {
    private final Writer writer;

    public OrgJsonStringWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(JSONObject json) throws JSONException, IOException {
        writer.write('{');
        Iterator<String> keys = json.keys();
        boolean first = true;
        while (keys.hasNext()) {
            String key = keys.next();
            if (!first) {
                writer.write(',');
            }
            first = false;
            writer.write(JSONObject.quote(key));
            writer.write(':');
            writeValue(json.opt(key));
        }
        writer.write('}');
    }

    public void write(JSONArray json) throws JSONException, IOException {
        writer.write('[');
        for (int i = 0; i < json.length(); i++) {
            if (i > 0) {
                writer.write(',');
            }
            writeValue(json.opt(i));
        }
        writer.write(']');
    }

    private void writeValue(Object value) throws JSONException, IOException {
        if (value instanceof JSONObject) {
            write((JSONObject) value);
        } else if (value instanceof JSONArray) {
            write((JSONArray) value);
        } else if (value == null || value == JSONObject.NULL) {
            writer.write("null");
        } else if (value instanceof Number) {
            // Throws JSONException for NaN and infinities, which JSON cannot hold.
            writer.write(JSONObject.numberToString((Number) value));
        } else if (value instanceof Boolean) {
            writer.write(value.toString());
        } else {
            writer.write(JSONObject.quote(value.toString()));
        }
    }
}
