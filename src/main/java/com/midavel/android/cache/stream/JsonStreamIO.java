/*
 * Converts between a JSON object and a byte stream for the StreamIO contract: read parses the text
 * that StringStreamIO.INSTANCE reads from the stream, and write casts its argument to JSONObject
 * and serialises it as UTF-8 through OrgJsonStringWriter.
 */
package com.midavel.android.cache.stream;

import com.midavel.android.json.OrgJsonStringWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public enum JsonStreamIO implements StreamIO {

    INSTANCE;


    @Override
    public Object read(InputStream inputStream) throws IOException {
        JSONObject jsonObject = null;

        try {
            // Text that is not a valid object, such as an array, prints its trace and leaves null
            // as the result instead of throwing.
            jsonObject = new JSONObject(StringStreamIO.INSTANCE.read(inputStream));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void write(Object data, OutputStream outputStream) throws IOException {
        // A value of any other type throws ClassCastException here, so the stream is not written
        // or closed.
        JSONObject jsonObject = (JSONObject) data;

        Writer streamWriter = new OutputStreamWriter(outputStream, "utf-8");
        OrgJsonStringWriter jsonWriter = new OrgJsonStringWriter(streamWriter);

        try {
            jsonWriter.write(jsonObject);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs even when serialisation fails, so the writer and the output stream it wraps are
            // closed on every path.
            streamWriter.close();
        }
    }
}
