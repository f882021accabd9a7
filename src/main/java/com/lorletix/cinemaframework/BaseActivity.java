/*
 * Runs many BaseActivityWrapper screens inside one Android activity that also hosts a Unity
 * player. Intents naming a wrapper class of this package are caught in startActivityForResult, and
 * the switch runs later on the main looper. The outgoing wrapper is paused, stopped and destroyed,
 * and its class name, saved Bundle and Intent are pushed on three parallel stacks. A fresh
 * instance of the target is then driven through create, start, resume and post-resume. finish pops
 * those stacks to rebuild the previous wrapper, or sets ShouldGoBack when nothing is left, which
 * onRestart uses to start over from getFirstActivityName. Keyboard requests go to Unity as
 * messages, and keyboard results come back through static methods that reach Instance.
 */
package com.lorletix.cinemaframework;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManagerNonConfig;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Stack;

public abstract class BaseActivity extends AppCompatUnityPlayerActivity {
    public static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Pixel size written into the shared DisplayMetrics by updateDisplayMetrics, so a new value
     * takes effect only at the next call (startFirstActivity, onRestart or
     * onConfigurationChanged).
     */
    public static int ScreenWidth = 1280;
    public static int ScreenHeight = 720;
    
    /**
     * Wrapper that receives every forwarded lifecycle, menu and input callback; startFirstActivity
     * sets it, and each switch or pop replaces it with a new instance.
     */
    private BaseActivityWrapper CurrentActivity;
    /**
     * Filled by onAttachFragment and only appended to; clearFragments skips references whose
     * fragment has already been collected.
     */
    private ArrayList<WeakReference<Fragment>> Fragments = new ArrayList<WeakReference<Fragment>>();
    /**
     * True while a switch or pop is tearing down the current wrapper, so a finish() from that
     * wrapper during teardown only sets CalledFinish instead of popping the stack again.
     */
    private boolean IsFinishing = false;
    /**
     * Set when the current wrapper calls finish during a switch; the switch then does not push
     * that wrapper onto the stacks, so Back will not return to it.
     */
    private boolean CalledFinish = false;
    /**
     * Set by finish when there is no entry to pop; onRestart reads it to rebuild from the first
     * wrapper, and shouldGoBack() consumes it.
     */
    private boolean ShouldGoBack = false;
    /**
     * Entry i of the three stacks describes one hidden wrapper (class name, saved state, intent);
     * every push, pop, remove and clear below touches all three so their sizes stay equal.
     */
    private Stack<String> ActivityStack = new Stack<String>();
    private Stack<Bundle> SavedStateStack = new Stack<Bundle>();
    private Stack<Intent> IntentStack = new Stack<Intent>();

    /**
     * Must return a fully qualified class name that Class.forName can load, naming a
     * BaseActivityWrapper with a public no-argument constructor, because it is created through
     * newInstance.
     */
    protected abstract String getFirstActivityName();

    public String getExternalCacheDirectory() {
        return getExternalCacheDir().getAbsolutePath();
    }
    
    // These are here to allow the overriden methods to call the "super" version,
    // since it isn't easy otherwise to do that.
    
    public boolean _onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }
    
    public boolean _onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean _onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Both the down and up events go to the parent's onKeyDown with a meta state of 0, so this
     * class's own onKeyDown routing and the current wrapper are bypassed.
     */
    public void _onBackPressed() {
    	Log.d(TAG, "Super Back Pressed");
    	super.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
    	super.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
    }

    /**
     * Sends a Unity message to the object and method named in the call; the text becomes the
     * keyboard's starting content.
     */
    public static void nativeOpenKeyboard(String initialText) {
        UnityPlayer.UnitySendMessage("CinemaFramework", "nativeOpenKeyboard", initialText);
    }

    public static void nativeCloseKeyboard() {
        UnityPlayer.UnitySendMessage("CinemaFramework", "nativeCloseKeyboard", "");
    }

    // Sends the three flags as a string of "1"/"0" characters.
    public static void nativeConfigureInput(boolean enableKeyEvents, boolean enableTouchEvents, boolean enableHoverEvents) {
        // For example (true, false, true) is sent as "101".
        UnityPlayer.UnitySendMessage("CinemaFramework", "nativeConfigureInput",
                (enableKeyEvents ? "1" : "0") + (enableTouchEvents ? "1" : "0") + (enableHoverEvents ? "1" : "0"));
    }

    /**
     * getInitialText is read once when the keyboard opens, onInputChange runs for each edit, and
     * onInputComplete runs once, after the delegate has already been detached.
     */
    public interface KeyboardDelegate {
        public String getInitialText();
        public void onInputChange(String text);
        public void onInputComplete(boolean enterPressed);
    }

    /**
     * At most one delegate is active; a later openKeyboard replaces it without notifying the
     * previous one.
     */
    KeyboardDelegate mKeyboardDelegate = null;
    public KeyboardDelegate getKeyboardDelegate() {
        return mKeyboardDelegate;
    }

    /**
     * The delegate must be non-null, since its initial text is read at once.
     */
    public void openKeyboard(KeyboardDelegate delegate) {
        mKeyboardDelegate = delegate;
        nativeOpenKeyboard(delegate.getInitialText());
    }
    /**
     * Only the current owner can close the keyboard, so a stale delegate cannot close one opened
     * by another; no completion callback is sent on this path.
     */
    public void closeKeyboard(KeyboardDelegate delegate) {
        if (mKeyboardDelegate == delegate) {
            mKeyboardDelegate = null;
            nativeCloseKeyboard();
        }
    }
    public void closeKeyboard() {
        if (mKeyboardDelegate != null) {
            closeKeyboard(mKeyboardDelegate);
        }
    }

    public void configureInput(boolean enableKeyEvents, boolean enableTouchEvents, boolean enableHoverEvents) {
        nativeConfigureInput(enableKeyEvents, enableTouchEvents, enableHoverEvents);
    }

    public BaseActivityWrapper getBaseActivityWrapper() {
        return CurrentActivity;
    }

    /**
     * Read-and-clear: a second call with no new finish in between returns false.
     */
    public boolean shouldGoBack() {
        boolean res = ShouldGoBack;
        ShouldGoBack = false;
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so the static native keyboard callbacks can reach this
        // activity.
        Instance = this;
        Log.d(TAG, "onCreate()");
        // Passes null rather than savedInstanceState, so the framework restores nothing and the
        // first wrapper always starts fresh, matching the null that startFirstActivity gives its
        // onCreate.
        super.onCreate(null);
        getLayoutInflater().setFactory2(this);
        // Only creates the wrapper; its onStart and onResume come later from this activity's own
        // onStart and onResume forwarding.
        startFirstActivity();
    }
	
    @Override
	protected void onNewIntent(Intent intent) {
    	Log.d(TAG, "onNewIntent()");
    	// Keep the new intent as the current one.
    	setIntent(intent);
    	
    	super.onNewIntent(intent);
    	// Runs after setIntent, so the wrapper's getIntent already returns the new intent.
    	CurrentActivity.getProtected().onNewIntent(intent);
	}
	
    @Override
    public Object getSystemService(@NonNull String name) {
	    // A new VrLayoutInflater wraps the platform inflater on every request for the inflater
	    // service; other services pass through unchanged.
	    if (name == Context.LAYOUT_INFLATER_SERVICE) {
            return new VrLayoutInflater(this, (LayoutInflater) super.getSystemService(name));
        } 
	    return super.getSystemService(name);
	}

    @Override
    public ClassLoader getClassLoader() {
        // Each call returns a new VrClassLoader around the parent's loader.
        return new VrClassLoader(super.getClassLoader());
    }
	
	/**
	 * Deliberately a no-op, so orientation requests from wrappers or libraries have no effect.
	 */
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
	}
	
    @Override
    protected void onDestroy() {
	    Log.d(TAG, "onDestroy()");
	    // In the teardown callbacks (onDestroy, onPause, onStop) the wrapper runs before the
	    // parent; in the setup callbacks (onStart, onResume, onPostResume) it runs after.
	    CurrentActivity.getProtected().onDestroy();
	    super.onDestroy();
    }
	
	@Override
	protected void onPause() {
        Log.d(TAG, "onPause()");
        CurrentActivity.getProtected().onPause();
		
        super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
        super.onResume();
		
		CurrentActivity.getProtected().onResume();
	}

    @Override
    protected void onRestart() {
    	Log.d(TAG, "onRestart()");
    	// Runs before the parent's onRestart so views built during the restart see the forced
    	// metrics.
    	updateDisplayMetrics();
    	super.onRestart();
    	
    	// ShouldGoBack means the last wrapper finished with nothing left to pop, so everything is
    	// reset and the first wrapper is created again; the host's onStart and onResume that
    	// follow a restart then start and resume it.
    	if (ShouldGoBack) {
    		IsFinishing = false;
    		ShouldGoBack = false;
    		CalledFinish = false;
    		ActivityStack.clear();
    		SavedStateStack.clear();
    		IntentStack.clear();
    		// The old wrapper was already stopped by the host's onStop, so it only needs its
    		// destroy callback.
    		CurrentActivity.getProtected().onDestroy();
    		
    		clearFragments();
    		startFirstActivity();
    	}
    }
	
	@Override
	protected void onStart() {
        Log.d(TAG, "onStart()");
		super.onStart();

        CurrentActivity.getProtected().onStart();
	}
	
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        CurrentActivity.getProtected().onStop();

        super.onStop();
    }
    
    @Override
    protected void onPostResume() {
    	Log.d(TAG, "onPostResume()");
        super.onPostResume();
        
        CurrentActivity.getProtected().onPostResume();
    }

    // Keyboard callbacks from native code; the delegate is invoked on the UI thread.
    public static void nativeOnKeyboardInputChange(final String text) {
        // Instance must already be set by onCreate; the call may come from a non-UI thread.
        Instance.onKeyboardInputChange(text);
    }
    public void onKeyboardInputChange(final String text) {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            // Checked when the runnable runs, not when it is posted, so edits arriving after the
            // keyboard was closed are dropped.
            if (mKeyboardDelegate != null) {
                mKeyboardDelegate.onInputChange(text);
            }
          }
        });
    }
    public static void nativeOnKeyboardInputComplete(final boolean enterPressed) {
        Instance.onKeyboardInputComplete(enterPressed);
    }
    public void onKeyboardInputComplete(final boolean enterPressed) {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            if (mKeyboardDelegate != null) {
                // The field is cleared before the callback so the delegate can open a new keyboard
                // from onInputComplete without having it wiped afterwards.
                KeyboardDelegate del = mKeyboardDelegate;
                mKeyboardDelegate = null;
                del.onInputComplete(enterPressed);
            }
          }
        });
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, @Nullable final Bundle options) {
    	// Wrapper activities of our own package are hosted inside this activity
    	// instead of being started through Android.
    	if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(getPackageName())) {
	    	try {
	        	
	    		// If the class cannot be loaded, the catch below logs it and the intent falls
	    		// through to a normal Android start; the same happens for classes that are not
	    		// wrappers.
	    		final Class<?> clazz = Class.forName(intent.getComponent().getClassName());
	            if (clazz != null && BaseActivityWrapper.class.isAssignableFrom(clazz)) {
	            	// Switch activities on the next pass of the main loop.
					new Handler(getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
                    			// Guards the teardown: a finish() from the outgoing wrapper in the
                    			// next three calls only sets CalledFinish.
                    			IsFinishing = true;
                                CurrentActivity.getProtected().onPause();
                                superPause();
                                CurrentActivity.getProtected().onStop();
                                
                                Bundle myBundle = null;
                                
                                // If single top is requested, we pop the stack until we reach the requested activity.
                                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                                	while (ActivityStack.size() > 0 && !ActivityStack.pop().equals(intent.getComponent().getClassName())) {
                                		SavedStateStack.pop();
                                		IntentStack.pop();
                                	}
                                	if (SavedStateStack.size() > 0) {
                                		myBundle = SavedStateStack.pop();
                                		IntentStack.pop();
                                	}
                                }
                                // If clear task is requested, we clear the stack
                                else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                                	ActivityStack.clear();
                        			SavedStateStack.clear();
                        			IntentStack.clear();
                                }
                                // If none of the above, we just push to the stack.
                                else if (CalledFinish == false) {
                                	Bundle newBundle = new Bundle();
                        			onSaveInstanceState(newBundle);
                        			ActivityStack.push(CurrentActivity.getClass().getName());
                        			SavedStateStack.push(newBundle);
                        			// getIntent still returns the outgoing wrapper's intent here
                        			// because setIntent runs only later.
                        			IntentStack.push(getIntent());
                                }
                                
                                CurrentActivity.getProtected().onDestroy();
                                
                                Log.i(TAG, "Starting Activity " + clazz.getName());
                    			
                    			// Fragments of the old wrapper are removed before the new one is
                    			// created, so its onCreate starts from an empty fragment manager
                    			// apart from any state restored below.
                    			clearFragments();
                    			
                    			// Lets the new wrapper read the launching intent through
                    			// getIntent.
                    			setIntent(intent);
                    			
                    			CalledFinish = false;
                    			IsFinishing = false;
                    			ShouldGoBack = false;
                    			
                                // Needs a public no-argument constructor; requestCode and options
                                // are not used on this hosted path.
                                CurrentActivity = (BaseActivityWrapper) clazz.newInstance();
                                
                    	    	// Restores the fragment manager from the bundle first; a failed
                    	    	// restore yields null, so onCreate then sees no saved state.
                    	    	myBundle = tryRestoreSavedState(myBundle);
                                
                                // Runs before onCreate so a theme set by an override applies to
                                // views the wrapper inflates.
                                trySetTheme(clazz.getName());
                                CurrentActivity.getProtected().onCreate(myBundle);
                                
                                // Force fragment creation
                                getSupportFragmentManager().executePendingTransactions();
                                
                                CurrentActivity.getProtected().onStart();
                                
                                superResume();
                                CurrentActivity.getProtected().onResume();
                                
                                superPostResume();
                                CurrentActivity.getProtected().onPostResume();
                            } catch (Exception e) {
                            	Log.e(TAG, "Exception thrown switching activities", e);
                            }
						}
					});
	            	
                    // Returns before the posted switch runs, so the caller keeps running with the
                    // old wrapper still current.
                    return;
	            }
	    	} catch (Exception e) {
	    		Log.e(TAG,"Failed to load class",e);
	    	}
    	}
    	
    	Log.d(TAG, "Starting Real Activity " + intent);
    	// Only intents for other packages or for non-wrapper classes reach the platform.
    	super.startActivityForResult(intent, requestCode, options);
        // reset the animation
        internalOverridePendingTransition(0, 0);
    }
    
	/**
	 * Disabled for callers; this class uses internalOverridePendingTransition to reach the real
	 * one.
	 */
	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// disabled
	}
	
	@Nullable
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// Action modes are suppressed: both overloads start nothing and return null.
		return null;
	}
	
	@Nullable
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		return null;
	}
	
	private void internalOverridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(enterAnim, exitAnim);
	}
	
	@Override
	public void setContentView(View view) {
		// The Unity player view goes into the surface_container view of the current layout, which
		// must exist, and that container is made visible; any other view replaces the content as
		// usual.
		if (view instanceof UnityPlayer) {
			FrameLayout surfaceContainer = getWindow().findViewById(R.id.surface_container);
			surfaceContainer.addView(view);
			surfaceContainer.setVisibility(View.VISIBLE);
		} else {
			super.setContentView(view);
		}
	}
	
    /**
     * Empty hook called with the wrapper's class name before its onCreate in startFirstActivity
     * and in forward switches, but not when finish pops back.
     */
    protected void trySetTheme(String activityName) {
	    
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
	    super.onSaveInstanceState(outBundle);
	    CurrentActivity.getProtected().onSaveInstanceState(outBundle);
	    // Marks the fragment manager as not saved, so the fragment transactions a switch commits
	    // after saving state are still accepted.
	    clearSavedState();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Wrappers can call the underscore methods above to get the parent's default menu
		// behavior.
		return CurrentActivity.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return CurrentActivity.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return CurrentActivity.onOptionsItemSelected(menuItem);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the wrapper; it can call _onActivityResult to run the parent's
		// handling.
		CurrentActivity.getProtected().onActivityResult(requestCode, resultCode, data);
	}
	
	public void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onSearchRequested() {
		return CurrentActivity.onSearchRequested();
	}
	
    @Override
    public void onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled();
        CurrentActivity.onVisibleBehindCanceled();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
        updateDisplayMetrics();
		super.onConfigurationChanged(newConfig);
		CurrentActivity.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
	    //Only send the key event to the current activity if the top meta state bit is set.
	    return (keyEvent.getMetaState() & 0x80000000) == 0x80000000 ?
	            CurrentActivity.onKeyDown(keyCode, keyEvent) || superKeyDown(keyCode, keyEvent) :
	            super.onKeyDown(keyCode, keyEvent);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
	    //Only send the key event to the current activity if the top meta state bit is set.
	    return (keyEvent.getMetaState() & 0x80000000) == 0x80000000 ?
	            CurrentActivity.onKeyUp(keyCode, keyEvent) || superKeyUp(keyCode, keyEvent) :
	            super.onKeyUp(keyCode, keyEvent);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
		// Unlike key down and up, long presses always reach the wrapper first.
		return CurrentActivity.onKeyLongPress(keyCode, keyEvent) || super.onKeyLongPress(keyCode, keyEvent);
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent motionEvent) {
		// The wrapper's answer is final here; the parent's generic motion handling is not called.
		return CurrentActivity.onGenericMotionEvent(motionEvent);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		return CurrentActivity.onTouchEvent(motionEvent) || super.onTouchEvent(motionEvent);
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG, "Super Back Pressed");
		
		// Only the wrapper handles Back; the parent's default runs only if the wrapper calls
		// _onBackPressed.
		CurrentActivity.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		CurrentActivity.getProtected().onUserLeaveHint();
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		CurrentActivity.getProtected().onResumeFragments();
	}
	
	@Override  
	public void onAttachFragment(Fragment f) {
		super.onAttachFragment(f);
		
		// Every attached fragment is recorded so clearFragments can remove it when the wrapper
		// changes.
		Fragments.add(new WeakReference<Fragment>(f));
	}
	
	@Override
	public void finish() {
	    Log.d(TAG, "finish() CurrentActivity = " + CurrentActivity);
		// Handles the wrapper stack first; the parent's finish is then called whatever path was
		// taken.
		finish(CurrentActivity, true);
		super.finish();
		Log.d(TAG, "finish() ShouldGoBack = " +ShouldGoBack);
	}

	/**
	 * Four cases: a wrapper other than the current one is removed from the stacks; during a switch
	 * only CalledFinish is set; with entries left and restoreState true the top entry is rebuilt;
	 * otherwise the stacks are cleared and ShouldGoBack is set.
	 */
	public void finish(BaseActivityWrapper activity, boolean restoreState) {
		if (activity != CurrentActivity) {
			// If it's not the current activity, we just go through the stack and remove all instances
			// of this activity off the stack.
			for (int i = 0; i < ActivityStack.size(); i++) {
				// Matches by class name, so every stacked entry of that class is removed. Example:
				// A,B,A becomes B; the i-- keeps the index on the element that shifted into the
				// removed slot.
				if (ActivityStack.get(i).equals(activity.getClass().getName())) {
					ActivityStack.remove(i);
					SavedStateStack.remove(i);
					IntentStack.remove(i);
					i--;
				}
			}
		} else if (IsFinishing) {
			CalledFinish = true;
		} else if (ActivityStack.size() > 0 && restoreState) {
			String activityName = ActivityStack.pop();
			Bundle savedState = SavedStateStack.pop();
			Intent intent = IntentStack.pop();
			try {
				Class<?> clazz = Class.forName(activityName);
				
				// Prevents a finish() from the wrapper during its own teardown from popping a
				// second entry.
				IsFinishing = true;
                superPause();
                // No state is saved for the finishing wrapper, so it is discarded; these calls go
                // to the wrapper's public methods rather than through getProtected.
                CurrentActivity.onPause();
                CurrentActivity.onStop();
                CurrentActivity.onDestroy();
                
                Log.i(TAG, "Popping to Activity " + clazz.getName());
    			
    			clearFragments();
    			
    			setIntent(intent);
    			
    			IsFinishing = false;
    			CalledFinish = false;
    			ShouldGoBack = false;
    			
                CurrentActivity = (BaseActivityWrapper) clazz.newInstance();
                
    	    	savedState = tryRestoreSavedState(savedState);
                
                CurrentActivity.getProtected().onCreate(savedState);
                
                // Force fragment creation
	            getSupportFragmentManager().executePendingTransactions();
                
                CurrentActivity.getProtected().onStart();
                
                superResume();
                CurrentActivity.getProtected().onResume();
                
                superPostResume();
                CurrentActivity.getProtected().onPostResume();
			} catch (Exception e) {
				Log.e(TAG, "Exception thrown switching activities", e);
			}
		} else {
			// Also reached when restoreState is false even though entries exist.
			ActivityStack.clear();
			SavedStateStack.clear();
			IntentStack.clear();
			ShouldGoBack = true;
		}
	}
	
	private void clearFragments() {
		clearSavedState();

		// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry at once.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		for (WeakReference<Fragment> weakReference : Fragments) {
			Fragment frag = weakReference.get();
			if (frag != null)
				fragmentTransaction.remove(frag);
		}
		
		// Commits synchronously so the fragments are gone before the next wrapper's onCreate, and
		// allows state loss because state may already have been saved.
		fragmentTransaction.commitNowAllowingStateLoss();
	}
	
	private void startFirstActivity() {
    	updateDisplayMetrics();
		
		try {
			String activityName = getFirstActivityName();

			Log.d(TAG, "Created first activity " + activityName);
			
			Class<?> clazz = Class.forName(activityName);
	        // On any failure the exception is logged and CurrentActivity keeps its previous value.
	        CurrentActivity = (BaseActivityWrapper) clazz.newInstance();
	        
	        trySetTheme(clazz.getName());
	        CurrentActivity.getProtected().onCreate(null);
        } catch (ClassNotFoundException cnfe) {
            Log.e(TAG,"Can't find class " + getFirstActivityName(), cnfe);
        } catch (Exception e) {
        	Log.e(TAG, "Failed to load current activity", e);
        }
	}

	private void clearSavedState() {
		try {
			// Reset the fragment manager's saved-state flag through reflection
			Method noteStateNotSaved = getSupportFragmentManager().getClass().getDeclaredMethod("noteStateNotSaved");
			noteStateNotSaved.invoke(getSupportFragmentManager());
		} catch (Exception e) {
			Log.e(TAG, "Tried to clear saved state, but hit exception", e);
		}
	}
	
	private Bundle tryRestoreSavedState(Bundle savedState) {
    	// A null bundle is returned as is, without touching the fragment manager.
    	if (savedState != null) {
			try {
            	Method restoreAllState = getSupportFragmentManager().getClass().getDeclaredMethod("restoreAllState", Parcelable.class, FragmentManagerNonConfig.class);
            	restoreAllState.setAccessible(true);
            	// Fragment state is read from the bundle key the support library uses; null is
            	// passed for the non-config part.
            	restoreAllState.invoke(getSupportFragmentManager(), savedState.getParcelable("android:support:fragments"), null);
			} catch (Exception e) {
				Log.e(TAG, "Failed to restore state", e);
				savedState = null;
			}
    	}
    	return savedState;
	}
	
	public void updateDisplayMetrics() {
        // The Resources object's own DisplayMetrics is changed in place, so every later read of it
        // sees these values.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        displayMetrics.densityDpi = 426;
        // With DENSITY_DEFAULT of 160, density becomes 426 / 160 = 2.6625.
        displayMetrics.density = displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        // Scaled density equals density, so sp and dp give the same size.
        displayMetrics.scaledDensity = displayMetrics.density;
        displayMetrics.widthPixels = ScreenWidth;
        displayMetrics.heightPixels = ScreenHeight;
        displayMetrics.xdpi = displayMetrics.densityDpi;
        displayMetrics.ydpi = displayMetrics.densityDpi;
	}
	
    /**
     * Targets an explicit activity in another package, passing the uri and this package name as
     * extras and an apk-scheme Uri with a fixed authority as data; startActivity reaches
     * startActivityForResult, where the foreign package takes the normal Android path.
     */
    public void deepLink(String uri) {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("apk").authority("com.lorletix.browser");
        final Uri deepLinkUri = uriBuilder.build();
        final Intent intent = new Intent();
        intent.setClassName("com.lorletix.vrshell", "com.lorletix.vrshell.MainActivity");
        intent.putExtra("uri", uri);
        intent.putExtra("intent_pkg", getPackageName());
        intent.setData(deepLinkUri);
        startActivity(intent);
    }

  /**
   * Returns a new wrapper on every call.
   */
  public Context getPopupWindowContext(final boolean hidePopups) {
    return new PopupWindowContextWrapper(BaseActivity.this, hidePopups);
  }

  // Helper class to inject VrWindowManager via getSystemService
  private class PopupWindowContextWrapper extends ContextWrapper {
    private boolean mHidePopups;

    public PopupWindowContextWrapper(Context context, boolean hidePopups) {
      super(context);
      mHidePopups = hidePopups;
    }

    @Override
    public Object getSystemService(String name) {
      // Only window-service requests made while PopupWindow code is on the stack get the
      // VrWindowManager; all other lookups get the normal service.
      if (name == Context.WINDOW_SERVICE && calledFromPopupWindow())
        return new VrWindowManager(this, (WindowManager)super.getSystemService(name), mHidePopups);
      return super.getSystemService(name);
    }

    private boolean calledFromPopupWindow() {
      for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
        // Exact class-name match, so frames from nested or subclassed popup classes with other
        // names do not count.
        if (ste.getClassName().equals(PopupWindow.class.getName()))
          return true;
      }
      return false;
    }
  }

  /**
   * Follows getBaseContext through nested ContextWrapper layers until a BaseActivity is found;
   * null input, or a context that is not a wrapper, yields null.
   */
  public static BaseActivity getBaseActivity(Context context) {
    if (context == null)
      return null;
    else if (context instanceof ContextWrapper) {
      if (context instanceof BaseActivity)
        return (BaseActivity)context;
      return getBaseActivity(((ContextWrapper) context).getBaseContext());
    }
    return  null;
  }

  /**
   * Falls back to the given context when no BaseActivity is found or an exception is thrown.
   */
  public static Context getPopupContext(Context context, boolean hidePopups) {
    try {
      BaseActivity baseActivity = getBaseActivity(context);
      if (baseActivity != null)
        context = baseActivity.getPopupWindowContext(hidePopups);
    } catch (Exception e) {
        Log.e(TAG, "Error thrown getting popup context", e);
    }
    return context;
  }

  /**
   * The most recently created activity, set in onCreate and used by the static native keyboard
   * callbacks.
   */
  public static BaseActivity Instance;
}
