/*
 * A GCM listener service. For each incoming message it installs a Localytics messaging listener,
 * then hands the message to the base service. The listener logs the campaign attributes and passes
 * the notification builder through unchanged.
 */
package com.soldalix.localytics;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.localytics.android.GcmListenerService;
import com.localytics.android.Localytics;
import com.localytics.android.MessagingListenerAdapter;
import com.localytics.android.PushCampaign;

public class PushHandler extends  GcmListenerService {
    private static final String TAG = "PushHandler";

    @Override
    public void onMessageReceived(String from, final Bundle data) {
        Localytics.setMessagingListener(new MessagingListenerAdapter()
        {
            @NonNull
            @Override
            public NotificationCompat.Builder localyticsWillShowPushNotification(
                    @NonNull NotificationCompat.Builder builder,
                    @NonNull PushCampaign pushCampaign)
            {
                Log.i(TAG, "Received Push Notification.");
                Log.i(TAG, pushCampaign.getAttributes().toString());

                // Returning the same builder leaves the SDK's notification as it was built, so
                // this listener only observes.
                return builder;
            }
        });
        // The listener is set before this call, so it is already registered when the base handling
        // processes this message.
        super.onMessageReceived(from, data);
    }
}
