/*
 * Tests editing a VrEditText through Unity's keyboard. Enter or a touch opens the keyboard with
 * the field's text. Unity's input callbacks set the text and fire editor actions, and only the
 * field that opened the keyboard can close it. setUp shows a focused field holding "abc" and then
 * clears messages, so each test sees only its own.
 */
package com.lorletix.cinemaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VrEditTextTest {
    private MainActivity activity;
    private VrEditText edit;
    private final List<String> actions = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Host.start();
        edit = new VrEditText(activity);
        edit.setText("abc");
        Host.show(activity, edit);
        edit.requestFocus();
        Host.clearMessages();
    }

    private void recordActions(final boolean handled) {
        edit.setOnEditorActionListener((view, actionId, event) -> {
            // Each entry has the form actionId/keyCode/whether the activity has no keyboard
            // delegate at the moment the listener runs.
            actions.add(actionId + "/" + event.getKeyCode() + "/" + (activity.getKeyboardDelegate() == null));
            return handled;
        });
    }

    private static void enter() {
        // Enter is sent as a down and an up through the native key path, then the looper runs so
        // the dispatch completes.
        GLAndroidView.nativeDispatchKeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0);
        GLAndroidView.nativeDispatchKeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0);
        Host.idle();
    }

    @Test
    public void enterOpensUnitysKeyboardWhoseInputSetsTheTextAndCompletes() {
        recordActions(true);
        enter();
        assertEquals(Arrays.asList("CinemaFramework.nativeOpenKeyboard(abc)"), Host.messages());

        BaseActivity.nativeOnKeyboardInputChange("hello");
        Host.idle();
        assertEquals("hello", edit.getText().toString());
        // The selection moves to the end of the new text: "hello" has length 5.
        assertEquals(5, edit.getSelectionStart());

        BaseActivity.nativeOnKeyboardInputComplete(true);
        Host.idle();
        // Completing with true fires IME_ACTION_NEXT with the Enter key code, while the delegate
        // is null. Because the listener handles it, the keyboard reopens with "hello" and the
        // field is the delegate again.
        assertEquals(Arrays.asList(EditorInfo.IME_ACTION_NEXT + "/" + KeyEvent.KEYCODE_ENTER + "/true"), actions);
        assertEquals("CinemaFramework.nativeOpenKeyboard(hello)", Host.messages().get(1));
        assertSame(edit, activity.getKeyboardDelegate());

        edit.clearFocus();
        assertEquals("CinemaFramework.nativeCloseKeyboard()", Host.messages().get(2));
        activity.configureInput(true, false, true);
        // The three flags are sent as digits: true, false, true becomes "101".
        assertEquals("CinemaFramework.nativeConfigureInput(101)", Host.messages().get(3));
    }

    @Test
    public void backCompletesWithPreviousAndWithoutAListenerTheFieldLetsGo() {
        recordActions(true);
        activity.openKeyboard(edit);
        activity.onKeyboardInputComplete(false);
        Host.idle();
        // Completing with false fires IME_ACTION_PREVIOUS with the Back key code; the listener
        // handles it, so the field keeps focus.
        assertEquals(EditorInfo.IME_ACTION_PREVIOUS + "/" + KeyEvent.KEYCODE_BACK + "/true", actions.get(0));
        assertTrue(edit.isFocused());

        // With no listener, completing clears the field's focus and the keyboard delegate.
        edit.setOnEditorActionListener(null);
        activity.openKeyboard(edit);
        activity.onKeyboardInputComplete(true);
        Host.idle();
        assertFalse(edit.isFocused());
        assertNull(activity.getKeyboardDelegate());
    }

    @Test
    public void touchOpensTheKeyboardAndOnlyItsOwnerCanCloseIt() {
        VrEditText other = new VrEditText(activity);
        LinearLayout column = new LinearLayout(activity);
        column.addView(other);
        // A touch at the centre lands on the shown field and opens the keyboard with "abc"; the
        // other field is empty, so its message is nativeOpenKeyboard().
        GLAndroidView.nativeDispatchMotionEvent(0, 0, MotionEvent.ACTION_DOWN, 0.5f, 0.5f, 0);
        Host.idle();
        activity.openKeyboard(other);
        // This close is ignored because the other field owns the keyboard.
        activity.closeKeyboard(edit);
        assertSame(other, activity.getKeyboardDelegate());
        assertEquals(Arrays.asList("CinemaFramework.nativeOpenKeyboard(abc)", "CinemaFramework.nativeOpenKeyboard()"),
                Host.messages());

        activity.openKeyboard(edit);
        // Replacing the content detaches the owning field, which is expected to close the keyboard
        // and clear the delegate.
        activity.getBaseActivityWrapper().setContentView(column);
        assertNull(activity.getKeyboardDelegate());
        assertEquals("CinemaFramework.nativeCloseKeyboard()", Host.messages().get(3));
    }
}
