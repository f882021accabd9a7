// Stand-in for the Localytics SDK (a push and analytics service that no registry here serves):
// it keeps the messaging listener and logs the calls with the tag "Localytics".
package com.localytics.android;

import android.util.Log;

public final class Localytics {
    private static final String TAG = "Localytics";
    static MessagingListenerAdapter messagingListener = new MessagingListenerAdapter();

    public static void registerPush(String projectId) {
        Log.i(TAG, "registerPush(" + projectId + ")");
    }

    public static void setTestModeEnabled(boolean enabled) {
        Log.i(TAG, "setTestModeEnabled(" + enabled + ")");
    }

    public static void setMessagingListener(MessagingListenerAdapter listener) {
        messagingListener = listener;
    }
}
