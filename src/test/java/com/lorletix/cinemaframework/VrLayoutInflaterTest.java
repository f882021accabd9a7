/*
 * Tests the layout inflater and class loader that the host activity installs. It checks that the
 * decor holds a VrRootView, that some platform layouts inflate into the framework's own views, and
 * that buttons become focusable in touch mode. It also checks that view stubs keep the replacing
 * inflater and that some widget classes are swapped when loaded by name.
 */
package com.lorletix.cinemaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VrLayoutInflaterTest {
    private static int androidLayout(String name) {
        // Looks up a platform layout by name; getIdentifier returns 0 when the name does not
        // exist.
        return android.content.res.Resources.getSystem().getIdentifier(name, "layout", "android");
    }

    /**
     * Depth-first search that returns the first ViewStub found, or null.
     */
    private static ViewStub findStub(View view) {
        if (view instanceof ViewStub) {
            return (ViewStub) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewStub stub = findStub(((ViewGroup) view).getChildAt(i));
                if (stub != null) {
                    return stub;
                }
            }
        }
        return null;
    }

    @Test
    public void platformLayoutsAreReplacedAndFocusableViewsTakeFocusInTouchMode() throws Exception {
        MainActivity activity = Host.start();
        assertTrue(((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0) instanceof VrRootView);
        LayoutInflater inflater = activity.getLayoutInflater();
        assertTrue(inflater.inflate(androidLayout("transient_notification"), null) instanceof GLAndroidView);

        View buttons = inflater.inflate(androidLayout("alert_dialog_button_bar_material"), null);
        // The dialog button bar's button1 is expected to be focusable in touch mode.
        assertTrue(buttons.findViewById(android.R.id.button1).isFocusableInTouchMode());

        ViewStub stub = findStub(inflater.inflate(androidLayout("screen_title"), null));
        assertNotNull(stub);
        // The stub keeps VrLayoutInflater, so layouts it inflates later get the same replacements.
        assertTrue(stub.getLayoutInflater() instanceof VrLayoutInflater);

        ClassLoader loader = activity.getClassLoader();
        // EditText, SurfaceView and WebView load as their Vr versions, while TextView and
        // GLSurfaceView load unchanged.
        assertSame(VrEditText.class, loader.loadClass("android.widget.EditText"));
        assertSame(VrSurfaceView.class, loader.loadClass(SurfaceView.class.getName()));
        assertSame(VrWebView.class, loader.loadClass("android.webkit.WebView"));
        assertSame(TextView.class, loader.loadClass("android.widget.TextView"));
        assertSame(GLSurfaceView.class, loader.loadClass(GLSurfaceView.class.getName()));
        // The app's web_sample layout is expected to inflate its web view as VrWebView.
        assertEquals(VrWebView.class, activity.getLayoutInflater().inflate(R.layout.web_sample, null).getClass());
    }
}
