/*
 * Puts a UnityPlayer in as the activity's whole content view and drives it from the activity's
 * lifecycle. onCreate creates the player, so every later callback relies on it existing. Key and
 * touch events go only to the player. The super* helpers let subclasses reach AppCompatActivity's
 * own pause, resume, post-resume and key handling without passing through the player.
 */
package com.lorletix.cinemaframework;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

/**
 * AppCompat activity that hosts the Unity player. Lifecycle and input go to the player; the
 * super* methods run AppCompatActivity's own versions without it.
 */
public class AppCompatUnityPlayerActivity extends AppCompatActivity {
    /**
     * Null until onCreate runs; each override below dereferences it without a check.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onDestroy() {
        // The player is quit before the activity's own teardown runs.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume run the platform step first and the player step second.
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the player's result is returned, so AppCompatActivity's own key handling never runs
        // unless a subclass calls superKeyDown or superKeyUp.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    protected void superPause() {
        super.onPause();
    }

    protected void superResume() {
        super.onResume();
    }

    protected void superPostResume() {
        super.onPostResume();
    }

    protected boolean superKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    protected boolean superKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
}
