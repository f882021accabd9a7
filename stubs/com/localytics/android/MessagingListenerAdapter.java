// Stand-in for the Localytics SDK's messaging listener: by default the notification is shown as
// built.
package com.localytics.android;

import android.support.v4.app.NotificationCompat;

public class MessagingListenerAdapter {
    public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder, PushCampaign pushCampaign) {
        return builder;
    }
}
