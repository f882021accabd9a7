/*
 * Checks PermissionManager's static calls against a set-up MainActivity: GetPermissionState
 * returns the PackageManager state of a permission, RequestPermission asks the activity for one
 * permission with request code 1121, and OpenSoundSettings starts the sound settings screen for a
 * result with code 0. A null permission must be rejected with IllegalArgumentException.
 */
package com.soldalix.permissionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lorletix.cinemaframework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    @Test
    public void permissionsAreCheckedRequestedAndSoundSettingsOpened() {
        // The calls take no activity argument, yet the assertions read the request and the started
        // intent from this activity's shadow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionManager.GetPermissionState(Manifest.permission.CAMERA));
        // Granting through the application's shadow flips the same call from DENIED to GRANTED, so
        // the state is read afresh on each call.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionManager.GetPermissionState(Manifest.permission.CAMERA));

        PermissionManager.RequestPermission(Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1121, request.requestCode);
        // The requested permission must be the first entry of the request's array.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        PermissionManager.OpenSoundSettings();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, started.intent.getAction());
        assertEquals(0, started.requestCode);
    }

    @Test
    public void nullPermissionIsRejected() {
        // No activity is set up in this test, and both the query and the request must still throw
        // IllegalArgumentException for a null permission.
        assertThrows(IllegalArgumentException.class, () -> PermissionManager.GetPermissionState(null));
        assertThrows(IllegalArgumentException.class, () -> PermissionManager.RequestPermission(null));
    }
}
