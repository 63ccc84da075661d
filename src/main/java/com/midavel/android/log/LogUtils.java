/*
 * Resolves the log directory from the Context's private files directory; BinaryLog puts its files
 * there.
 */
package com.midavel.android.log;

import android.content.Context;

import java.io.File;

public class LogUtils {

    /**
     * The directory of the app's log files, "logs" in its private files directory. It is not
     * created here.
     */
    public static File getAppLogDirectory(Context context) {
        return new File(context.getFilesDir(), "logs");
    }
}
