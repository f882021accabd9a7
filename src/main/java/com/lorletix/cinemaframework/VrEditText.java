/*
 * Replaces the system soft keyboard for an AppCompatEditText with BaseActivity's own keyboard,
 * using this view as the KeyboardDelegate. Selection menus, drag, long press and touch handling
 * are disabled. Touching the focused field or releasing Enter opens that keyboard. onInputChange
 * writes typed text back into the field. onInputComplete notifies the stored editor-action
 * listener and then moves or clears focus. mAttached prevents the keyboard from opening for a
 * detached view, and the keyboard is closed on focus loss or detach.
 */
package com.lorletix.cinemaframework;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class VrEditText extends AppCompatEditText implements BaseActivity.KeyboardDelegate {

    public VrEditText(Context context) {
        // Each constructor swaps the context for BaseActivity.getPopupContext(context, true)
        // before the superclass sees it.
        super(BaseActivity.getPopupContext(context, true), null);
        init();
    }

    public VrEditText(Context context, AttributeSet attrs) {
        super(BaseActivity.getPopupContext(context, true), attrs);
        init();
    }

    public VrEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(BaseActivity.getPopupContext(context, true), attrs, defStyleAttr);
        init();
    }

    private void init() {

        // Keeps the system IME from appearing on focus; the callback returning false from
        // onCreateActionMode cancels any selection toolbar.
        setShowSoftInputOnFocus(false);
        setTextIsSelectable(false);
        setLongClickable(false);
        setSelectAllOnFocus(false);
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
    }

    /**
     * The listener is stored instead of being given to super, so TextView never invokes it; only
     * onInputComplete calls it.
     */
    private OnEditorActionListener mListener;
    @Override
    public void setOnEditorActionListener(OnEditorActionListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        return false;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus while attached puts the caret at the end; losing focus, or gaining it
        // while detached, closes the keyboard for this view.
        if(focused && mAttached) {
            this.setSelection(this.getText().length());
        }
        else {
            BaseActivity.Instance.closeKeyboard(this);
        }
    }

    /**
     * Set before super's attach and cleared before super's detach, with the keyboard closed first,
     * so focus callbacks during either step see the new state.
     */
    private boolean mAttached;
    @Override
    protected void onAttachedToWindow() {
        mAttached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        BaseActivity.Instance.closeKeyboard(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onInputChange(String text) {
        // The caret is moved to the end after each replacement; text must be non-null here.
        this.setText(text, BufferType.EDITABLE);
        this.setSelection(text.length());
    }

    @Override
    public String getInitialText() {
        return ""+getText();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter is consumed on key down so that its only handling happens in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true; //absorb;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret;

        if( keyCode == KeyEvent.KEYCODE_ENTER) {

            // Enter toggles the keyboard: if this view is already the delegate, input completes as
            // direct input; otherwise the keyboard is opened for it.
            if(BaseActivity.Instance.getKeyboardDelegate() == this) {
                onInputComplete(true);
            }
            else {
                BaseActivity.Instance.openKeyboard(this);
            }
            ret = true;
        }
        else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isFocused() && mAttached) {
            BaseActivity.Instance.openKeyboard(this);
        }
        // Touches never reach super, so they cannot place the caret or select text; they open the
        // keyboard only when the view already has focus.
        return true; //we're always absorbing touch events
    }

    @Override
    public void onInputComplete(boolean wasDirectInput) {

        // Direct input maps to IME_ACTION_NEXT with a synthetic ENTER key-up and a FOCUS_DOWN
        // search; otherwise it maps to IME_ACTION_PREVIOUS with BACK and FOCUS_UP. If the listener
        // declines, focus moves to the next view found; if there is none, focus is cleared.
        boolean eventHandled = false;
        if(mListener != null) {
            eventHandled = mListener.onEditorAction(this, wasDirectInput ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_PREVIOUS, new KeyEvent(System.currentTimeMillis(), System.currentTimeMillis(), KeyEvent.ACTION_UP, wasDirectInput ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_BACK, 0, 0 ));
        }
        if(!eventHandled) {
            View v = FocusFinder.getInstance().findNextFocus((ViewGroup)getRootView(), this, wasDirectInput ? View.FOCUS_DOWN : View.FOCUS_UP);
            if(v != null) {
                eventHandled = true;
                v.requestFocus();
            }
        }
        if (!eventHandled) {
            clearFocus();
        }
        // Reached with focus still here only if the listener handled the event without moving
        // focus; direct input then reopens the keyboard, and otherwise a back press is forwarded
        // to the activity.
        if(hasFocus() && mAttached) {
            if (wasDirectInput) {
                BaseActivity.Instance.openKeyboard(this);
            } else {
                BaseActivity.Instance.onBackPressed();
                BaseActivity.Instance.shouldGoBack();
            }
        }
    }
}
