/*
 * Drives a WebView from Unity: each public method posts its work to the UI thread of Unity's
 * current activity, since a WebView must be used on that thread. init must come first, because it
 * inflates the layout and assigns the webView the other methods use. The scheme methods cast that
 * view to VrWebView, so the layout's view must be of that type. Posted tasks run in order, so a
 * LoadUrl sent just after init runs after the view is found.
 */
package com.lorletix.cinemaframework;

import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends BaseActivityWrapper
{
	private WebView webView;

	public void init() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				setContentView(R.layout.web_sample);
				// webView is assigned only here, inside the posted task, so it stays null until
				// that task has run.
				webView = (WebView) findViewById(R.id.webView);
				// This static setting applies to every WebView in the process, so it is on only in
				// debuggable builds.
				WebView.setWebContentsDebuggingEnabled((UnityPlayer.currentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
				webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36"); //Fake Useragent
			}
		});

	}

	public void LoadUrl(final String url) {
		Log.i("CinemaFramework", "Loading url: " + url);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36"); //Fake Useragent
				webView.loadUrl(url);
			}
		});
	}

	public void AddScheme(final String scheme) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				((VrWebView) webView).getSchemes().add(scheme);
			}
		});
	}

	public void RemoveScheme(final String scheme) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				((VrWebView) webView).getSchemes().remove(scheme);
			}
		});
	}

	public void RemoveAllSchemes() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				((VrWebView) webView).getSchemes().clear();
			}
		});
	}

	public void GoBack () {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The null check lets GoBack be called before init with no effect; with no history
				// it also does nothing.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt) {
		Log.d(BaseActivity.TAG, "Key up: " + evt.toString());

		// Only logs the key; handling still goes to the base class.
		return super.onKeyUp(keyCode, evt);
	}
}
