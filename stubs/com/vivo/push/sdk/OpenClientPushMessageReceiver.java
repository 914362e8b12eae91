// Stand-in for the vivo push SDK's receiver base class, which no registry here serves. It hands
// the delivered extra "regId" to onReceiveRegId.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.hasExtra("regId"))
        {
            onReceiveRegId(context, intent.getStringExtra("regId"));
        }
    }

    public void onReceiveRegId(Context context, String regId)
    {
    }
}
