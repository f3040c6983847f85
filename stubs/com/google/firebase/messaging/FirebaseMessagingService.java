// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (see FirebaseMessaging): the
// service the messaging host starts with a com.google.firebase.MESSAGING_EVENT intent. Its extras
// become a RemoteMessage ("from"; "gcm.notification.title"/"gcm.notification.body" the notification
// part; every other extra not under "google."/"gcm." the data) handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            Map<String, String> data = new LinkedHashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (key.equals("from") || key.startsWith("google.") || key.startsWith("gcm.") || value == null) continue;
                data.put(key, String.valueOf(value));
            }
            String title = extras.getString("gcm.notification.title");
            String body = extras.getString("gcm.notification.body");
            RemoteMessage.Notification notification =
                    title == null && body == null ? null : new RemoteMessage.Notification(title, body);
            // Calls onMessageReceived right here, on the thread running onStartCommand (the main
            // thread), whereas the real FirebaseMessagingService delivers each message on a
            // background worker thread.
            onMessageReceived(new RemoteMessage(extras.getString("from"), data, notification));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
