/*
 * Passes each data message from the heytap push SDK's callback service straight to the base class,
 * with no handling of its own.
 */
package com.valdavo.ywy.push.oppo

import android.content.Context
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService

class OppoAppPushMessageService : DataMessageCallbackService() {

    override fun processMessage(context: Context?, dataMessage: DataMessage?) {
        super.processMessage(context, dataMessage)
    }
}
