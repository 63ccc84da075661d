/*
 * Serializes bitmaps for the cache storages: reading decodes any format BitmapFactory knows, and
 * writing always produces lossless PNG.
 */
package com.midavel.android.cache.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes any image format Android reads; writes bitmaps as PNG.
 */
public enum BitmapStreamIO implements StreamIO {

    INSTANCE;

    /**
     * Returns null when the stream holds no decodable image.
     */
    @Override
    public Bitmap read(InputStream inputStream) throws IOException {
        return BitmapFactory.decodeStream(inputStream);
    }

    @Override
    public void write(Object data, OutputStream outputStream) throws IOException {
        // PNG ignores the quality argument. A false result from compress becomes an IOException,
        // and data that is not a Bitmap throws ClassCastException.
        if (!((Bitmap) data).compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
            throw new IOException("bitmap was not written");
        }
    }
}
