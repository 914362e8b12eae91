/*
 * Logs at info level, and puts the location in front of the message when one is given.
 */
package logging;

import android.util.Log;

public final class LogUtil
{
    public static void write(String tag, String where, String message)
    {
        Log.i(tag, where.isEmpty() ? message : where + ": " + message);
    }
}
