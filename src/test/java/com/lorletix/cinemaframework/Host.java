/*
 * Stands in for Unity in the tests. It resets GLAndroidView's private static state by reflection
 * and starts MainActivity. It supplies a texture and idles the main looper so that queued draws
 * and input run. It reads what was sent to Unity back from the "Unity" log tag through ShadowLog.
 * Wrapper calls go into a static list shared by all tests, which callers must clear themselves;
 * reset does not touch it.
 */
package com.lorletix.cinemaframework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Plays Unity's part in the tests: starts the host and reads what was sent to Unity. */
final class Host {
    private Host() {
    }

    /** Forgets the GL views and draw state that earlier tests left in the static fields. */
    static void reset() {
        // These strings must match GLAndroidView's private field names; ReflectionHelpers throws
        // if a field is missing.
        ReflectionHelpers.setStaticField(GLAndroidView.class, "_CurrentViews", new ArrayList<Object>());
        ReflectionHelpers.setStaticField(GLAndroidView.class, "_DrawPending", false);
        ReflectionHelpers.setStaticField(GLAndroidView.class, "_AllViewsHidden", true);
        ReflectionHelpers.setStaticField(GLAndroidView.class, "_HoverFocusCooldown", 0L);
        // Drops any texture, so each test starts with nothing to draw into until draw() supplies
        // one.
        GLAndroidView.nativeDestroy();
    }

    static ActivityController<MainActivity> controller() {
        // State is reset before the activity is built, so views and flags from an earlier test
        // cannot leak into this one.
        reset();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity start() {
        return controller().get();
    }

    /** Shows the view as the current wrapper's content and draws a frame, as Unity does. */
    static void show(MainActivity activity, View view) {
        activity.getBaseActivityWrapper().setContentView(view);
        draw();
    }

    /** The GL view that holds the view, or null. */
    static GLAndroidView glView(View view) {
        while (view != null && !(view instanceof GLAndroidView)) {
            // Walks up the parents and stops at a GL view. A parent that is not a View, such as
            // the window root, ends the walk with null.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return (GLAndroidView) view;
    }

    static void draw() {
        // Supplies a fresh texture and then runs the looper, so the draw this triggers happens
        // before returning.
        GLAndroidView.nativeInit(new SurfaceTexture(0));
        idle();
    }

    static void idle() {
        // Runs every task queued on Robolectric's main looper right now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        // Only entries logged under the "Unity" tag count; ShadowLog keeps them until
        // clearMessages is called.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    static void clearMessages() {
        ShadowLog.clear();
    }

    /** What the test wrappers were called with, in order. */
    static final List<String> calls = new ArrayList<String>();

    /** A wrapper that records its lifecycle and keeps a value in its saved state. */
    public static class Second extends BaseActivityWrapper {
        private void record(String call) {
            // The prefix is the runtime class's simple name, so a Third instance records "Third."
            // entries.
            calls.add(getClass().getSimpleName() + "." + call);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Records the "saved" string from the restored bundle, or null on first creation.
            record("onCreate(" + (savedInstanceState == null ? null : savedInstanceState.getString("saved")) + ")");
        }

        @Override
        protected void onStart() {
            record("onStart");
        }

        @Override
        protected void onResume() {
            record("onResume");
        }

        @Override
        protected void onPostResume() {
            record("onPostResume");
        }

        @Override
        protected void onPause() {
            record("onPause");
        }

        @Override
        protected void onStop() {
            record("onStop");
        }

        @Override
        protected void onDestroy() {
            record("onDestroy");
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            // Stores the intent's "name" extra, which onCreate records when the wrapper is
            // recreated.
            outState.putString("saved", getIntent().getStringExtra("name"));
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            record("onKeyDown(" + keyCode + ")");
            return false;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            record("onActivityResult(" + requestCode + ")");
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            record("onTouchEvent");
            return false;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            record("onGenericMotionEvent");
            return false;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            record("onConfigurationChanged");
        }

        @Override
        public boolean onSearchRequested() {
            record("onSearchRequested");
            // Returns true, which eventsReachTheCurrentWrapper checks passes back through the
            // activity.
            return true;
        }
    }

    /**
     * Records the same calls as Second, under the prefix "Third".
     */
    public static class Third extends Second {
    }

    /** The host with Second as its first wrapper. */
    public static class SecondFirst extends MainActivity {
        @Override
        protected String getFirstActivityName() {
            // Returns Second's fully qualified name, making it the wrapper the host opens first.
            return Second.class.getName();
        }
    }
}
