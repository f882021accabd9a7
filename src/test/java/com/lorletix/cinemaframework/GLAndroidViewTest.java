/*
 * Tests how GL views draw into Unity's texture and route native input. It covers drawing only once
 * a texture exists, merging queued draw requests, the order in which several windows are drawn,
 * hit-testing native touches, hover focus, and dpad movement. Key fallback to the wrapper is
 * checked too. The helpers call the static native entry points and then idle the main looper, so
 * posted work finishes before the asserts run.
 */
package com.lorletix.cinemaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLAndroidViewTest {
    /**
     * The two lists record, by name, which test views ran onDraw and which were clicked, in order.
     */
    private final List<String> drawn = new ArrayList<String>();
    private final List<String> clicked = new ArrayList<String>();

    /** A view that notes when it is drawn and clicked. */
    private View view(Context context, final String name) {
        View view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawn.add(name);
            }
        };
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.add(name);
            }
        });
        return view;
    }

    /**
     * x and y are fractions of the view's size: in the touch test, y 0.25 lands in the top half
     * and 0.75 in the bottom half.
     */
    private static void touch(int action, float x, float y) {
        GLAndroidView.nativeDispatchMotionEvent(0, 0, action, x, y, 0);
        Host.idle();
    }

    private static void key(int action, int code) {
        GLAndroidView.nativeDispatchKeyEvent(0, 0, action, code, 0, 0);
        Host.idle();
    }

    @Test
    public void drawShowsTheViewsAndHidingThemAllHidesIt() {
        Host.reset();
        // A draw is requested before any view exists; after show, the content is still drawn
        // exactly once, and Unity receives resume() and then nativeShowView().
        GLAndroidView.nativeDraw();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = view(activity, "content");
        Host.show(activity, content);
        assertEquals(Arrays.asList("content"), drawn);
        assertEquals(Arrays.asList("resume()", "CinemaFramework.nativeShowView()"), Host.messages());

        Host.clearMessages();
        GLAndroidView gl = Host.glView(content);
        // Hiding the only view is expected to send nativeHideView, after which nativeDraw no
        // longer draws; drawn stays at one entry. Each cursor toggle sends its own message.
        gl.setViewHidden(true);
        GLAndroidView.nativeDraw();
        Host.idle();
        gl.setCursorHidden(true);
        gl.setCursorHidden(false);
        assertEquals(Arrays.asList("CinemaFramework.nativeHideView()", "CinemaFramework.nativeHideCursor()",
                "CinemaFramework.nativeShowCursor()"), Host.messages());
        assertEquals(1, drawn.size());
    }

    @Test
    public void withoutATextureNothingIsDrawnAndDrawsAreCoalesced() {
        MainActivity activity = Host.start();
        activity.getBaseActivityWrapper().setContentView(view(activity, "content"));
        // No texture has been given through nativeInit yet, so this draw request produces nothing.
        GLAndroidView.nativeDraw();
        Host.idle();
        assertTrue(drawn.isEmpty());

        // The nativeDraw is followed by Host.draw, which supplies a texture and together they
        // yield one draw. After nativeDestroy drops the texture, the next request draws nothing,
        // so the total is one.
        GLAndroidView.nativeDraw();
        Host.draw();
        GLAndroidView.nativeDestroy();
        GLAndroidView.nativeDraw();
        Host.idle();
        assertEquals(1, drawn.size());
    }

    @Test
    public void laterViewsAreDrawnAfterTheFirst() {
        MainActivity activity = Host.start();
        activity.getBaseActivityWrapper().setContentView(view(activity, "content"));
        // The platform's transient_notification layout inflates as a GLAndroidView. Added inside a
        // VrRootView as a second window, it is expected to be drawn after the content.
        GLAndroidView toast = (GLAndroidView) activity.getLayoutInflater().inflate(
                activity.getResources().getIdentifier("transient_notification", "layout", "android"), null);
        toast.addView(view(activity, "toast"));
        VrRootView root = new VrRootView(activity);
        root.addView(toast);
        activity.getWindowManager().addView(root, new WindowManager.LayoutParams());
        Host.draw();
        assertEquals(Arrays.asList("content", "toast"), drawn);
    }

    @Test
    public void nativeTouchReachesTheViewThereOrElseTheActivity() {
        MainActivity activity = Host.start();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // Both rows have height 0 and weight 1, so each takes half the column. Only the top row
        // handles clicks; the bottom is a plain View that does not.
        column.addView(view(activity, "top"), new LinearLayout.LayoutParams(-1, 0, 1));
        View bottom = new View(activity);
        column.addView(bottom, new LinearLayout.LayoutParams(-1, 0, 1));
        Host.show(activity, column);
        Host.clearMessages();

        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.25f);
        touch(MotionEvent.ACTION_UP, 0.5f, 0.25f);
        assertEquals(Arrays.asList("top"), clicked);
        // A click consumed by a view sends nothing to Unity.
        assertTrue(Host.messages().isEmpty());

        // The bottom view does not consume the touch, so it is expected to be injected into Unity,
        // where it appears as one injectEvent message.
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.75f);
        assertEquals(1, Host.messages().size());
        assertTrue(Host.messages().get(0).startsWith("injectEvent(MotionEvent { action=ACTION_DOWN"));
    }

    @Test
    public void hoverAndDpadMoveFocus() {
        MainActivity activity = Host.start();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        View top = new View(activity);
        View bottom = new View(activity);
        for (View v : new View[] { top, bottom }) {
            // Views must be focusable in touch mode for hovering to focus them.
            v.setFocusableInTouchMode(true);
            column.addView(v, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        Host.show(activity, column);

        // Hovering over the lower half focuses the bottom view, and a native dpad-up then moves
        // focus to the top one.
        touch(MotionEvent.ACTION_HOVER_MOVE, 0.5f, 0.75f);
        assertTrue(bottom.isFocused());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(top.isFocused());
    }

    @Test
    public void unhandledNativeKeysReachTheCurrentWrapper() {
        Host.reset();
        Host.calls.clear();
        Host.SecondFirst activity = Robolectric.buildActivity(Host.SecondFirst.class).setup().get();
        // Host.draw supplies the texture first. The unhandled native key then becomes the fifth
        // call, after the four lifecycle entries.
        Host.draw();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertEquals("Second.onKeyDown(" + KeyEvent.KEYCODE_A + ")", Host.calls.get(4));
    }
}
