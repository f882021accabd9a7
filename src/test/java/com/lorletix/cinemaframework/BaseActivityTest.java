/*
 * Robolectric tests for the activity that hosts Unity and forwards work to a wrapper object. They
 * check that the player is placed in the surface container, that wrappers receive lifecycle and
 * input calls in order, that the default wrapper hands events back, and that deep links start the
 * shell app. Host stands in for Unity, and each test starts from cleared static state.
 */
package com.lorletix.cinemaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Before
    public void setUp() {
        // Host.calls is static and shared with other test classes, so it must be cleared here or
        // the list sizes and subList offsets below would shift.
        Host.reset();
        Host.calls.clear();
    }

    @Test
    public void startPutsUnityInTheSurfaceContainerAndRunsTheFirstWrapper() {
        MainActivity main = Host.start();
        assertTrue(main.getBaseActivityWrapper() instanceof WebViewActivity);

        // SecondFirst makes Host.Second the first wrapper, so its recorded calls can be checked.
        ActivityController<Host.SecondFirst> controller = Robolectric.buildActivity(Host.SecondFirst.class).setup();
        Host.SecondFirst activity = controller.get();
        FrameLayout container = (FrameLayout) activity.getWindow().findViewById(R.id.surface_container);
        assertTrue(container.getChildAt(0) instanceof UnityPlayer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(activity, UnityPlayer.currentActivity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The hosted activity is expected to report a fixed 1280 by 720 display at 426 dpi.
        assertEquals(1280, metrics.widthPixels);
        assertEquals(720, metrics.heightPixels);
        assertEquals(426, metrics.densityDpi);

        // The null in "Second.onCreate(null)" shows that no saved bundle was passed on first
        // creation.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("Second.onCreate(null)", "Second.onStart", "Second.onResume", "Second.onPostResume",
                "Second.onPause", "Second.onStop", "Second.onDestroy"), Host.calls);
    }

    @Test
    public void eventsReachTheCurrentWrapper() {
        Host.SecondFirst activity = Robolectric.buildActivity(Host.SecondFirst.class).setup().get();
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Meta state 0x80000000 sets the top bit; onlyKeysWithTheTopMetaBitReachTheWrapper shows
        // that a key without it does not reach the wrapper.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0x80000000));
        activity.onTouchEvent(touch);
        activity.onGenericMotionEvent(touch);
        activity.onConfigurationChanged(new Configuration());
        assertTrue(activity.onSearchRequested());
        activity.onActivityResult(-1, 0, null);
        // subList(4, ...) skips the four lifecycle entries that setup() records: onCreate,
        // onStart, onResume and onPostResume. "onActivityResult(-1)" records the request code, not
        // the result code.
        assertEquals(Arrays.asList("Second.onKeyDown(" + KeyEvent.KEYCODE_A + ")", "Second.onTouchEvent", "Second.onGenericMotionEvent",
                "Second.onConfigurationChanged", "Second.onSearchRequested", "Second.onActivityResult(-1)"),
                Host.calls.subList(4, Host.calls.size()));
    }

    @Test
    public void wrapperDefaultsHandBackToTheActivity() {
        MainActivity activity = Host.start();
        Host.clearMessages();
        // Back is expected to reach Unity as an ESCAPE down followed by an ESCAPE up, which shows
        // up as exactly two log messages.
        activity.onBackPressed();
        assertEquals(2, Host.messages().size());
        assertTrue(Host.messages().get(0).contains("action=ACTION_DOWN, keyCode=" + KeyEvent.KEYCODE_ESCAPE));
        assertTrue(Host.messages().get(1).contains("action=ACTION_UP, keyCode=" + KeyEvent.KEYCODE_ESCAPE));
        // The default wrapper reports touches as handled and declines search requests.
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertFalse(activity.onSearchRequested());
    }

    @Test
    public void onlyKeysWithTheTopMetaBitReachTheWrapper() {
        Host.SecondFirst activity = Robolectric.buildActivity(Host.SecondFirst.class).setup().get();
        Host.clearMessages();
        // The key is still reported as handled, but the call list stays at the four setup entries
        // and the key reaches Unity as a message instead.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
        assertEquals(4, Host.calls.size());
        assertTrue(Host.messages().get(0).contains("keyCode=" + KeyEvent.KEYCODE_B));
    }

    @Test
    public void deepLinkStartsTheShellWithTheUri() {
        MainActivity activity = Host.start();
        activity.deepLink("https://example.org/film");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lorletix.vrshell", intent.getComponent().getPackageName());
        assertEquals("com.lorletix.vrshell.MainActivity", intent.getComponent().getClassName());
        assertEquals("https://example.org/film", intent.getStringExtra("uri"));
        assertEquals(activity.getPackageName(), intent.getStringExtra("intent_pkg"));
        assertEquals("apk://com.lorletix.browser", intent.getDataString());
    }
}
