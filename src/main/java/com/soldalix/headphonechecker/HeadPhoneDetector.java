/*
 * Reports on each call whether audio is routed to a wired headset or a Bluetooth A2DP device,
 * using the Unity activity's AudioManager.
 */
package com.soldalix.headphonechecker;

import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public class HeadPhoneDetector {
    public static boolean AreHeadPhonesPluggedIn() {
        AudioManager am = (AudioManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()) {
            return true;
        }

        return false;
    }
}
