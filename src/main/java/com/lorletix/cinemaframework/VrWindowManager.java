package com.lorletix.cinemaframework;

import android.content.Context;
import android.graphics.Region;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;

// This class uses GLAndroidView to enable Android popups.  However, GlAndroidView involves a copy of the bitmap to the GPU, so if there are a large
// number of popups the hidePopups flag will disable the copy.  Note that if this flag is set popups are not added to the delegate WindowManager.
public class VrWindowManager implements WindowManager {
	private WindowManager mWindowManager;
	
    /**
     * Every added view is parented here, whatever mHidePopups says. This FrameLayout is never
     * attached to a window.
     */
    private FrameLayout mDetatchedViewRoot;
	/**
	 * Maps each caller's view to the VrRootView the delegate holds. Entries exist only when popups
	 * are shown and the view was a ViewGroup.
	 */
	private HashMap<View, View> mViewMap = new HashMap<View, View>();
	private boolean mHidePopups;

	public VrWindowManager(Context context, WindowManager windowManager, boolean hidePopups) {

		mDetatchedViewRoot = new FrameLayout(context);
		mWindowManager = windowManager;
		mHidePopups = hidePopups;
    }

    @Override
    public Display getDefaultDisplay() {
        return mWindowManager.getDefaultDisplay();
    }


    @Override
    public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
        mWindowManager.requestAppKeyboardShortcuts(receiver, deviceId);
    }

    @Override
    public Region getCurrentImeTouchRegion() {
        return mWindowManager.getCurrentImeTouchRegion();
    }

    @Override
    public void removeViewImmediate(View view) {
        mDetatchedViewRoot.removeView(view);
        
        if (!mHidePopups && mViewMap.containsKey(view)) {
	        View rootView = mViewMap.get(view);
	        mWindowManager.removeViewImmediate(rootView);
	        mViewMap.remove(view);
        }
    }

    @Override
    public void addView(View view, android.view.ViewGroup.LayoutParams layoutParams) {
        mDetatchedViewRoot.addView(view);
        
        view.setLayoutParams(layoutParams);

        if (!mHidePopups && view instanceof ViewGroup) {
	        GLAndroidView rootView = new GLAndroidView(view.getContext());
	
	        // Move child views into the GL view
	        ViewGroup vg = (ViewGroup)view;
	        // Always take index 0, because removing a child shifts the rest down. This empties vg
	        // and keeps the child order.
	        while(vg.getChildCount() > 0) {
	        	View child = vg.getChildAt(0);
	        	vg.removeView(child);
	        	rootView.addView(child);
	        }
	        
	        rootView.setInputDelegate(view);
	
	        VrRootView vrRootView = new VrRootView(view.getContext());
	        vrRootView.addView(rootView);
	        
	        // The delegate holds the wrapper, not the caller's view, so later update and remove
	        // calls must go through mViewMap.
	        mWindowManager.addView(vrRootView, layoutParams);
	        mViewMap.put(view, vrRootView);
        }
    }

    @Override
    public void updateViewLayout(View view, android.view.ViewGroup.LayoutParams layoutParams) {
        // The caller's view always gets the new params, even when popups are hidden.
        view.setLayoutParams(layoutParams);
        
        if (!mHidePopups && mViewMap.containsKey(view)) {
	        // We need to update the root view with the new layout
	        View rootView = mViewMap.get(view);
	        mWindowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    @Override
    public void removeView(View view) {
        mDetatchedViewRoot.removeView(view);

        if (!mHidePopups && mViewMap.containsKey(view)) {
	        View rootView = mViewMap.get(view);
	        mWindowManager.removeView(rootView);
	        mViewMap.remove(view);
        }
    }
}
