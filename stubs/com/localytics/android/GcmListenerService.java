// Stand-in for the Localytics SDK's push listener service: it builds a notification from a push
// message, lets the messaging listener change it, and posts what the listener returns.
package com.localytics.android;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

public class GcmListenerService extends Service {
    private static int nextNotificationId = 1;

    public void onMessageReceived(String from, Bundle data) {
        Map<String, String> attributes = new HashMap<>();
        for (String key : data.keySet()) {
            attributes.put(key, String.valueOf(data.get(key)));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "localytics")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(data.getString("message"))
                .setAutoCancel(true);
        builder = Localytics.messagingListener.localyticsWillShowPushNotification(builder, new PushCampaign(attributes));
        if (builder != null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(nextNotificationId++, builder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
