/*
 * Checks that HeadPhoneDetector.AreHeadPhonesPluggedIn is true when the audio service has a wired
 * headset or Bluetooth A2DP on, and false when neither is.
 */
package com.soldalix.headphonechecker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.soldalix.activities.MelmeTixCardboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadPhoneDetectorTest {
    @Test
    public void wiredHeadsetOrBluetoothA2dpCount() {
        // The activity is set up before the detector is queried; the detector's answer is then
        // steered through the application's AudioManager.
        MelmeTixCardboardActivity activity = Robolectric.buildActivity(MelmeTixCardboardActivity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        assertFalse(HeadPhoneDetector.AreHeadPhonesPluggedIn());
        audio.setWiredHeadsetOn(true);
        assertTrue(HeadPhoneDetector.AreHeadPhonesPluggedIn());
        // The wired headset is switched off again so the last true comes from A2DP alone.
        audio.setWiredHeadsetOn(false);
        audio.setBluetoothA2dpOn(true);
        assertTrue(HeadPhoneDetector.AreHeadPhonesPluggedIn());
    }
}
