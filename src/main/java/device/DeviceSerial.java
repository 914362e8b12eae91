/*
 * Picks the serial that identifies this install: the system's ANDROID_ID, or, when that is null or
 * empty, the generated value that SerialNumberHelper keeps.
 */
package device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import license.SerialNumberHelper;

public final class DeviceSerial
{
    /** This install's serial: ANDROID_ID where the device gives one, else the helper's kept one. */
    public static String getSerial(SerialNumberHelper helper, Context context)
    {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? helper.getSerial() : id;
    }
}
