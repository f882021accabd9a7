package com.lorletix.cinemaframework;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: plays Unity's part once. Android starts MainActivity, then this gives the
 * GL views a texture, opens the first wrapper on the URL in -Durl and draws a frame.
 * Run: mvn -B -q test -Dtest=UnityHostExample -Durl=https://example.org/
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GLAndroidView.nativeInit(new SurfaceTexture(0));
        WebViewActivity wrapper = (WebViewActivity) BaseActivity.Instance.getBaseActivityWrapper();
        wrapper.init();
        wrapper.LoadUrl(System.getProperty("url", "https://example.org/"));
        GLAndroidView.nativeDraw();
        Host.idle();

        for (String message : Host.messages()) {
            System.out.println("Unity received: " + message);
        }
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        System.out.println("Web view loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
