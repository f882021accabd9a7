/*
 * A WebView that checks each navigation against a mutable set of URL schemes and sends matching
 * URLs to Unity instead of loading them.
 */
package com.lorletix.cinemaframework;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

/**
 * Web view that hands URLs whose scheme is in getSchemes() to Unity instead of loading them.
 */
public class VrWebView extends WebView {
    /**
     * Starts empty, so no URL is redirected until callers add schemes through getSchemes; matching
     * is an exact, case-sensitive string lookup.
     */
    private final Set<String> mSchemes = new HashSet<String>();

    public VrWebView(Context context) {
        this(context, null);
    }

    public VrWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mSchemes.contains(Uri.parse(url).getScheme())) {
                    UnityPlayer.UnitySendMessage("CinemaFramework", "nativeOpenUrl", url);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the live set, so any change to it affects the very next navigation.
     */
    public Set<String> getSchemes() {
        return mSchemes;
    }
}
