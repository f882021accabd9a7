/*
 * Wraps another LayoutInflater. Factories and filters set here are mirrored onto the wrapped
 * inflater. Inflation by resource id substitutes certain framework layouts, and each resulting
 * tree is post-processed: focusable views become focusable in touch mode, ViewStubs get a clone of
 * this wrapper, and ripple backgrounds are forced to software rendering. Inflation from a parser
 * delegates without any post-processing.
 */
package com.lorletix.cinemaframework;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

public class VrLayoutInflater extends LayoutInflater {

    private LayoutInflater mInflater;

    public VrLayoutInflater(Context context, LayoutInflater fromInflater) {
        super(context);
        mInflater = fromInflater;
    }

    @Override
    public void setFactory(Factory factory) {
        super.setFactory(factory);
        clearFactorySetFlag();
        mInflater.setFactory(factory);
    }

    @Override
    public void setFactory2(Factory2 factory) {
        super.setFactory2(factory);
        clearFactorySetFlag();
        mInflater.setFactory2(factory);
    }

    private void clearFactorySetFlag() {
        try {
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            field.setAccessible(true);
            field.set(mInflater, false);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void setFilter(Filter filter) {
        super.setFilter(filter);
        mInflater.setFilter(filter);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        // Clones keep the wrapping, so inflation in the new context still goes through the
        // substitutions and post-processing.
        return new VrLayoutInflater(newContext, mInflater.cloneInContext(newContext));
    }

    @Override
    public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
        View ret = customInflate(resource, root, attachToRoot);
        makeFocusableInTouchMode(ret);
        return ret;
    }

    /**
     * Walks the tree depth-first. Each ViewStub gets a clone of this wrapper so that its later
     * inflation is post-processed too. ViewGroups stop touchscreens from blocking focus for their
     * children.
     */
    private void makeFocusableInTouchMode(View v) {
        if(v != null) {

            if(v instanceof ViewStub) {
                ((ViewStub)v).setLayoutInflater(this.cloneInContext(getContext()));
            }

            if(v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                vg.setTouchscreenBlocksFocus(false);
                for (int i = 0; i < vg.getChildCount(); ++i) {
                    makeFocusableInTouchMode(vg.getChildAt(i));
                }
            }

            if(v.isFocusable()) {
                v.setFocusableInTouchMode(true);
            }

            Drawable bg = v.getBackground();
            if(bg instanceof RippleDrawable) {
                rippleDrawableSetForceSoftware((RippleDrawable)bg);
            }
        }
    }

    /**
     * The reflected method is looked up once and cached; if the lookup fails it stays null, so the
     * lookup is retried on the next ripple.
     */
    Method forceSoftware;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void rippleDrawableSetForceSoftware(RippleDrawable rd) {
        if(forceSoftware == null) {
            try {
                forceSoftware = RippleDrawable.class.getMethod("setForceSoftware", boolean.class);
            }
            catch(Exception e) {
                Log.e("VrLayoutInflater", "Failed to find setForceSoftware method", e);
                return;
            }
        }
        try {
            forceSoftware.invoke(rd, true);
        }
        catch(Exception e) {
            Log.e("VrLayoutInflater", "Failed to invoke setForceSoftware", e);
        }
    }

    /**
     * Works from the resource's package and entry names, so an id that doesn't resolve throws
     * before any inflation. Among the "android" layouts, the screen_simple variants become
     * R.layout.gl_screen_simple. transient_notification ignores the caller's root and is attached
     * to a new GLAndroidView, which is what gets returned. Every other layout inflates unchanged.
     */
    private View customInflate(int resource, ViewGroup root, boolean attachToRoot) {

        String packageName = getContext().getResources().getResourcePackageName(resource);
        String entryName = getContext().getResources().getResourceEntryName(resource);
        Log.d("VrLayoutInflater", packageName + " " + entryName);

        switch (packageName) {
            case "android":
                switch (entryName) {
                    case "screen_simple":
                    case "screen_simple_overlay_action_mode":
                        return mInflater.inflate(R.layout.gl_screen_simple, root, attachToRoot);
                    case "transient_notification":
                        return mInflater.inflate(resource, new GLAndroidView(getContext()), true);
                }
                break;
        }
        return mInflater.inflate(resource, root,  attachToRoot);
    }

    @Override
    public View inflate(XmlPullParser parser, @Nullable ViewGroup root, boolean attachToRoot) {
        return mInflater.inflate(parser, root, attachToRoot);
    }
}
