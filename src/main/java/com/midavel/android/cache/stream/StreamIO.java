/*
 * The pluggable codec a storage uses to turn one kind of cached object into bytes and back;
 * implementations cast the written Object themselves.
 */
package com.midavel.android.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads objects of one kind from a stream and writes them back, for the storages.
 */
public interface StreamIO {

    Object read(InputStream inputStream) throws IOException;

    void write(Object data, OutputStream outputStream) throws IOException;
}
