/*
 * Text codec for the cache storages: strings are stored as raw UTF-8 bytes with no length prefix,
 * so read consumes the stream to its end.
 */
package com.midavel.android.cache.stream;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the whole stream as UTF-8 text and writes a String as UTF-8.
 */
public enum StringStreamIO implements StreamIO {

    INSTANCE;

    @Override
    public String read(InputStream inputStream) throws IOException {
        return IOUtils.toString(inputStream, "utf-8");
    }

    @Override
    public void write(Object data, OutputStream outputStream) throws IOException {
        // The stream is neither flushed nor closed here.
        outputStream.write(((String) data).getBytes("utf-8"));
    }
}
