/*
 * Exercises how MainActivity keeps BaseActivityWrapper instances as a stack inside one Android
 * activity. Starting an intent for a wrapper class swaps the current wrapper in place, finish pops
 * back and puts the previous entry's intent on the activity, and SINGLE_TOP, CLEAR_TASK, finishing
 * a non-current wrapper and a restart each reshape that stack. Lifecycle order is read from
 * Host.calls, which setUp clears so each test starts with an empty record. Intents for real
 * activities go to Android instead, and once the last wrapper is finished a key-up is expected to
 * reach Unity as nativeGoBack.
 */
package com.lorletix.cinemaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WrapperStackTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Host.controller();
        activity = controller.get();
        Host.calls.clear();
    }

    /**
     * Starts the class through the current wrapper's startActivity, tagging the intent with a name
     * extra so entries can be told apart later, then runs Host.idle so any queued swap has
     * happened before the current wrapper is read back.
     */
    private BaseActivityWrapper start(Class<?> wrapper, String name, int flags) {
        BaseActivityWrapper current = activity.getBaseActivityWrapper();
        current.startActivity(new Intent(current, wrapper).putExtra("name", name).addFlags(flags));
        Host.idle();
        return activity.getBaseActivityWrapper();
    }

    /**
     * Finishes whichever wrapper is current and returns the name extra of the activity's intent
     * afterwards, which names the entry that was popped back to; null means that entry's intent
     * carried no name.
     */
    private String finishCurrent() {
        activity.getBaseActivityWrapper().finish();
        return activity.getIntent().getStringExtra("name");
    }

    @Test
    public void wrappersSwapInsideTheActivityAndFinishPopsBack() {
        BaseActivityWrapper web = activity.getBaseActivityWrapper();
        assertTrue(start(Host.Second.class, "a", 0) instanceof Host.Second);
        assertTrue(start(Host.Third.class, "b", 0) instanceof Host.Third);
        // Second is paused, stopped and destroyed before Third is created, so only one wrapper is
        // alive at a time, and a freshly started wrapper gets null in onCreate.
        assertEquals(Arrays.asList("Second.onCreate(null)", "Second.onStart", "Second.onResume", "Second.onPostResume",
                "Second.onPause", "Second.onStop", "Second.onDestroy",
                "Third.onCreate(null)", "Third.onStart", "Third.onResume", "Third.onPostResume"), Host.calls);

        Host.calls.clear();
        // Popping back recreates Second instead of reusing it, and its onCreate now reports a, the
        // name it was started with.
        assertEquals("a", finishCurrent());
        assertEquals(Arrays.asList("Third.onPause", "Third.onStop", "Third.onDestroy",
                "Second.onCreate(a)", "Second.onStart", "Second.onResume", "Second.onPostResume"), Host.calls);
        finishCurrent();
        assertTrue(activity.getBaseActivityWrapper() instanceof WebViewActivity);
        // Returning to the bottom gives a new WebViewActivity instance, not the one that was shown
        // first.
        assertNotSame(web, activity.getBaseActivityWrapper());

        // This finish removes the WebViewActivity itself; the key-up dispatched afterwards is then
        // expected to produce exactly one message, CinemaFramework.nativeGoBack().
        finishCurrent();
        Host.clearMessages();
        GLAndroidView.nativeDispatchKeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0);
        Host.idle();
        assertEquals(Arrays.asList("CinemaFramework.nativeGoBack()"), Host.messages());
    }

    @Test
    public void otherIntentsGoToAndroid() {
        // MainActivity is not a wrapper class, so the intent is expected to reach Android as a
        // real activity start while the current wrapper stays in place.
        start(MainActivity.class, "real", 0);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.getBaseActivityWrapper() instanceof WebViewActivity);
    }

    @Test
    public void singleTopPopsBackToThatWrapperWithItsState() {
        start(Host.Second.class, "a", 0);
        start(Host.Third.class, "b", 0);
        Host.calls.clear();
        // Stack is WebViewActivity, Second(a), Third(b); SINGLE_TOP pops back to the existing
        // Second entry: calls 0 to 2 are Third's teardown and call 3 recreates Second with a, not
        // c. The name-less finish that follows shows Third's entry is gone.
        assertTrue(start(Host.Second.class, "c", Intent.FLAG_ACTIVITY_SINGLE_TOP) instanceof Host.Second);
        assertEquals("Second.onCreate(a)", Host.calls.get(3));
        assertNull(finishCurrent());
        assertTrue(activity.getBaseActivityWrapper() instanceof WebViewActivity);
    }

    @Test
    public void singleTopWithoutAMatchAndClearTaskEmptyTheStack() {
        start(Host.Second.class, "a", 0);
        Host.calls.clear();
        // With no Third on the stack, SINGLE_TOP is expected to clear it instead: call 3 is a
        // fresh Third.onCreate(null) after Second's teardown, and finishing Third then leaves
        // shouldGoBack true.
        start(Host.Third.class, "b", Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertEquals("Third.onCreate(null)", Host.calls.get(3));
        finishCurrent();
        assertTrue(activity.shouldGoBack());

        start(Host.Second.class, "c", 0);
        // CLEAR_TASK also empties the stack; shouldGoBack answers true once and then false with
        // nothing in between, so reading it consumes it.
        start(Host.Third.class, "d", Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finishCurrent();
        assertTrue(activity.shouldGoBack());
        assertFalse(activity.shouldGoBack());
    }

    @Test
    public void finishingAWrapperThatIsNotCurrentRemovesAllItsEntries() {
        BaseActivityWrapper second = start(Host.Second.class, "a", 0);
        start(Host.Third.class, "b", 0);
        start(Host.Second.class, "c", 0);
        start(Host.Third.class, "d", 0);
        // second is the Second started with name a; finishing it while it is not current removes
        // both Second entries, a and c, so popping from d lands on Third(b) and the next finish on
        // WebViewActivity.
        second.finish();
        assertEquals("b", finishCurrent());
        assertTrue(activity.getBaseActivityWrapper() instanceof Host.Third);
        finishCurrent();
        assertTrue(activity.getBaseActivityWrapper() instanceof WebViewActivity);
    }

    @Test
    public void restartAfterTheLastFinishStartsOverFromTheFirstWrapper() {
        start(Host.Second.class, "a", Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finishCurrent();
        // Pausing, stopping and restarting after the stack was emptied is expected to start over
        // at WebViewActivity with no pending go-back.
        controller.pause().stop().restart();
        assertTrue(activity.getBaseActivityWrapper() instanceof WebViewActivity);
        assertFalse(activity.shouldGoBack());
    }
}
