/*
 * Renders a group of Android views into one SurfaceTexture supplied by native code, and feeds
 * input from native code back into those views. Each attached instance registers in a static list
 * of weak references. nativeInit stores the texture, and nativeDraw posts at most one pending draw
 * to the newest view. drawViews then locks a single canvas from the shared Surface and has each
 * live view paint itself through drawInternal, scaled from screen size to texture size. Native
 * motion and key events are posted the same way and offered to views from newest to oldest until
 * one handles them, while events arriving through normal Android dispatch are redirected to the
 * activity. Visibility, cursor and back changes are reported to Unity through UnitySendMessage.
 */
package com.lorletix.cinemaframework;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GLAndroidView extends FrameLayout {
	/**
	 * After a hover-driven focus change moves the focused view on screen, further hover focus
	 * changes are suppressed for this many milliseconds.
	 */
	private static final long HOVER_FOCUS_COOLDOWN_MS = 500;
	private static final String TAG = GLAndroidView.class.getSimpleName();
	/**
	 * Set by nativeInit and cleared by nativeDestroy, always under _SurfaceMutex; drawViews
	 * returns without drawing while it is null.
	 */
	private static SurfaceTexture _SurfaceTexture;
	/**
	 * Built lazily from _SurfaceTexture inside drawViews. It is reset to null on init and destroy
	 * so that the next draw builds one for the current texture.
	 */
	private static Surface _Surface;
	/**
	 * Hardware mode the current _Surface was created for; a mismatch with the mode wanted this
	 * frame makes drawViews release and rebuild the Surface.
	 */
	private static boolean _SurfaceUsedHardware = false;
    /**
     * Every attached instance, oldest first, guarded by _ViewMutex. The newest live entry is the
     * view that native draw and input requests are posted to, and entries whose view was collected
     * are pruned on detach.
     */
    private static ArrayList<WeakReference<GLAndroidView> > _CurrentViews = new ArrayList<WeakReference<GLAndroidView> >();
    /**
     * Snapshot copied under _ViewMutex so that drawing and event dispatch can walk the views
     * without holding the lock; it is refilled by each user before use.
     */
    private static ArrayList<WeakReference<GLAndroidView> > _TempCurrentViews = new ArrayList<WeakReference<GLAndroidView> >();
	private static final Object _SurfaceMutex = new Object();
	private static final Object _ViewMutex = new Object();
	/**
	 * True from the moment a draw runnable is posted until it finishes; nativeDraw calls in that
	 * window are dropped, so at most one draw is queued.
	 */
	private static volatile boolean _DrawPending;
	/**
	 * Scratch array for getLocationOnScreen results, shared by all instances, so its contents are
	 * only valid until the next call that fills it.
	 */
	private static int[] _TempBuffer = new int[ 2 ];
	private static Rect _TempRect = new Rect();
	/**
	 * Wall-clock time in milliseconds before which hover moves do not change focus.
	 */
	private static long _HoverFocusCooldown = 0;
	/**
	 * Last visibility reported to Unity. It starts true so the first visible frame sends
	 * nativeShowView, and only transitions send a message.
	 */
	private static boolean _AllViewsHidden = true;
	/**
	 * Optional view offered touch and key events before this view's own children; in transient
	 * mode it is also measured and laid out with this view every frame.
	 */
	private View _inputDelegate;
	/**
	 * Measure specs saved by prepMeasure and reapplied in drawInternal when the view is transient.
	 */
	private int _widthMeasureSpec;
	private int _heightMeasureSpec;
	/**
	 * Non-null only while drawInternal paints. draw, dispatchDraw and drawChild skip any other
	 * canvas, so the normal on-screen drawing pass paints nothing.
	 */
	private Canvas _drawingCanvas = null;
	// State of the last touch down, used to cancel it when the view is detached
    private long _touchDownTime;
    private float _touchDownPositionX;
    private float _touchDownPositionY;
    private int _touchDownSource;
    private boolean _didSendTouchDown = false;
	/**
	 * When set, drawInternal re-measures and re-lays out the view from the saved specs on every
	 * frame.
	 */
	private boolean _transient = false;
	/**
	 * Read by drawViews; drawing stops and Unity is told to hide only when every live view is
	 * hidden.
	 */
	private boolean _viewHidden = false;
	/**
	 * Window dim amount taken over by preDraw. It becomes a translucent black fill before every
	 * view except the first, and it makes generic motion events count as handled.
	 */
	private float dimAmount = 0;

	public void setInputDelegate( View view ) {
		_inputDelegate = view;
	}

	/**
	 * Takes effect on the next drawViews pass.
	 */
	public void setViewHidden( boolean hidden ) {
		_viewHidden = hidden;
	}

	/**
	 * Only forwards the request to Unity; no Android cursor state changes here.
	 */
	public void setCursorHidden( boolean hidden ) {
		if ( hidden ) {
			nativeHideCursor();
		} else {
			nativeShowCursor();
		}
	}

	private static final boolean ALLOW_HARDWARE_ACCELERATION = true;

	/**
	 * Subclasses may return false; drawViews ANDs this over every live view, so one false forces a
	 * software canvas for all of them.
	 */
	protected boolean shouldUseHardware() {
		return ALLOW_HARDWARE_ACCELERATION;
	}

    /**
     * Cached by getHostWindow as a weak reference; mWindowChecked makes the reflective lookup run
     * once, even when it fails.
     */
    private WeakReference<Window> mWindow = null;
    private boolean mWindowChecked = false;

    /**
     * Set only when the host window is not the activity's window; key and touch fallbacks then use
     * that window's original callback.
     */
    private CallbackWrapper _callbackWrapper = null;

    /**
     * Installed on a secondary window. The key, shortcut, touch, trackball and generic motion
     * dispatches go to the activity's window callback so input takes the activity path, and every
     * other callback goes to the window's original callback.
     */
    public class CallbackWrapper implements Window.Callback {
        private Window.Callback _inputCallback;
        private Window.Callback _mainCallback;

        public CallbackWrapper( Window.Callback inputCallback, Window.Callback mainCallback ) {
            _inputCallback = inputCallback;
            _mainCallback = mainCallback;
        }

        public Window.Callback getInputCallback() {
            return _inputCallback;
        }

        public Window.Callback getMainCallback() {
            return _mainCallback;
        }

        @Override
        public boolean dispatchKeyEvent( KeyEvent event ) {
            return _inputCallback.dispatchKeyEvent( event );
        }

        @Override
        public boolean dispatchKeyShortcutEvent( KeyEvent event ) {
            return _inputCallback.dispatchKeyShortcutEvent( event );
        }

        @Override
        public boolean dispatchTouchEvent( MotionEvent event ) {
            return _inputCallback.dispatchTouchEvent( event );
        }

        @Override
        public boolean dispatchTrackballEvent( MotionEvent event ) {
            return _inputCallback.dispatchTrackballEvent( event );
        }

        @Override
        public boolean dispatchGenericMotionEvent( MotionEvent event ) {
            return _inputCallback.dispatchGenericMotionEvent( event );
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent( AccessibilityEvent event ) {
            return _mainCallback.dispatchPopulateAccessibilityEvent( event );
        }

        @Nullable
        @Override
        public View onCreatePanelView( int featureId ) {
            return _mainCallback.onCreatePanelView( featureId );
        }

        @Override
        public boolean onCreatePanelMenu( int featureId, Menu menu ) {
            return _mainCallback.onCreatePanelMenu( featureId, menu );
        }

        @Override
        public boolean onPreparePanel( int featureId, View view, Menu menu ) {
            return _mainCallback.onPreparePanel( featureId, view, menu );
        }

        @Override
        public boolean onMenuOpened( int featureId, Menu menu ) {
            return _mainCallback.onMenuOpened( featureId, menu );
        }

        @Override
        public boolean onMenuItemSelected( int featureId, MenuItem item ) {
            return _mainCallback.onMenuItemSelected( featureId, item );
        }

        @Override
        public void onWindowAttributesChanged( WindowManager.LayoutParams attrs ) {
            _mainCallback.onWindowAttributesChanged( attrs );
        }

        @Override
        public void onContentChanged() {
            _mainCallback.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged( boolean hasFocus ) {
            _mainCallback.onWindowFocusChanged( hasFocus );
        }

        @Override
        public void onAttachedToWindow() {
            _mainCallback.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            _mainCallback.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed( int featureId, Menu menu ) {
            _mainCallback.onPanelClosed( featureId, menu );
        }

        @Override
        public boolean onSearchRequested() {
            return _mainCallback.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested( SearchEvent searchEvent ) {
            return _mainCallback.onSearchRequested( searchEvent );
        }

        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode( ActionMode.Callback callback ) {
            return _mainCallback.onWindowStartingActionMode( callback );
        }

        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode( ActionMode.Callback callback, int type ) {
            return _mainCallback.onWindowStartingActionMode( callback, type );
        }

        @Override
        public void onActionModeStarted( ActionMode mode ) {
            _mainCallback.onActionModeStarted( mode );
        }

        @Override
        public void onActionModeFinished( ActionMode mode ) {
            _mainCallback.onActionModeFinished( mode );
        }

        @Override
        public void onProvideKeyboardShortcuts( List< KeyboardShortcutGroup > data, @Nullable Menu menu, int deviceId ) {
            _mainCallback.onProvideKeyboardShortcuts( data, menu, deviceId );
        }
    }

    public GLAndroidView( Context context ) {
        this( context, null );
    }

    public GLAndroidView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public GLAndroidView( Context context, AttributeSet attrs, int defStyleAttr ) {
        this( context, attrs, defStyleAttr, 0 );
    }

    public GLAndroidView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
        // The four-argument super constructor exists only from API 21, so the shorter constructors
        // reach it by chaining with zero style arguments.
        super( context, attrs, defStyleAttr, defStyleRes );
        setVerticalScrollBarEnabled( false );
        setHorizontalScrollBarEnabled( false );
    }

	public void setTransient( boolean trns ) {
		_transient = trns;
	}

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d( TAG, "AttachedToWindow" );
        synchronized( _ViewMutex ) {
            int c = _CurrentViews.size();
            for ( int i = 0 ; i < c ; i++ ) {
				// An already registered view returns early, so re-attaching never adds a second
				// entry that would be drawn twice.
				if ( _CurrentViews.get( i ).get() == this ) {
					return;
                }
            }
            _CurrentViews.add( new WeakReference< GLAndroidView >( this ) );
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d( TAG, "DetachedFromWindow" );
		// Send a cancel event for a pending touch down, in case something like a modal dialog
		// took the matching up event.
		if ( _didSendTouchDown ) {
			// The cancel reuses the original down time and raw position with meta state 0, and
			// goes through dispatchTouchEvent so it reaches the activity like the real events did
			// and clears _didSendTouchDown.
			MotionEvent evt = MotionEvent.obtain( _touchDownTime, _touchDownTime, MotionEvent.ACTION_CANCEL, _touchDownPositionX, _touchDownPositionY, 0 );
			evt.setSource( _touchDownSource );
			dispatchTouchEvent( evt );
		}
        super.onDetachedFromWindow();
        synchronized( _ViewMutex ) {
            // The loop walks backwards so removing an index keeps the remaining indices valid; it
            // also drops entries whose view was collected.
            for ( int i = _CurrentViews.size() - 1 ; i >= 0 ; i-- ) {
                View v = _CurrentViews.get( i ).get();
                if ( v == null || v == this ) {
                    _CurrentViews.remove( i );
				}
			}
        }
    }

    /**
     * Grab the window this view is on. This reads a private field of the root view through reflection.
     *
     * @return the Window object associated with this view
     */
    public Window getHostWindow() {
        // The lookup, and any callback wrapping, happens only on the first call.
        if ( !mWindowChecked ) {
            View rootView = getRootView();
            Window window = null;
            try {
                // Tries a field named mWindow on the root view's class first, then this$0, the
                // field through which an inner class refers to its enclosing instance; both
                // failures are only logged.
                Field windowField = rootView.getClass().getDeclaredField( "mWindow" );
                windowField.setAccessible( true );
                window = ( Window )windowField.get( rootView );
            } catch ( Exception e ) {
                try {
                    Field windowField = rootView.getClass().getDeclaredField( "this$0" );
                    windowField.setAccessible( true );
                    window = ( Window )windowField.get( rootView );
                } catch ( Exception e1 ) {
                    Log.e( TAG, "Failed to retrieve window from root View", e1 );
                }
            }
            if ( window != null ) {
				mWindow = new WeakReference<>( window );
				// Route input callbacks of this window to the activity's window callback,
				// unless this already is the activity's window.
				BaseActivity baseActivity = BaseActivity.getBaseActivity( getContext() );
				// Comparing against the activity's window keeps the activity's own window from
				// being wrapped around itself.
				if ( window != baseActivity.getWindow() ) {
					_callbackWrapper = new CallbackWrapper( baseActivity.getWindow().getCallback(), window.getCallback() );
					window.setCallback( _callbackWrapper );
				}
			} else {
                Log.d( TAG, "Could not find window for " + this );
            }
            // Set even when no window was found, so later calls return null without retrying the
            // reflection.
            mWindowChecked = true;
        }
        return mWindow != null ? mWindow.get() : null;
    }

	/**
	 * Must be called before drawing a transient view, because drawInternal measures with these
	 * specs.
	 */
	public void prepMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		_widthMeasureSpec = widthMeasureSpec;
		_heightMeasureSpec = heightMeasureSpec;
		preDraw();
	}

	// Moves the root view's background and foreground onto this view and takes over the window dim
    private void preDraw() {
        View rootView = getRootView();
        Drawable bg = rootView.getBackground();
        if ( bg != null ) {
            rootView.setBackground( null );
            setBackground( bg );
        }
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            Drawable fg = rootView.getForeground();
            if ( fg != null ) {
                rootView.setForeground( null );
                setForeground( fg );
            }
        }
        Window window = getHostWindow();
        if ( window != null ) {
            float dim = window.getAttributes().dimAmount;
            // Dim values of 0.005 or less count as none. A larger one is saved and the window's
            // own dim is zeroed, so the dimming is painted in drawInternal instead.
            if ( dim > 0.005f ) {
                dimAmount = dim;
                window.setDimAmount( 0 );
            }
        }
    }

    @Override
    public void draw( Canvas canvas ) {
        // Paints only when called from drawInternal with its canvas.
        if ( _drawingCanvas == canvas ) {
            super.draw( canvas );
        }
    }

    @Override
    protected void dispatchDraw( Canvas canvas ) {
        if ( _drawingCanvas == canvas ) {
            super.dispatchDraw( canvas );
        }
    }

    @Override
    protected boolean drawChild( Canvas canvas, View child, long drawingTime ) {
        // For any other canvas the child is skipped and true is returned.
        return _drawingCanvas == canvas ? super.drawChild( canvas, child, drawingTime ) : true;
    }

    /**
     * drawIndex is this view's position among the live views drawn in this frame, starting at 0.
     */
    public void drawInternal( Canvas canvas, int drawIndex ) {
        if ( canvas == null ) {
            return;
        }
        preDraw();
        // The first view drawn gets no dim. Later views first darken what is already on the
        // canvas; for example, a dim of 0.6 gives alpha (int)(0.6 * 255) = 153.
        if ( drawIndex > 0 && dimAmount > 0.005f ) {
            canvas.drawColor( Color.argb( ( int )( dimAmount * 0xff ), 0, 0, 0 ), PorterDuff.Mode.SRC_OVER );
        }
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int ScreenWidth = metrics.widthPixels;
		int ScreenHeight = metrics.heightPixels;
		// Maps screen pixels to texture pixels. For example, a 1024x512 canvas on a 2048x1024
		// screen gives sx = sy = 0.5.
		float sx = ( float )canvas.getWidth() / ScreenWidth;
		float sy = ( float )canvas.getHeight() / ScreenHeight;
		canvas.scale( sx, sy );
        if ( _transient ) {
            invalidate();
            measure( _widthMeasureSpec, _heightMeasureSpec );
            int xOffset = 0;
            // Neither AT_MOST nor UNSPECIFIED has the EXACTLY bit, so for those modes the view is
            // centered on the origin. A measured width of 400 gives xOffset -200 and a layout from
            // -200 to 200.
            if ( ( _widthMeasureSpec & MeasureSpec.EXACTLY ) == 0 ) {
                xOffset = -getMeasuredWidth() / 2;
            }
            int yOffset = 0;
            if ( ( _heightMeasureSpec & MeasureSpec.EXACTLY ) == 0 ) {
                yOffset = -getMeasuredHeight() / 2;
            }
            layout( xOffset, yOffset, getMeasuredWidth() + xOffset, getMeasuredHeight() + yOffset );
            if ( _inputDelegate != null ) {
                _inputDelegate.measure( _widthMeasureSpec, _heightMeasureSpec );
                _inputDelegate.layout( xOffset, yOffset, getMeasuredWidth() + xOffset, getMeasuredHeight() + yOffset );
            }
        }
        // Translating by the on-screen position, before the scale applies, puts each view where it
        // sits on screen.
        getLocationOnScreen( _TempBuffer );
        int left = _TempBuffer[ 0 ];
        int top = _TempBuffer[ 1 ];
        canvas.translate( left, top );
        // Opens the guards in draw, dispatchDraw and drawChild for this one pass only.
        _drawingCanvas = canvas;
        draw( canvas );
        _drawingCanvas = null;
        // Undoes the translate and scale so the next view starts from an untransformed canvas.
        canvas.translate( -left, -top );
        canvas.scale( 1.0f / sx, 1.0f / sy );
    }

    /**
     * Returns the newest live view, or null when none are live; callers hold _ViewMutex.
     */
    private static GLAndroidView getCurrentView() {
        GLAndroidView view;
        for ( int i = _CurrentViews.size() - 1 ; i >= 0 ; i-- ) {
            view = _CurrentViews.get( i ).get();
            if ( view != null ) {
				return view;
			}
		}
        return null;
    }

	/**
	 * Runs from the runnable posted by nativeDraw. It snapshots the views, decides visibility and
	 * canvas type, then draws every live view into one locked canvas and posts it.
	 */
	private static void drawViews() {
		synchronized( _ViewMutex ) {
			_TempCurrentViews.clear();
			_TempCurrentViews.addAll( _CurrentViews );
		}
		Canvas canvas = null;
		long startTime = System.nanoTime();
        // lockHardwareCanvas exists only from API 23, so hardware is off below that regardless of
        // the views.
        boolean canUseHardware = ALLOW_HARDWARE_ACCELERATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean allViewsHidden = true;
        for ( int i = 0 ; i < _TempCurrentViews.size() ; i++ ) {
            GLAndroidView v = _TempCurrentViews.get( i ).get();
			if ( v == null ) {
				continue;
			}
			// With no live views this stays true, so an empty list is treated as all views hidden.
			allViewsHidden &= v._viewHidden;
            canUseHardware &= v.shouldUseHardware();
        }
        if ( allViewsHidden ) {
			if ( !_AllViewsHidden ) {
				nativeHideView();
				_AllViewsHidden = true;
			}
		} else {
			Surface surface;
			synchronized( _SurfaceMutex ) {
				// Without a texture nothing is drawn and _AllViewsHidden is left unchanged.
				if ( _SurfaceTexture == null ) {
					return;
				}
				if ( _SurfaceUsedHardware != canUseHardware || _Surface == null ) {
					Log.d( TAG, _SurfaceUsedHardware ? "Switching from Hardware to Software canvas" : "Switching from Software to Hardware canvas" );
					if ( _Surface != null ) {
						_Surface.release();
					}
					_Surface = new Surface( _SurfaceTexture );
					_SurfaceUsedHardware = canUseHardware;
				}
				// A local copy is taken under the lock so drawing runs outside it.
				surface = _Surface;
			}
			try {
				if ( canUseHardware ) {
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
						canvas = surface.lockHardwareCanvas();
					} else {
						canvas = surface.lockCanvas( null );
					}
				} else {
					canvas = surface.lockCanvas( null );
				}
				int drawNum = 0;
				for ( int i = 0 ; i < _TempCurrentViews.size() ; i++ ) {
					WeakReference< GLAndroidView > wr = _TempCurrentViews.get( i );
					GLAndroidView v = wr != null ? wr.get() : null;
					if ( v != null ) {
						// drawNum counts only live views, so the first live one always gets index
						// 0 and no dim.
						v.drawInternal( canvas, drawNum++ );
					}
				}
			} catch ( Exception e ) {
				Log.e( TAG, "error while rendering view to gl", e );
			} finally {
				if ( canvas != null ) {
					// Unlocking in finally posts the frame even when a view throws during drawing.
					surface.unlockCanvasAndPost( canvas );
				}
			}
			long stopTime = System.nanoTime();
			// Unity is told to show the views after the first visible pass that follows a hidden
			// period.
			if ( _AllViewsHidden ) {
				nativeShowView();
				_AllViewsHidden = false;
			}
			float ms = ( stopTime - startTime ) / 1000000.0f;
			// 16 ms is about one frame at 60 Hz.
			if ( ms > 16 ) {
				Log.w( TAG, "Rendering Android views took " + ms + "ms" );
			}
		}
	}

	// Touch events are forwarded to the activity instead of this view's children
    @Override
    public boolean dispatchTouchEvent( MotionEvent evt ) {
        boolean ret = false;
		BaseActivity activity = BaseActivity.getBaseActivity( getContext() );
        if ( activity != null ) {
			// Remember a pending touch down so it can be cancelled on detach
			int dispatchedAction = evt.getActionMasked();
			switch ( dispatchedAction ) {
				case MotionEvent.ACTION_DOWN:
					_didSendTouchDown = true;
					_touchDownTime = evt.getDownTime();
					_touchDownPositionX = evt.getRawX();
					_touchDownPositionY = evt.getRawY();
					_touchDownSource = evt.getSource();
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					_didSendTouchDown = false;
					break;
			}
            // Returns false when the context yields no activity.
            ret = activity.dispatchTouchEvent( evt );
        }
        return ret;
    }

    /**
     * The delegate gets the first chance; the normal FrameLayout dispatch to children runs only if
     * the delegate did not handle the event.
     */
    public boolean internalDispatchTouchEvent( MotionEvent evt ) {
        boolean ret = false;
        if ( _inputDelegate != null ) {
            ret = _inputDelegate.dispatchTouchEvent( evt );
        }
        if ( !ret ) {
            ret = super.dispatchTouchEvent( evt );
        }
        return ret;
    }

    /**
     * Children go first, then the activity when the context is a BaseActivity or
     * BaseActivityWrapper, then hover-driven focus for unhandled hover moves.
     */
    public boolean internalDispatchGenericMotionEvent( MotionEvent evt ) {
        boolean ret = super.dispatchGenericMotionEvent( evt );
        if ( !ret && ( getContext() instanceof BaseActivity || getContext() instanceof BaseActivityWrapper ) ) {
			BaseActivity activity = BaseActivity.getBaseActivity( getContext() );
            ret = activity.dispatchGenericMotionEvent( evt );
        }
        if ( !ret && evt.getAction() == MotionEvent.ACTION_HOVER_MOVE ) {
            long currentTime = System.currentTimeMillis();
            int posX = ( int )evt.getRawX();
            int posY = ( int )evt.getRawY();
            if ( currentTime > _HoverFocusCooldown ) {
                View underCursor = findViewAt( this, posX, posY );
                // A group that is returned while it still has focusable children means the cursor
                // is over the group but not over any of those children, so nothing is focused.
                if ( underCursor instanceof ViewGroup && hasFocusableChildren( ( ViewGroup )underCursor ) ) {
                    underCursor = null;
                }
                if ( underCursor != null ) {
                    underCursor.getLocationOnScreen( _TempBuffer );
                    // Comparing the position before and after focusing detects a move, for example
                    // from the parent scrolling to the focused view. The cooldown then keeps the
                    // view that slid under the cursor from taking focus at once.
                    underCursor.requestFocus( View.FOCUS_FORWARD, null );
                    int lastX = _TempBuffer[ 0 ];
                    int lastY = _TempBuffer[ 1 ];
                    underCursor.getLocationOnScreen( _TempBuffer );
                    if ( _TempBuffer[ 0 ] != lastX || _TempBuffer[ 1 ] != lastY ) {
                        _HoverFocusCooldown = currentTime + HOVER_FOCUS_COOLDOWN_MS;
                    }
                    // The hover counts as handled whenever a target was found, even if
                    // requestFocus declined.
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Depth-first from the last child, which is drawn on top. It returns the first visible,
     * focusable view whose screen rectangle contains the point, and a group is tested only after
     * its own children.
     */
    private View findViewAt( ViewGroup viewGroup, int x, int y ) {
        for ( int i = viewGroup.getChildCount() - 1 ; i >= 0 ; i-- ) {
            final View child = viewGroup.getChildAt( i );
            if ( child.getVisibility() == View.VISIBLE ) {
                if ( child instanceof ViewGroup ) {
                    View view = findViewAt( ( ViewGroup )child, x, y );
                    if ( view != null ) {
                        return view;
                    }
                }
                if ( child.isFocusable() ) {
                    child.getLocationOnScreen( _TempBuffer );
                    _TempRect.set( _TempBuffer[ 0 ], _TempBuffer[ 1 ], _TempBuffer[ 0 ] + child.getWidth(), _TempBuffer[ 1 ] + child.getHeight() );
                    if ( _TempRect.contains( x, y ) ) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A group that blocks descendant focus always reports false, whatever its children are.
     */
    private boolean hasFocusableChildren( ViewGroup viewGroup ) {
        if ( viewGroup.getDescendantFocusability() != ViewGroup.FOCUS_BLOCK_DESCENDANTS ) {
            int count = viewGroup.getChildCount();
            for ( int i = 0 ; i < count ; i++ ) {
                View child = viewGroup.getChildAt( i );
                if ( child.hasFocusable() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Key events from normal dispatch go to the activity; the result is false when there is none.
     */
    @Override
    public boolean dispatchKeyEvent( KeyEvent evt ) {
        BaseActivity activity = BaseActivity.getBaseActivity( getContext() );
        return activity != null ? activity.dispatchKeyEvent( evt ) : false;
    }

    /**
     * Tries the delegate, then the children, then the host window's callback or the activity as a
     * KeyEvent.Callback, then D-pad focus movement, and finally the back check.
     */
    public boolean internalDispatchKeyEvent( KeyEvent evt ) {
        boolean ret = false;
        if ( _inputDelegate != null ) {
            ret = _inputDelegate.dispatchKeyEvent( evt );
        }
        if ( !ret ) {
            ret = super.dispatchKeyEvent( evt );
        }
        if ( !ret ) {
            KeyEvent.Callback cb = null;
            if ( _callbackWrapper != null && _callbackWrapper.getMainCallback() instanceof KeyEvent.Callback ) {
                cb = ( KeyEvent.Callback )_callbackWrapper.getMainCallback();
            }
            if ( cb == null && getContext() instanceof BaseActivity ) {
				cb = ( KeyEvent.Callback ) getContext();
			}
            if ( cb != null ) {
				View decor = getRootView();
				// Passing the root's KeyDispatcherState lets KeyEvent.dispatch track long presses
				// across calls.
				ret = evt.dispatch( cb, decor != null ? decor.getKeyDispatcherState() : null, cb );
			}
        }

        // Any unhandled key down other than the four D-pad directions returns false here and skips
        // the back check below.
        if ( !ret && evt.getAction() == KeyEvent.ACTION_DOWN ) {
            int direction = 0;
            switch ( evt.getKeyCode() ) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    direction = View.FOCUS_LEFT;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    direction = View.FOCUS_RIGHT;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    direction = View.FOCUS_DOWN;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    direction = View.FOCUS_UP;
                    break;
				default:
					return false;
			}
            // Searches for the next focus within this view, starting from its currently focused
            // descendant.
            View nextFocus = FocusFinder.getInstance().findNextFocus( this, findFocus(), direction );
            Log.d( TAG, "DPAD pressed. Direction: " + direction + "  Next Focus: " + nextFocus );
            if ( nextFocus != null ) {
                nextFocus.requestFocus( direction );
                ret = true;
            }
        }

		// Checked for every event that gets this far, handled or not; when the activity asks to go
		// back, Unity is told and the event counts as handled.
		if ( BaseActivity.getBaseActivity( getContext() ).shouldGoBack( ) ) {
			nativeGoBack();
			ret = true;
		}
        return ret;
    }

    /**
     * Clearing _Surface makes the next drawViews build a Surface for the new texture, and the draw
     * request follows right away.
     */
    public static void nativeInit( SurfaceTexture nativeTexture ) {
		synchronized( _SurfaceMutex ) {
			Log.d( TAG, "Init called" );
			_SurfaceTexture = nativeTexture;
			_Surface = null;
		}
		nativeDraw();
    }

	/**
	 * After this call drawViews returns early until nativeInit supplies a new texture.
	 */
	public static void nativeDestroy() {
		synchronized( _SurfaceMutex ) {
			Log.d( TAG, "Destroy called" );
			_SurfaceTexture = null;
			_Surface = null;
		}
    }

    /**
     * Callable from any thread. The draw runs on the newest view's message queue, and nothing is
     * posted when no view is attached.
     */
    public static void nativeDraw() { 
        synchronized( _ViewMutex ) {
            if ( !_DrawPending ) {
                GLAndroidView currentView = getCurrentView();
                if ( currentView != null ) {
                    _DrawPending = true;
                    currentView.post( new Runnable() {
                        @Override
                        public void run() {
                            drawViews();
                            // Cleared only after drawing, so requests that arrive during a draw
                            // are dropped rather than queued.
                            _DrawPending = false;
                        }
                    } );
                }
			}
        }
    }

    // Forwards a motion event from native code to the attached views
    public static void nativeDispatchMotionEvent( final long downTime, final long eventTime, final int action, final float x, final float y, final int metaState ) {
        // The lookup is done under the lock, and the event is posted to the newest view's queue.
        synchronized( _ViewMutex ) {
            GLAndroidView currentView = getCurrentView();
            if ( currentView != null ) {
                currentView.postDispatchMotionEvent( downTime, eventTime, action, x, y, metaState );
            }
        }
    }
    /**
     * Views are tried from newest to oldest, and the first one that handles the event stops the
     * loop.
     */
    private void postDispatchMotionEvent( final long downTime, final long eventTime, final int action, final float x, final float y, final int metaState ) {
        post( new Runnable() {
            @Override
            public void run() {
                synchronized( _ViewMutex ) {
                    _TempCurrentViews.clear();
                    _TempCurrentViews.addAll( _CurrentViews );
                }
                for ( int i = _TempCurrentViews.size() - 1 ; i >= 0 ; i-- ) {
                    GLAndroidView v = _TempCurrentViews.get( i ) != null ? _TempCurrentViews.get( i ).get() : null;
                    if ( v != null ) {
                        if ( v.internalDispatchMotionEvent( downTime, eventTime, action, x, y, metaState ) ) {
                            break;
                        }
                    }
                }
            }
        } );
    }
    /**
     * x and y arrive as fractions of the screen. For example, x = 0.5 on a 1920-pixel-wide screen
     * gives 960, which is then shifted by this view's screen position into view-local coordinates.
     */
    private boolean internalDispatchMotionEvent( final long downTime, final long eventTime, final int action, final float x, final float y, final int metaState ) {
        boolean handled;
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		float ScreenWidth = metrics.widthPixels;
		float ScreenHeight = metrics.heightPixels;
		float scaledX = x * ScreenWidth;
		float scaledY = y * ScreenHeight;

        MotionEvent me = MotionEvent.obtain( downTime, eventTime, action, scaledX, scaledY, metaState );
        getLocationOnScreen( _TempBuffer );
        int left = _TempBuffer[ 0 ];
        int top = _TempBuffer[ 1 ];
        me.offsetLocation( -left, -top );
        // Only these four actions take the touch path; every other action goes through generic
        // motion dispatch.
        if ( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
            handled = this.internalDispatchTouchEvent( me );
            if ( !handled ) {
                // The fallback is the host window's original callback when one was wrapped,
                // otherwise the activity's onTouchEvent.
                if ( _callbackWrapper != null ) {
                    handled = _callbackWrapper.getMainCallback().dispatchTouchEvent( me );
                } else {
					BaseActivity activity = BaseActivity.getBaseActivity( getContext() );
					if ( activity != null ) {
						handled = activity.onTouchEvent( me );
					}
                }
            }
        } else {
            handled = this.internalDispatchGenericMotionEvent( me );
            // While a dim is active, generic events count as handled, so views earlier in the list
            // never receive them.
            if ( dimAmount > 0.005f ) {
                handled = true;
            }
        }
        return handled;
    }

    // Forwards a key event from native code to the attached views
    public static void nativeDispatchKeyEvent( final long downTime, final long eventTime, final int action, final int code, final int repeat, final int metaState ) {
        synchronized( _ViewMutex ) {
            GLAndroidView currentView = getCurrentView();
            if ( currentView != null ) {
                currentView.postDispatchKeyEvent( downTime, eventTime, action, code, repeat, metaState );
            }
        }
    }
    private void postDispatchKeyEvent( final long downTime, final long eventTime, final int action, final int code, final int repeat, final int metaState ) {
        post( new Runnable() {
            @Override
            public void run() {
                synchronized( _ViewMutex ) {
                    _TempCurrentViews.clear();
                    _TempCurrentViews.addAll( _CurrentViews );
                }
                // Same newest-to-oldest walk as motion events, with a fresh KeyEvent built for
                // each view tried.
                for ( int i = _TempCurrentViews.size() - 1 ; i >= 0 ; i-- ) {
                    GLAndroidView v = _TempCurrentViews.get( i ) != null ? _TempCurrentViews.get( i ).get() : null;
                    if ( v != null ) {
                        if ( v.internalDispatchKeyEvent( new KeyEvent( downTime, eventTime, action, code, repeat, metaState | 0x80000000 ) ) ) {
                            break;
                        }
                    }
                }
            }
        } );
    }

	@Override
	public ActionMode startActionModeForChild( View originalView, ActionMode.Callback callback, int type ) {
		// Make sure we do not display action UI attached to a GLView.
		return null;
	}

	/**
	 * Each of these sends a message to the Unity object named CinemaFramework, naming the method
	 * to call.
	 */
	public static void nativeGoBack() {
		UnityPlayer.UnitySendMessage( "CinemaFramework", "nativeGoBack", "" );
	}


	public static void nativeHideView( ) {
		UnityPlayer.UnitySendMessage( "CinemaFramework", "nativeHideView", "" );
	}

	public static void nativeShowView( ) {
		UnityPlayer.UnitySendMessage( "CinemaFramework", "nativeShowView", "" );
	}


	public static void nativeHideCursor() { UnityPlayer.UnitySendMessage( "CinemaFramework", "nativeHideCursor", "" ); }

	public static void nativeShowCursor() { UnityPlayer.UnitySendMessage( "CinemaFramework", "nativeShowCursor", "" ); }

}
