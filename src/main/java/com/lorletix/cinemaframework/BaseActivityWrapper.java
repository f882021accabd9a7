/*
 * Stands in for an Activity as a ContextWrapper whose base is the BaseActivity instance current at
 * construction. Its lifecycle hooks are empty protected methods for subclasses to override, and
 * ProtectedMethodWrapper makes them callable from outside the class. Input hooks report events as
 * unhandled. Back press, activity results and the options-menu callbacks default to BaseActivity's
 * underscore-prefixed methods. Window, intent, fragment, layout and result calls are forwarded
 * directly to that activity.
 */
package com.lorletix.cinemaframework;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseActivityWrapper extends ContextWrapper {

    /**
     * The base context is whatever BaseActivity.Instance holds at this moment, so that static must
     * be set before any wrapper is constructed; the base is never replaced afterwards.
     */
    public BaseActivityWrapper() {
        super(BaseActivity.Instance);
    }

    /**
     * The cast holds because the constructor only ever supplies BaseActivity.Instance as the base
     * context.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity)getBaseContext();
    }

    /**
     * One forwarder per wrapper, created with the instance; being an inner class, it is bound to
     * this wrapper.
     */
    private ProtectedMethodWrapper _protected = new ProtectedMethodWrapper();

    public ProtectedMethodWrapper getProtected() {

        return _protected;
    }

    /**
     * The lifecycle hooks default to no-ops; code outside the subclass hierarchy reaches them
     * through getProtected().
     */
    protected void onCreate(Bundle savedInstanceState) {}
    protected void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {}
    protected void onNewIntent(Intent intent) {}
    protected void onStart() {}
    protected void onStop() {}
    protected void onPause() {}
    protected void onResume() {}
    protected void onPostResume() {}
    protected void onDestroy() {}
    protected void onSaveInstanceState(Bundle outState) {}
    protected void onTitleChanged(CharSequence title, int color) {}
    protected void onUserLeaveHint() {}
    protected void onResumeFragments() {}
    /**
     * Unlike the other hooks, the default hands the result back to the activity, so an override
     * that skips super stops that forwarding.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getBaseActivity()._onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning false from these input hooks reports the event as not consumed.
     */
    public boolean onSearchRequested() {
        return false;
    }

    public void onVisibleBehindCanceled() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Back press is routed to the activity's _onBackPressed, so an override that skips super
     * suppresses it.
     */
    public void onBackPressed() {
        getBaseActivity()._onBackPressed();
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public Window getWindow() { return getBaseActivity().getWindow(); }

    public void supportInvalidateOptionsMenu() {
        getBaseActivity().supportInvalidateOptionsMenu();
    }

    /**
     * The activity is not finished directly: this wrapper and the flag true go to
     * BaseActivity.finish, which decides what closing the wrapper means.
     */
    public void finish() { getBaseActivity().finish(this, true); }

    public void startActivityForResult(Intent intent, int requestCode) {
        getBaseActivity().startActivityForResult(intent, requestCode);
    }

    public FragmentManager getSupportFragmentManager() {
        return getBaseActivity().getSupportFragmentManager();
    }

    public Intent getIntent() {
        return getBaseActivity().getIntent();
    }

    /**
     * The request never reaches the activity, and false reports that the feature was not granted.
     */
    public boolean requestWindowFeature(int featureId) {
        return false;
    }

    public void setRequestedOrientation(int requestedOrientation) {
        getBaseActivity().setRequestedOrientation(requestedOrientation);
    }

    public void setContentView(int layoutResId) { getBaseActivity().setContentView(layoutResId); }
    public void setContentView(View view) { getBaseActivity().setContentView(view); }

    public void invalidateOptionsMenu() { getBaseActivity().invalidateOptionsMenu(); }

    public WindowManager getWindowManager() {
        return getBaseActivity().getWindowManager();
    }

    public void setTitle(CharSequence title) { getBaseActivity().setTitle(title); }

    public ActionBar getActionBar() {
        return getBaseActivity().getActionBar();
    }

    public MenuInflater getMenuInflater() {
        return getBaseActivity().getMenuInflater();
    }

    public ComponentName getComponentName() { return getBaseActivity().getComponentName(); }

    public View findViewById(int id) {
        return getBaseActivity().findViewById(id);
    }

    public boolean requestVisibleBehind(boolean requestVisible) {
        return getBaseActivity().requestVisibleBehind(requestVisible);
    }

    public boolean isTaskRoot() { return getBaseActivity().isTaskRoot(); }

    public void setIntent(Intent newIntent) { getBaseActivity().setIntent(newIntent); }

    public View getCurrentFocus() { return getBaseActivity().getCurrentFocus(); }

    public void overridePendingTransition(int enterAnim, int exitAnim) {
        getBaseActivity().overridePendingTransition(enterAnim, exitAnim);
    }

    public void setResult(int resultCode) { getBaseActivity().setResult(resultCode); }

    public boolean isFinishing() { return getBaseActivity().isFinishing(); }

    public LayoutInflater getLayoutInflater() {
        return getBaseActivity().getLayoutInflater();
    }

    /**
     * All three menu callbacks default to the activity's underscore variants, so a subclass can
     * override one and still fall back via super.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return getBaseActivity()._onCreateOptionsMenu(menu);
    }
    public boolean onPrepareOptionsMenu(Menu menu) {
        return getBaseActivity()._onPrepareOptionsMenu(menu);
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        return getBaseActivity()._onOptionsItemSelected(item);
    }

    public Context getPopupWindowContext(boolean hidePopups) {
        return getBaseActivity().getPopupWindowContext(hidePopups);
    }

    /**
     * Public forwarders to the enclosing wrapper's protected hooks; each call dispatches
     * virtually, so subclass overrides run.
     */
    public class ProtectedMethodWrapper {
        public void onCreate(Bundle savedInstanceState) {
            BaseActivityWrapper.this.onCreate(savedInstanceState);
        }
        public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
            BaseActivityWrapper.this.onCreate(savedInstanceState, persistentState);
        }
        public void onNewIntent(Intent intent) {
            BaseActivityWrapper.this.onNewIntent(intent);
        }
        public void onStart() {
            BaseActivityWrapper.this.onStart();
        }
        public void onStop() {
            BaseActivityWrapper.this.onStop();
        }
        public void onPause() {
            BaseActivityWrapper.this.onPause();
        }
        public void onResume() {
            BaseActivityWrapper.this.onResume();
        }
        public void onPostResume() {
            BaseActivityWrapper.this.onPostResume();
        }
        public void onDestroy() {
            BaseActivityWrapper.this.onDestroy();
        }
        public void onSaveInstanceState(Bundle outState) {
            BaseActivityWrapper.this.onSaveInstanceState(outState);
        }
        public void onTitleChanged(CharSequence title, int color) {
            BaseActivityWrapper.this.onTitleChanged(title,color);
        }
        public void onUserLeaveHint() {
            BaseActivityWrapper.this.onUserLeaveHint();
        }
        public void onResumeFragments() {
            BaseActivityWrapper.this.onResumeFragments();
        }
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            BaseActivityWrapper.this.onActivityResult(requestCode, resultCode, data);
        }
    }

}
