/*
 * onRegIdReceived keeps one entry per platform constant, so a new regId replaces the earlier one.
 * handlePushData likewise overwrites the single pushData entry on every call before launching the
 * app.
 */
package push

import android.content.Context
import android.content.Intent

/** Keeps what the push SDKs deliver in the SharedPreferences "push" for the app. */
object PushDispatcher {
    private fun prefs(context: Context) = context.getSharedPreferences("push", Context.MODE_PRIVATE)

    /** Keeps the regId under the platform's name, for the app to report. */
    fun onRegIdReceived(context: Context, regId: String, platform: PushPlatform) {
        // apply writes in the background; the key is the enum constant's name.
        prefs(context).edit().putString(platform.name, regId).apply()
    }

    /** Keeps the data as "pushData" and opens the app's start screen with it, when it has one. */
    fun handlePushData(context: Context, data: String) {
        prefs(context).edit().putString("pushData", data).apply()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.putExtra("pushData", data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
