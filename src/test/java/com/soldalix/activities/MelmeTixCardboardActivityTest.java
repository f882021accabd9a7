/*
 * Checks the Unity-facing static setters of MelmeTixCardboardActivity called from a background
 * thread: setOverlayFragment picks the overlay button's image (true gives the cardboard drawable,
 * false the magic-window one) and setOverlayFragmentActive its visibility. Repeated calls must
 * leave exactly one overlay view in the content frame, and a new intent must replace the
 * activity's intent.
 */
package com.soldalix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MelmeTixCardboardActivityTest {
    /** Runs the call on another thread, as Unity does, then lets the main looper catch up. */
    private static void fromUnity(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        // join makes the call finish first, so this idle runs whatever it queued on the main
        // looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overlayIsAddedOnceAndItsButtonFollowsUnity() throws Exception {
        ActivityController<MelmeTixCardboardActivity> controller = Robolectric.buildActivity(MelmeTixCardboardActivity.class).setup();
        MelmeTixCardboardActivity activity = controller.get();
        fromUnity(() -> {
            MelmeTixCardboardActivity.setOverlayFragment(true);
            MelmeTixCardboardActivity.setOverlayFragmentActive(false);
        });
        ImageView button = (ImageView) activity.findViewById(R.id.imageView);
        // getCreatedFromResId tells which drawable resource the button was last given.
        assertEquals(R.drawable.button_cardboard, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, button.getVisibility());

        fromUnity(() -> MelmeTixCardboardActivity.setOverlayFragment(false));
        assertEquals(R.drawable.button_magicwindow, shadowOf(button.getDrawable()).getCreatedFromResId());
        fromUnity(() -> MelmeTixCardboardActivity.setOverlayFragment(true));
        assertEquals(R.drawable.button_cardboard, shadowOf(button.getDrawable()).getCreatedFromResId());
        fromUnity(() -> MelmeTixCardboardActivity.setOverlayFragmentActive(true));
        assertEquals(View.VISIBLE, button.getVisibility());

        // setOverlayFragment(true) was called twice and false once; counting children with the
        // overlayFrag id under android.R.id.content checks the overlay was added only once.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int overlays = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            overlays += content.getChildAt(i).getId() == R.id.overlayFrag ? 1 : 0;
        }
        assertEquals(1, overlays);

        Intent intent = new Intent("newest");
        // newIntent is expected to make getIntent return the very instance passed in.
        controller.newIntent(intent);
        assertSame(intent, activity.getIntent());
    }
}
