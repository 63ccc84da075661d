/*
 * Converts between a JSON array and a byte stream for the StreamIO contract: read parses the text
 * that StringStreamIO.INSTANCE reads from the stream, and write casts its argument to JSONArray
 * and serialises it through OrgJsonStringWriter as UTF-8.
 */
package com.midavel.android.cache.stream;

import com.midavel.android.json.OrgJsonStringWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;

public enum JsonArrayStreamIO implements StreamIO {

    INSTANCE;

    @Override
    public Object read(InputStream inputStream) throws IOException {
        JSONArray jsonArray = null;

        try {
            // Text that does not parse as an array is not rethrown: its trace is printed and null
            // is returned, so callers must handle null.
            jsonArray = new JSONArray(StringStreamIO.INSTANCE.read(inputStream));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    @Override
    public void write(Object data, OutputStream outputStream) throws IOException {
        // Any argument that is not a JSONArray fails here with ClassCastException before the
        // stream is wrapped.
        JSONArray jsonArray = (JSONArray) data;

        Writer streamWriter = new OutputStreamWriter(outputStream, "utf-8");
        OrgJsonStringWriter jsonWriter = new OrgJsonStringWriter(streamWriter);

        try {
            jsonWriter.write(jsonArray);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing the writer flushes buffered characters and also closes the caller's output
            // stream.
            streamWriter.close();
        }
    }
}
