/*
 * Package-wide static state: the app context, the last error code and message that setError writes
 * together, a format-name set that IRKit.setup fills once, and a smart-picker key map.
 */
package com.pridaza.IRKit;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;

class Global {
    static Context _context = null;
    static int _lastError = 0;
    static String _lastErrorMsg;

    static void setError(int error, String msg) {
        _lastError = error;
        _lastErrorMsg = msg;
    }

    static HashSet<String> IRFormatRequestRepeat = null;
    static HashMap<String, String[]> _smartPickerAllTypeKeys;
}
