/*
 * Makes a random UUID-based serial once and stores it in the private preferences file "serial", so
 * later calls and later launches get the same value back.
 */
package license;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Keeps the serial made for an install whose device gives no ANDROID_ID. */
public class SerialNumberHelper
{
    private final SharedPreferences prefs;

    public SerialNumberHelper(Context context)
    {
        prefs = context.getSharedPreferences("serial", Context.MODE_PRIVATE);
    }

    /** The kept serial, made on the first call. */
    public String getSerial()
    {
        String serial = prefs.getString("serial", null);
        if (serial == null)
        {
            serial = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the serial is on disk before it is returned.
            prefs.edit().putString("serial", serial).commit();
        }
        return serial;
    }
}
