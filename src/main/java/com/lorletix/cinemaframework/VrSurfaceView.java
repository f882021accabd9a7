/*
 * A SurfaceView whose getHolder returns its own holder, backed by a Surface built on a static
 * SurfaceTexture that is set from outside. On window attach, create wraps that texture in a
 * Surface, sends the frame size to Unity as a message, and calls surfaceCreated on every
 * registered callback. On detach, release calls surfaceDestroyed, sends a zero size and releases
 * the Surface. The texture is read at attach time, so one set afterwards is used only from the
 * next attach.
 */
package com.lorletix.cinemaframework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class VrSurfaceView extends SurfaceView 
{
	/**
	 * Shared by every instance; create reads it through nativePrepareNewVideo each time a view
	 * attaches.
	 */
	private static SurfaceTexture _ExternalTexture = null;

	public static void setExternalTexture(SurfaceTexture _ExternalTexture)
	{
		VrSurfaceView._ExternalTexture = _ExternalTexture;
	}
	
	private VrSurfaceHolder mVrSurfaceHolder = new VrSurfaceHolder();
	
	private class VrSurfaceHolder implements SurfaceHolder
	{
		private ArrayList<Callback> mCallbacks = new ArrayList<Callback>();
		Surface mSurface;
		/**
		 * Starts at BaseActivity's screen size as read when the holder is built; setFixedSize
		 * overwrites only right and bottom, so left and top stay 0 and width() equals the given
		 * width.
		 */
		Rect mSurfaceFrame = new Rect(0,0,BaseActivity.ScreenWidth,BaseActivity.ScreenHeight);
        
		@Override
		public void addCallback(Callback callback) {
			// A callback added after create gets surfaceCreated at once, and it is also stored so
			// that later create and release calls reach it.
			if(mSurface != null) {
				callback.surfaceCreated(this);
			}

			mCallbacks.add(callback);
		}

		@Override
		public boolean isCreating() {
			// True whenever no Surface exists, both before the first attach and after a detach.
			return (mSurface == null);
		}

		@Override
		public void removeCallback(Callback callback) {
			mCallbacks.remove(callback);	
		}

		@Override
		public void setFixedSize(int width, int height) {
			mSurfaceFrame.right = width;
			mSurfaceFrame.bottom = height;
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return mSurface.lockCanvas(dirty);
		}

		@Override
		@Deprecated
		public void setFormat(int format) {
		}
	
		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Canvas lockCanvas() {
			return mSurface.lockCanvas(null);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			mSurface.unlockCanvasAndPost(canvas);
		}

		@Override
		public Rect getSurfaceFrame() {
			return mSurfaceFrame;
		}

		@Override
		public Surface getSurface()
		{
			return mSurface;
		}
		
		public void release()
		{
			// Notify app that surface is going away
			for(Callback callback : mCallbacks)
			{
				callback.surfaceDestroyed(this);
			}
			
			// Zero width and height tell the Unity side the video surface is gone; rotation and
			// duration are always sent as 0.
			nativeSetVideoSize(0, 0, 0, 0);
			
			// Now ditch the entire surface
			mSurface.release();
			mSurface = null;
		}
		
		public void create()
		{
			SurfaceTexture externalTexture = nativePrepareNewVideo();
			// The size goes out before the Surface exists and before callbacks run; for a
			// 1920x1080 frame the message is "1920,1080,0,0".
			nativeSetVideoSize(mSurfaceFrame.width(), mSurfaceFrame.height(), 0, 0);
			mSurface = new Surface(externalTexture);


			// Notify listeners that the surface is created
			for(Callback callback : mCallbacks)
			{
				callback.surfaceCreated(this);
			}
		}
	}
	
	public static void nativeSetVideoSize(int width, int height, int rotation, int duration)
	{
		// The four values are joined into one comma-separated string because UnitySendMessage
		// passes a single string argument to the named method on the named GameObject.
		UnityPlayer.UnitySendMessage("CinemaFramework", "nativeSetVideoSize", String.format("%d,%d,%d,%d", width, height, rotation, duration));
	}

	public static SurfaceTexture nativePrepareNewVideo()
	{
		// Returns whatever setExternalTexture stored last, or null if it was never called.
		return VrSurfaceView._ExternalTexture;
	}
	
	///
	/// Standard SurfaceView constructors
	///
	
	public VrSurfaceView(Context context) {
		super(context);
	}

	public VrSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VrSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VrSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	///
	/// Overload get holder to return our overloaded SurfaceHolder
	///
	
	@Override
	public SurfaceHolder getHolder() {
		// Callers that register through getHolder are driven by attach and detach, not by the
		// view's own window surface.
		return mVrSurfaceHolder;
	}


	///
	/// Window lifetime management
	///

	@Override
	protected void onAttachedToWindow()
	{
		Log.d("VrSurfaceView", "onAttachedToWindow");

		// Tell the new surfaceholder to kick off all the callbacks
		mVrSurfaceHolder.create();
	}

	/**
	 * The body is empty and super is not called, so window visibility changes leave the surface
	 * alone.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {

	}


	/**
	 * Ignores its argument and skips super, so the view's visibility cannot be changed through
	 * this method.
	 */
	@Override
	public void setVisibility(int visibility) {

	}
	
	@Override
	protected void onDetachedFromWindow() {

		Log.d("VrSurfaceView", "onDetachedFromWindow");

		// Callbacks hear surfaceDestroyed before the Surface is released, so they can stop drawing
		// to it first.
		mVrSurfaceHolder.release();
	}
	
	///
	/// Overrides that intentionally do nothing
	///
	
	@Override
	public void setZOrderMediaOverlay(boolean isMediaOverlay) {
	}

	@Override
	public void setZOrderOnTop(boolean onTop) {
	}
	
	@Override
	public void setSecure(boolean isSecure) {
	}
}
