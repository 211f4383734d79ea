/*
 * Logs an exception under the "wellaren" tag. String.valueOf turns a null message into "null".
 */
package com.wellaren.helper;

import android.util.Log;

public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(Exception ex) {
        Log.e("wellaren", String.valueOf(ex.getMessage()), ex);
    }
}
