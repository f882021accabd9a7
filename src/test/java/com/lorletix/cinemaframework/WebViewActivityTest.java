/*
 * Checks, under Robolectric, that initialising the WebViewActivity wrapper of a started
 * MainActivity puts a VrWebView with a Chrome user agent in the layout, that LoadUrl and GoBack
 * reach that view, and that its WebViewClient intercepts only URLs whose scheme was added and
 * reports them to Unity as a CinemaFramework.nativeOpenUrl message.
 */
package com.lorletix.cinemaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void initShowsTheWebViewThatLoadsGoesBackAndHandsSchemesToUnity() {
        MainActivity activity = Host.start();
        WebViewActivity wrapper = (WebViewActivity) activity.getBaseActivityWrapper();
        wrapper.init();
        VrWebView webView = (VrWebView) activity.findViewById(R.id.webView);
        assertTrue(webView.getSettings().getUserAgentString().contains("Chrome/41.0.2228.0"));

        wrapper.LoadUrl("https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(webView).getLastLoadedUrl());
        // GoBack runs once while the shadow reports no history and once after setCanGoBack(true);
        // a single recorded invocation shows the first call was skipped.
        wrapper.GoBack();
        shadowOf(webView).setCanGoBack(true);
        wrapper.GoBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        wrapper.AddScheme("cinema");
        wrapper.AddScheme("vr");
        // Messages are cleared after AddScheme so only what shouldOverrideUrlLoading sends is
        // compared; the https URL, whose scheme was never added, is let through and sends nothing.
        Host.clearMessages();
        assertTrue(client.shouldOverrideUrlLoading(webView, "cinema://play/1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/c"));
        assertEquals(Arrays.asList("CinemaFramework.nativeOpenUrl(cinema://play/1)"), Host.messages());
        wrapper.RemoveScheme("cinema");
        assertFalse(client.shouldOverrideUrlLoading(webView, "cinema://play/1"));
        // After RemoveAllSchemes even vr, which was never removed on its own, is no longer
        // intercepted.
        wrapper.RemoveAllSchemes();
        assertFalse(client.shouldOverrideUrlLoading(webView, "vr://x"));
    }
}
