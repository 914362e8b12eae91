/*
 * Reads the pushData string extra from the launching intent, hands it to PushDispatcher when
 * non-empty, then finishes as soon as it resumes.
 */
package com.valdavo.ywy.push.oppo

import android.app.Activity
import android.os.Bundle
import push.PushDispatcher

class OppoClickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception is swallowed, so onResume still closes the activity.
        try {
            val data = intent.getStringExtra("pushData") ?: ""
            if (data.isNotEmpty()) {
                PushDispatcher.handlePushData(this, data)
            }
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        finish()
    }
}
