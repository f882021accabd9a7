/*
 * Tests VrWindowManager through popups and dialogs on a shown anchor view. Shown popups are moved
 * into a VrRootView and GL view that follow update and dismiss, while hidden popups never attach.
 * A plain View can go through the whole add, update and remove cycle, and a dialog's window
 * callback is wrapped so its keys reach Unity.
 */
package com.lorletix.cinemaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VrWindowManagerTest {
    private MainActivity activity;
    private View anchor;

    @Before
    public void setUp() {
        activity = Host.start();
        anchor = new View(activity);
        Host.show(activity, anchor);
    }

    private PopupWindow popup(boolean hidePopups, View content) {
        // The popup's context comes from getPopupContext, whose flag chooses whether popups are
        // kept hidden.
        PopupWindow popup = new PopupWindow(BaseActivity.getPopupContext(activity, hidePopups));
        popup.setContentView(content);
        popup.setWidth(100);
        popup.setHeight(100);
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        // The looper is idled so the show finishes before the asserts.
        Host.idle();
        return popup;
    }

    @Test
    public void shownPopupsMoveIntoAGLViewThatFollowsUpdateAndRemove() {
        TextView content = new TextView(activity);
        PopupWindow popup = popup(false, content);
        // The content is expected to end up inside a GL view whose root is an attached VrRootView.
        assertNotNull(Host.glView(content));
        View root = content.getRootView();
        assertTrue(root instanceof VrRootView);
        assertTrue(root.isAttachedToWindow());

        popup.update(0, 0, 60, 40);
        // update's width of 60 is passed on to the root's layout params.
        assertEquals(60, root.getLayoutParams().width);
        popup.dismiss();
        assertFalse(root.isAttachedToWindow());
    }

    @Test
    public void aViewThatIsNoViewGroupUpdatesAndRemovesWhilePopupsShow() {
        View content = new View(activity);
        // The manager wraps the platform window manager directly, with false as its third
        // argument, and is given a View that is not a ViewGroup.
        VrWindowManager manager = new VrWindowManager(activity, (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE), false);
        manager.addView(content, new WindowManager.LayoutParams());
        manager.updateViewLayout(content, new WindowManager.LayoutParams());
        manager.removeView(content);
        manager.addView(content, new WindowManager.LayoutParams());
        manager.removeViewImmediate(content);
        // After removeViewImmediate, the view is left without a parent.
        assertNull(content.getParent());
    }

    @Test
    public void hiddenPopupsStayDetached() {
        TextView content = new TextView(activity);
        PopupWindow popup = popup(true, content);
        // With hidePopups true, the content stays detached through show, update and dismiss.
        assertFalse(content.isAttachedToWindow());
        popup.update(0, 0, 60, 40);
        popup.dismiss();
        assertFalse(content.isAttachedToWindow());
    }

    @Test
    public void aDialogSendsItsInputToTheActivity() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new View(activity));
        dialog.show();
        // The dialog's window callback is expected to be replaced by a
        // GLAndroidView.CallbackWrapper once a frame is drawn.
        Host.draw();
        Window.Callback callback = dialog.getWindow().getCallback();
        assertTrue(callback instanceof GLAndroidView.CallbackWrapper);

        Host.clearMessages();
        callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
        // A key sent through the dialog's callback is expected to reach Unity as a message that
        // names its key code.
        assertTrue(Host.messages().get(0).contains("keyCode=" + KeyEvent.KEYCODE_Z));
    }
}
