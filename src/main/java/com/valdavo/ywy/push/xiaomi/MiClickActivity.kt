/*
 * Reads the pushData string extra from the launching intent, passes it to PushDispatcher when
 * non-empty, then finishes on resume without showing anything.
 */
package com.valdavo.ywy.push.xiaomi

import android.app.Activity
import android.os.Bundle
import push.PushDispatcher

class MiClickActivity : Activity() {
    @JvmField
    val tag = "MiClickActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exceptions are swallowed so the activity still reaches finish.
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
