package cn.norrovia.base;

import android.util.Log;

/**
 * Stand-in for the host app's base logger (outside code, not served by any registry).
 */
public class Logger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
