/*
 * Logs debug messages in pieces so that long text is not cut off by the log line limit. A message
 * longer than 4096 characters is split into 4000-character chunks, each prefixed with its index
 * and the last index.
 */
package org.solveto.lib.spam.util;

import android.util.Log;

public class LogUtils {

    static final int LOG_MAX_LENGTH = 4096;

    public static void d(String tag, String msg) {
        logChunked(Log.DEBUG, tag, msg);
    }

    static void logChunked(int priority, String tag, String msg) {
        if (msg.length() > LOG_MAX_LENGTH) {
            // Example: a 9000-character message gives 8999 / 4000 = 2, so chunks 0, 1 and 2 cover
            // 0-3999, 4000-7999 and 8000-8999, each labelled "of 2".
            int chunkCount = (msg.length() - 1) / 4000;     // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                // The last chunk runs to the end of the string instead of to max, which keeps
                // substring within range.
                if (max >= msg.length()) {
                    Log.println(priority, tag, "chunk " + i + " of " + chunkCount + ":" + msg.substring(4000 * i));
                } else {
                    Log.println(priority, tag, "chunk " + i + " of " + chunkCount + ":" + msg.substring(4000 * i, max));
                }
            }
        } else {
            Log.println(priority, tag, msg);
        }
    }

}
