/*
 * A retained fragment plus static entry points for Localytics. Initialization only writes a log
 * line. RegisterToPush reads the push project ID from the app's manifest meta-data, registers it
 * with surrounding whitespace trimmed, and then turns test mode off.
 */
package com.soldalix.localytics;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.localytics.android.Localytics;
import com.unity3d.player.UnityPlayer;

// This Fragment configures the Localytics SDK
// and is retained across Activity lifecycle events.
public class Config extends Fragment {

    public static final String TAG = "LocalyticsConfig";
    static boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public static void Initialization() {
        Log.i(TAG, "Initialization");
    }

    public static void RegisterToPush() {
        try {
            ApplicationInfo ai =
                    UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // The LOCALYTICS_PUSH_PROJECT_ID meta-data entry must be present. If it or the
            // meta-data bundle is null, a NullPointerException is thrown, and the catch below does
            // not handle it.
            String pushProjectId = bundle.getString("LOCALYTICS_PUSH_PROJECT_ID");

            Localytics.registerPush(pushProjectId.trim());
            Localytics.setTestModeEnabled(false);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "NameNotFoundException");
        }
    }
}
