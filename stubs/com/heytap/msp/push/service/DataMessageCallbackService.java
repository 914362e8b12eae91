// Stand-in for the OPPO push SDK's service base class, which no registry here serves. Each
// delivered intent's extra "content" reaches processMessage as a DataMessage.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service
{
    /** The last message that reached this base class. */
    public DataMessage lastMessage;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.hasExtra("content"))
        {
            processMessage(getApplicationContext(), new DataMessage(intent.getStringExtra("content")));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void processMessage(Context context, DataMessage message)
    {
        lastMessage = message;
    }
}
