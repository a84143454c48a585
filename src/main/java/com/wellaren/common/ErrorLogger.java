/*
 * Writes an exception, with its stack trace, to the Android log under the tag "wellaren".
 */
package com.wellaren.common;

import android.util.Log;

public final class ErrorLogger {
    private ErrorLogger() {}

    public static void log(Exception ex) {
        Log.e("wellaren", ex.toString(), ex);
    }
}
