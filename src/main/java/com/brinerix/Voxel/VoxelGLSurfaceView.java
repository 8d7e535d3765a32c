/*
 * A GLSurfaceView that owns a VoxelRenderer, forwards touch input to native code and decides when
 * the render thread may pause and resume. onPause, lockScreen and loseFocus each clear one of
 * three conditions and set waitingToResume. onResume, unlockScreen and gainFocus restore their
 * condition and call CheckResume, which queues doResume only when all three hold. Pause,
 * gameplay-pause and resume calls go through queueEvent, so the renderer's native calls run on the
 * render thread. Touches become begin, moved, end or cancel events with a pointer id, event time
 * and coordinates.
 */
package com.brinerix.Voxel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public class VoxelGLSurfaceView extends GLSurfaceView
{
	private boolean multiTouchEnabled = false;

	/**
	 * The touch codes as computed are begin 0, moved 1, end 3 and cancel 4; these are the eventid
	 * values touchEvent receives.
	 */
	private final int TVA_TOUCH_BEGIN = 0;
	private final int TVA_TOUCH_MOVED = TVA_TOUCH_BEGIN + 1;
	private final int TVA_TOUCH_END = TVA_TOUCH_MOVED+2;
	private final int TVA_TOUCH_CANCEL = TVA_TOUCH_END+1;
	/**
	 * Every condition starts true and waitingToResume starts false, so CheckResume queues no
	 * resume until some pause, lock or focus loss has happened.
	 */
	private boolean hasGainedFocus = true;
	private boolean didRecieveOnResume = true;
	private boolean isScreenUnlocked = true;
	private boolean waitingToResume = false;
	private VoxelRenderer mRenderer;
	private VoxelContextFactory ctxFactory;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public VoxelGLSurfaceView(Context ctx){
		super(ctx);

		if(Defines.ACTIVE_SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB){
			setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE);
			setPreserveEGLContextOnPause(true);
		}
		
		mRenderer = new VoxelRenderer();

		// The context factory is handed the renderer and must be installed before setRenderer,
		// since GLSurfaceView rejects a context factory set after the renderer.
		ctxFactory = new VoxelContextFactory(mRenderer);
		setEGLContextFactory(ctxFactory);
		setRenderer(mRenderer);
		// Only devices reporting distinct multitouch use the per-pointer path in onTouchEvent; the
		// others go through onSingleTouchEvent with pointer id 0.
		if (ctx.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)){
			multiTouchEnabled = true;
		}
	}

	public static GL10 GetGLContext(){
		return VoxelRenderer.myGL;
	}

	public void onResume(){
		super.onResume();
		if(!didRecieveOnResume){
			didRecieveOnResume = true;
		}
		// Resumes the native side only if a pause left waitingToResume set and focus and unlock
		// also hold.
		CheckResume();

	}

	public void onPause(){
		super.onPause();
		//once you pause, the app will be oblivoius to anything you send it until it recieves an onResume
		didRecieveOnResume = false;
		waitingToResume = true;
		// onPause on the view returns right away, so the native pause is queued to run on the
		// render thread.
		queueEvent( new Runnable(){
			@Override
			public void run(){
				//render thread has to pause too!
				mRenderer.doPause();
			}
		});
	}
	
	public void lockScreen(){
		isScreenUnlocked = false;
		waitingToResume = true;
	}
	
	public void unlockScreen(){
		if(!isScreenUnlocked){
			isScreenUnlocked = true;
			CheckResume();
		}
	}

	public void loseFocus(){
		hasGainedFocus = false;
		waitingToResume = true;
		// Gameplay is paused only while the screen is unlocked and onResume was received. The
		// queued task skips the pause while IsContextAlive is false, which is between
		// flagContextCreated and the next onSurfaceCreated.
		if(isScreenUnlocked && didRecieveOnResume){
			queueEvent( new Runnable(){
				@Override
				public void run(){
					//do this now and ask questions later
					if(mRenderer.IsContextAlive()){
						mRenderer.doPauseGamePlay();
					}
				}
			});
		}

	}
	
	public void gainFocus(){
		if(hasGainedFocus == false){
			hasGainedFocus = true;
			CheckResume();
		}
	}

	public void CheckResume(){
		Log.d("VoxelEngine",String.format("waiting:%b,focus:%b,didResume:%b,isUnlocked:%b",waitingToResume,hasGainedFocus,didRecieveOnResume,isScreenUnlocked));
		// Example: after onPause and then onResume, with focus kept and the screen unlocked, all
		// four values are true, so one resume is queued. waitingToResume is then cleared, so later
		// calls queue nothing until the next pause.
		if(waitingToResume && hasGainedFocus && didRecieveOnResume && isScreenUnlocked){
			queueEvent( new Runnable(){
				@Override
				public void run(){
					//resume on the render thread
					mRenderer.doResume();
				}
			});
			waitingToResume =  false;
		}
	}


	/**
	 * Maps only the four basic actions; anything else, such as a pointer-down with an index in its
	 * high bits, gives -1.
	 */
	private int ConvertAction(int MotionAction){
		int retAction = -1;
		switch(MotionAction){
			case MotionEvent.ACTION_DOWN:
				retAction = TVA_TOUCH_BEGIN;
				break;
			case MotionEvent.ACTION_MOVE:
				retAction = TVA_TOUCH_MOVED;
				break;
			case MotionEvent.ACTION_UP:
				retAction = TVA_TOUCH_END;
				break;
			case MotionEvent.ACTION_CANCEL:
				retAction = TVA_TOUCH_CANCEL;
				break;
			default:
				break;
		}
		return retAction;
	}


	public boolean onSingleTouchEvent(MotionEvent event){
		boolean ret = false;
		int touchAction = ConvertAction(event.getAction());
		// Unmapped actions return false, so the view does not consume that event.
		if(touchAction != -1){
			touchEvent(touchAction, 0, event.getEventTime(), 
					event.getX(), event.getY());
			ret = true;
		}
		return ret;
	}


	@TargetApi(Build.VERSION_CODES.FROYO)
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		// A touch while waiting is taken as proof that the app is visible, so all three conditions
		// are forced true and the resume goes through at once.
		if(waitingToResume){
			hasGainedFocus = true;
			didRecieveOnResume = true;
			isScreenUnlocked = true;
			CheckResume();
		}
		if(multiTouchEnabled == false){
			ret = this.onSingleTouchEvent(event);
		}else{
			int pointer_count;
			// getActionMasked strips the pointer-index bits, and getActionIndex then tells which
			// pointer went down or up.
			final int maskedAction = event.getActionMasked();
			switch(maskedAction){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:{
													 final int pointerIndex = event.getActionIndex();
													 final int touchID = event.getPointerId(pointerIndex);
													 touchEvent(TVA_TOUCH_BEGIN,touchID,
															 event.getEventTime(),
															 event.getX(pointerIndex),
															 event.getY(pointerIndex));
													 break;
												 }
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:{
												   final int pointerIndex = event.getActionIndex();
													 final int touchID = event.getPointerId(pointerIndex);
												   touchEvent(TVA_TOUCH_END,touchID,
														   event.getEventTime(),
														   event.getX(pointerIndex),
														   event.getY(pointerIndex));
												   break;
											   }
			// A move event carries every active pointer, so each one gets its own moved event
			// under its own id.
			case MotionEvent.ACTION_MOVE:
											   pointer_count = event.getPointerCount();
											   for(int i = 0; i < pointer_count; ++i){
												   final int touchID = event.getPointerId(i);
												   touchEvent(TVA_TOUCH_MOVED,touchID,
														   event.getEventTime(),
														   event.getX(i),
														   event.getY(i));
											   }
											   break;
			case MotionEvent.ACTION_CANCEL:{
											   // A cancel ends every active pointer.
											   for(int pointerIndex = 0; pointerIndex < event.getPointerCount(); ++pointerIndex){
												   final int touchID = event.getPointerId(pointerIndex);
												   touchEvent(TVA_TOUCH_CANCEL,touchID,
														   event.getEventTime(),
														   event.getX(pointerIndex),
														   event.getY(pointerIndex));
											   }
											   break;
										   }

			}
		}
		// The multitouch path always reports the event as consumed, even for actions it ignores.
		return ret;
	}

	private static native void touchEvent(int eventid,int tID, float timestamp, 
			float x, float y);
}
