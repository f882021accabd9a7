/*
 * Static permission helpers for the Unity activity, plus a retained fragment shell.
 * GetPermissionState returns the platform grant result, PERMISSION_GRANTED or PERMISSION_DENIED,
 * from checkSelfPermission on Android M and later. Before M it calls checkPermission with this
 * process's pid and uid instead. RequestPermission asks only on M or later, because earlier
 * versions grant permissions at install. Both reject a null name with IllegalArgumentException.
 */
package com.soldalix.permissionmanager;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class PermissionManager extends Fragment
{
    public static final String TAG = "MelmeTix_PermissionManager";
    public static final int PERMISSION_REQUEST = 1121;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public static int GetPermissionState(String permission)
    {
        if (permission == null)
            throw new IllegalArgumentException("permission is null");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(permission);
        }
        else
        {
            return UnityPlayer.currentActivity.getApplicationContext().checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        }
    }

    public static void RequestPermission(String permission)
    {
        if (permission == null)
            throw new IllegalArgumentException("permission is null");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            UnityPlayer.currentActivity.requestPermissions(new String[] { permission }, PERMISSION_REQUEST);
    }

    public static void OpenSoundSettings()
    {
        UnityPlayer.currentActivity.startActivityForResult(new Intent (Settings.ACTION_SOUND_SETTINGS), 0);
    }
}
