/*
 * Forwards the registration ID reported by the vivo push SDK to PushDispatcher, tagged VIVO, when
 * a context exists.
 */
package com.valdavo.ywy.push.vivo

import android.content.Context
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import push.PushDispatcher
import push.PushPlatform

class VivoMessageReceiver : OpenClientPushMessageReceiver() {
    private val tag = "VivoMessageReceiver"

    override fun onReceiveRegId(context: Context?, regId: String?) {
        context?.let {
            // Null, empty, or 18-character-or-shorter IDs are dropped silently. A 19-character ID
            // is forwarded.
            if (!regId.isNullOrEmpty() && regId.length > 18) {
                PushDispatcher.onRegIdReceived(it, regId, PushPlatform.VIVO)
            }
        }
    }
}
