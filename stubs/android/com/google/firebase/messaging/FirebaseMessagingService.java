// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging).
// The service a push arrives at (intent action com.google.firebase.MESSAGING_EVENT, the message in
// the extras): each start hands the message to onMessageReceived, then the service stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            onMessageReceived(new RemoteMessage(extras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
