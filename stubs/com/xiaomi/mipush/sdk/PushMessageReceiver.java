// Stand-in for the Xiaomi push SDK's receiver base class, which no registry here serves. It turns
// a delivery (extra "message", with "clicked" for a notification click) into the callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Serializable message = intent.getSerializableExtra("message");
        if (message instanceof MiPushCommandMessage)
        {
            onReceiveRegisterResult(context, (MiPushCommandMessage) message);
        }
        else if (message instanceof MiPushMessage)
        {
            if (intent.getBooleanExtra("clicked", false))
            {
                onNotificationMessageClicked(context, (MiPushMessage) message);
            }
            else
            {
                onNotificationMessageArrived(context, (MiPushMessage) message);
            }
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message)
    {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message)
    {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message)
    {
    }
}
