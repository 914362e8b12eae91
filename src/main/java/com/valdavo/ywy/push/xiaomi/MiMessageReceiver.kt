/*
 * On a successful register result from the Xiaomi push SDK, it forwards the first command argument
 * to PushDispatcher as the XIAOMI registration ID. Notification callbacks do nothing.
 */
package com.valdavo.ywy.push.xiaomi

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import push.PushDispatcher
import push.PushPlatform

class MiMessageReceiver : PushMessageReceiver() {
    private val tag = "MiMessageReceiver"

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage?) {
        // Parsing and dispatch are deferred to the main thread's looper.
        Handler(Looper.getMainLooper()).post {
            val command: String? = message?.command
            val arguments = message?.commandArguments
            // Null or empty arguments give an empty regId, which is still dispatched when the
            // result code is 0.
            val regId = if (arguments != null && arguments.size > 0) {
                arguments[0]
            } else {
                ""
            }
            if ("register" == command) {
                // Safe to force-unwrap here: a null message gives a null command and never reaches
                // this line.
                val resultCode = message!!.resultCode.toInt()
                if (resultCode == 0) {
                    PushDispatcher.onRegIdReceived(context, regId, PushPlatform.XIAOMI)
                }
            }
        }
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage?) {
    }
}
