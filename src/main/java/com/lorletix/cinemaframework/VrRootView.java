/*
 * Finds its first GLAndroidView child and caches it. Once the view is both attached and has that
 * child, it moves the child into a transient slot through reflection, which happens at most once.
 * Afterwards the GLAndroidView is measured with the root's specs but never drawn, and findViewById
 * searches it after the regular children. Touch and key events are reported unhandled and are not
 * dispatched to any child.
 */
package com.lorletix.cinemaframework;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.AttrRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/**
 * Root view that keeps its GLAndroidView child as an undrawn transient view
 * and resolves findViewById traversals through it.
 */
public class VrRootView extends FrameLayout {

    public VrRootView(@NonNull Context context) {
        super(context);
    }

    public VrRootView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VrRootView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VrRootView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The cache matters: once the child becomes transient, getChildAt no longer returns it, so
     * this field is the only way to reach it.
     */
    private GLAndroidView _GLAndroidView;
    public GLAndroidView getGLAndroidView() {
        if(_GLAndroidView == null) {
            for(int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if(child instanceof GLAndroidView) {
                    _GLAndroidView = (GLAndroidView)child;
                    break;
                }
            }
        }
        return _GLAndroidView;
    }

    private boolean _IsAttached;
    private boolean _GLAndroidViewTransient;
    @Override
    protected void onAttachedToWindow() {
        Log.d("VrRootView", "onAttachedToWindow");
        super.onAttachedToWindow();
        _IsAttached = true;
        // The move is attempted both on attach and in addView(View), because the window attach and
        // the child's arrival can happen in either order.
        makeGlAndroidViewTransient();
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _IsAttached = false;
    }

    private void makeGlAndroidViewTransient() {

        if(!_GLAndroidViewTransient && _IsAttached && getGLAndroidView() != null) {
            try {
                // The child is removed first because a view cannot have two parents. On failure
                // the flag stays false, so the next attach or addView retries.
                Method addTransientView = ViewGroup.class.getDeclaredMethod("addTransientView", View.class, int.class);
                addTransientView.setAccessible(true);
                removeView(_GLAndroidView);
                addTransientView.invoke(this, _GLAndroidView, 0);
                _GLAndroidView.setTransient(true);
                _GLAndroidViewTransient = true;
            } catch (Exception e) {
                Log.e("VrRootView", "Failed to add transient view", e);
            }
        }
    }

    @Override
    protected View findViewTraversal(@IdRes int id) {
        if(id == getId()) {
            return this;
        }

        // Checks this view's own id, then the GLAndroidView's id, then the regular children's
        // subtrees, and finally the GLAndroidView's subtree.
        if(getGLAndroidView().getId() == id) {
            return getGLAndroidView();
        }

        View v = null;

        int c = getChildCount();
        for(int i = 0; i < c; ++i) {
            View child = getChildAt(i);
            v = child.findViewById(id);
            if(v != null) {
                break;
            }
        }
        if(v == null) {
            v = getGLAndroidView().findViewById(id);
        }

        return v;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        makeGlAndroidViewTransient();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Returning true without drawing keeps the GLAndroidView off the canvas while the other
        // children draw normally.
        return child == _GLAndroidView ? true : super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        GLAndroidView gav = getGLAndroidView();
        if(gav != null) {
            // The GLAndroidView is measured with the same specs as the root.
            gav.prepMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false without calling super means no child receives touch or key events
        // through normal dispatch.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

}
