/*
 * A Unity activity that keeps its newest launch intent and exposes static calls that drive an
 * overlay fragment placed over the content view. Both static setters go through
 * getOrInitOverlayFragment, which finds the overlay by tag, falls back to the cached instance
 * while its commit is still pending, or creates and adds a new one. They then forward their flag
 * to that fragment. Each call depends on UnityPlayer.currentActivity already being set.
 */
package com.soldalix.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import layout.UIOverlayFragment;

public class MelmeTixCardboardActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replace the stored intent so later getIntent() calls return the newest one.
        setIntent(intent);
    }

    // The overlay last added. commit() is asynchronous, so until it runs the tag finds nothing.
    private static UIOverlayFragment addedOverlayFragment;

    private static UIOverlayFragment getOrInitOverlayFragment(){
        Fragment f = UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag("OverlayFragment");
        UIOverlayFragment overlayFragment;

        // Comparing fragment managers means a cached fragment from another activity is never
        // reused. Reusing it while the tag lookup is still empty stops back-to-back calls from
        // adding two overlays.
        if(f == null && addedOverlayFragment != null && addedOverlayFragment.getFragmentManager() == UnityPlayer.currentActivity.getFragmentManager()) {
            f = addedOverlayFragment;
        }
        if(f == null ) {
            overlayFragment = new UIOverlayFragment();
            addedOverlayFragment = overlayFragment;
            // The new fragment is cached before the asynchronous commit runs, so a call that
            // arrives before the commit completes still finds it.
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(android.R.id.content, overlayFragment, "OverlayFragment").commit();
        }else{
            overlayFragment = (UIOverlayFragment) f;
        }
        return overlayFragment;
    }

    public static void setOverlayFragment(boolean isCardBoardModeSelected) {
        UIOverlayFragment f = getOrInitOverlayFragment();
        f.setBtnImage(isCardBoardModeSelected);
    }

    public static void setOverlayFragmentActive(boolean isActivated){
        UIOverlayFragment f = getOrInitOverlayFragment();
        f.setActiveBtn(isActivated, UnityPlayer.currentActivity);
    }
}
