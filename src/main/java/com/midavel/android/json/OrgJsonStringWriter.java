/*
 * Wraps a Writer that the caller owns and writes each org.json object or array to it as the text
 * of its toString. Several writes follow each other with no separator between them.
 */
package com.midavel.android.json;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes org.json values to a Writer as the same compact text as toString(). The writer is not
 * closed.
 */
public class OrgJsonStringWriter {
    private final Writer writer;

    public OrgJsonStringWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(JSONObject json) throws JSONException, IOException {
        // toString builds the whole text in memory before any of it reaches the writer.
        writer.write(json.toString());
    }

    public void write(JSONArray json) throws JSONException, IOException {
        writer.write(json.toString());
    }
}
