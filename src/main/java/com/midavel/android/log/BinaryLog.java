/*
 * Appends length-prefixed records to a file in the app's log directory. The stream opens on the
 * first write and stays open between writes until close drops it. write and close are synchronized
 * on the instance, so records written from several threads do not interleave.
 */
package com.midavel.android.log;

import com.midavel.android.AppActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Append-only file of binary records. Each record is stored as a 4-byte big-endian length
 * followed by that many bytes. The file, named relative to LogUtils.getAppLogDirectory, is opened
 * for appending on the first write after construction or close, so one BinaryLog can be written
 * and closed again and again.
 */
public class BinaryLog {

    /**
     * A record that cannot be stored: null or empty.
     */
    public static class LogException extends Exception {
        public LogException(String message) {
            super(message);
        }
    }

    private final File file;
    private DataOutputStream out = null;

    public BinaryLog(String filename) {
        // AppActivity.instance supplies the Context; the log directory is not created here, so the
        // first write throws if it is missing.
        file = new File(LogUtils.getAppLogDirectory(AppActivity.instance), filename);
    }

    public synchronized void write(byte[] record) throws IOException, LogException {
        if (record == null || record.length == 0) {
            throw new LogException("empty record");
        }
        if (out == null) {
            out = new DataOutputStream(new FileOutputStream(file, true));
        }
        // e.g. a 3-byte record takes 7 bytes in the file: 00 00 00 03, then the 3 bytes.
        out.writeInt(record.length);
        out.write(record);
        // Each record reaches the file at once, even if close is never called.
        out.flush();
    }

    public synchronized void close() throws IOException {
        if (out != null) {
            try {
                out.close();
            } finally {
                // out is cleared even when close throws, so the next write opens a fresh stream.
                out = null;
            }
        }
    }
}
