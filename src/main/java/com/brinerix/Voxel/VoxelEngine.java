/*
 * Hosts the native voxel game as an Android activity. A static block loads the engine library, and
 * onCreate builds a FrameLayout around a VoxelGLSurfaceView. Lifecycle, key and focus events are
 * then passed to the GL view, native callbacks, ads, analytics and FacebookController. Static
 * entry points reach the running instance through the shared field app, and most of them post
 * Message objects to handlers, so dialogs, store links and language changes run on the activity's
 * looper. Dialogs are managed by id: onCreateDialog builds them when first shown, and
 * RemoveDialogs drops them on pause, stop and destroy. If the library fails to load, setup is
 * skipped and only a close-to-quit error dialog is queued.
 */
package com.brinerix.Voxel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.brinerix.Voxel.licencing.ArmServiceConnection;
import com.brinerix.Voxel.licencing.LicenseCheck;
import com.brinerix.Voxel.util.TextureUtils;
import com.brinerix.Voxel.util.VoxelExceptionHandler;

public class VoxelEngine extends Activity
{
	/**
	 * Set in onCreate and read by the static entry points below, so those entry points may only
	 * run after onCreate has assigned it; it is never cleared here, since onDestroy ends the
	 * process.
	 */
	public static VoxelEngine app = null;

	/**
	 * True only when the configuration reports an xlarge screen layout. It stays false after a
	 * failed library load, because that branch of onCreate skips the check.
	 */
	private boolean isTablet = false;
	
	public VoxelGLSurfaceView GetGlSurfaceView()
	{
		return mGLView;
	}
	
	public FrameLayout GetMainLayout()
	{
		return mainLayout;
	}
	
	//menu/dialog handling
	public static final int DIALOG_UPGRADE = -1175037400;
	public static final int DIALOG_UPGRADE_SOCIAL = 1814664627;
	/**
	 * Small positive ids are the managed dialog ids passed to removeDialog and matched in
	 * onCreateDialog; the two upgrade ids above are matched the same way.
	 */
	public static final int DIALOG_QUIT_CONFIRM = 1;
	public static final int DIALOG_CUSTOM = 2;
	public static final int DIALOG_NEWS_FEED = 3;
	public static final int DIALOG_TWITTER_LOGIN = 4;
	public static final int DIALOG_TWITTER_POST = 5;
	public static final int DIALOG_FACEBOOK_REQUIRE_LOGIN = 6;
	public static final int DIALOG_ERROR_AND_QUIT = 7;
	/**
	 * ACTION_ codes travel in Message.what to the handlers held in handlers. For example,
	 * CustomDialogHandler receives ACTION_SHOW together with the data bundle built by
	 * ShowCustomDialogWithLink.
	 */
	public static final int ACTION_HIDE = -280979825;
	public static final int ACTION_SHOW = -679206129;
	public static final int ACTION_LOAD_URL = -337930483;
	public static final int ACTION_DESTROY = -1452910348;
	public static final int ACTION_UPDATE = 1988980932;
	
	/**
	 * Written only by the static initializer, before any instance exists. onCreate and onStart
	 * read it to skip the calls that need the engine library, since calling a native method whose
	 * library is not loaded throws UnsatisfiedLinkError.
	 */
	private static  boolean FAILED_TO_LOAD_LIBRARY = false;
	
	static 
	{
		String libName = "VoxelEngine";
		
		try
		{
			// Runs once when the class loads, before onCreate. The name maps to the platform file
			// libVoxelEngine.so, so a missing or incompatible native build lands in the catch
			// below instead of failing class initialisation.
			System.loadLibrary(libName);
		}
		catch(UnsatisfiedLinkError err)
		{
			Log.e("VoxelEngine", String.format("Failed loading Library %s - UnsatisfiedLinkError: %s", libName, err.getMessage()));
			FAILED_TO_LOAD_LIBRARY = true;
		}
	}
	
	/**
	 * Registered in onCreate only on the success path, so onDestroy checks it for null before
	 * unregistering.
	 */
	private BroadcastReceiver mReceiver = null;
	/**
	 * Stays null when the library failed to load, which is why the lifecycle and focus methods
	 * check it before use.
	 */
	private VoxelGLSurfaceView mGLView = null;
	private FrameLayout mainLayout = null;
	private VoxelApplication application = null;
	
	/**
	 * One-shot input for the DIALOG_CUSTOM branch of onCreateDialog(int): that branch reads it and
	 * sets it back to null, so a later dialog cannot reuse a stale title or URL.
	 */
	public Bundle customMessageBundle = null;
	
	//ad support objects
	public VoxelAdsHandler adSpaceHandler = new VoxelAdsHandler();
	
	//social objects
	public NewsFeedHandler newsFeedHandler = new NewsFeedHandler();
	public VoxelWebViewDialog twitterLogin = new VoxelWebViewDialog("twitter_login.html");
	public VoxelWebViewDialog twitterPost = new VoxelWebViewDialog("twitter_post.html");
	public AppHandlers handlers = new AppHandlers();
	public Handler UpsideDownHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
		}
	};
	/**
	 * Lets the static GameDidFinishLoading trigger VoxelAds.AppDidWake on the thread that created
	 * this activity. A Handler built with no Looper argument binds to the constructing thread's
	 * looper.
	 */
	private Handler GameFinishedLoadingHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			VoxelAds.AppDidWake();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// app must still be unset when an activity is created; the process exit in onDestroy gives
		// each launch a fresh static field.
		assert( app == null );
		app = this;
		
		VoxelExceptionHandler.WatchThread("VoxelRenderer");
		
		application = (VoxelApplication) getApplication();
		
		// On load failure only the error dialog message is queued, and it is handled after
		// onCreate returns. The GL view, receiver, layout and native language setup are all
		// skipped, so their fields stay null.
		if ( FAILED_TO_LOAD_LIBRARY )
		{
			handlers.ErrorAndQuitHandler.sendEmptyMessage( DIALOG_ERROR_AND_QUIT );
			super.onCreate(savedInstanceState);
		}
		else
		{
			// If this is the full version, sync the user data from the Lite version.
			if ( Defines.currentBuild == Defines.BuildType.VOXEL_MARKET_FULL )
			{
				LiteUserDataContentProvider.SyncDataFromLite();
			}
			
			// SCREEN_ORIENTATION_SENSOR_LANDSCAPE needs API level 9; on older versions the
			// requested orientation is left unchanged.
			if (Defines.ACTIVE_SDK_VERSION >= Build.VERSION_CODES.GINGERBREAD)
			{
				// Lock the app to landscape, following the sensor
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			
			//set the language before handling anything else
			InitialiseLanguage();

			//capture input from the volume up and down buttons
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			// Initialise the texture utilities before the render view is created
			TextureUtils.Initialise();

			// Called after the language and texture setup but before the FacebookController hook
			// and setContentView.
			super.onCreate(savedInstanceState);

			// Let the Facebook controller hook into the activity lifecycle.
			FacebookController.GetInstance().onCreate(this, savedInstanceState);
			
			// create the OpenGL view we will render to.
			mGLView = new VoxelGLSurfaceView(this);

			// Set the game to keep the screen on.
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			//map out the screen intents
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);

			//establish a screen receiver to capture the state of the screen
			mReceiver = new ScreenReceiver();
			// Receives screen on, screen off and user-present broadcasts until onDestroy
			// unregisters it.
			registerReceiver(mReceiver, filter);

			//create the params for the layout being used
			WindowManager.LayoutParams paramsFF = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
			paramsFF.gravity = Gravity.CENTER;

			mainLayout = new FrameLayout(this);
			mainLayout.setLayoutParams(paramsFF);
			// The GL view is the first child of the FrameLayout, so views added later through
			// GetMainLayout are drawn on top of it.
			mainLayout.addView(mGLView);

			setContentView(mainLayout);

			// Check if we are running on a tablet.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				isTablet = true;
			}

			if (Defines.LiteVersion) 
			{
				ApplifierController.Init(this);
			}

			// Ads are initialised last, once the layout exists. The matching VoxelAds.AppDidWake
			// comes later from GameFinishedLoadingHandler, not from onResume.
			VoxelAds.Initialise(this);
		}
	}
	
	public float GetPixelScalingForScreenDensity()
	{
		// Returns the logical density factor, which is 1.0 at 160 dpi. A 240 dpi screen gives 1.5,
		// so a 48-pixel base size becomes 72 pixels.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;	
	}
	
	public boolean IsRunningOnTablet()
	{
		return isTablet;
	}
	
	/**
	 * removeDialog discards the cached instance of each id, so onCreateDialog builds it afresh the
	 * next time it is shown. The error-and-quit and DRM error dialogs are not in this list, so
	 * they stay up across pause and stop.
	 */
	private void RemoveDialogs()
	{
		FacebookController.DismissAnyDialog();
		
		removeDialog(DIALOG_CUSTOM);
		removeDialog(DIALOG_QUIT_CONFIRM);
		removeDialog(DIALOG_NEWS_FEED);
		removeDialog(DIALOG_TWITTER_LOGIN);
		removeDialog(DIALOG_TWITTER_POST);
		removeDialog(DIALOG_FACEBOOK_REQUIRE_LOGIN);
		removeDialog(DIALOG_UPGRADE);
		removeDialog(DIALOG_UPGRADE_SOCIAL);
	}

	@Override
	protected void onPause()
	{
		// Pause order: dialogs are removed, music fades, the GL view pauses, then
		// VoxelAds.AppDidSleep is called.
		super.onPause();

		RemoveDialogs();
		AudioPlayer.FadeOutMusic();

		if (mGLView != null)
		{
			mGLView.onPause();
		}

		VoxelAds.AppDidSleep();
	}

	@Override
	protected void onResume() 
	{    
		super.onResume();
		
		ApplifierController.DoOnResume();
		
		if (mGLView != null)
		{
			// Resumes the view paused in onPause; the view is null when the library failed to
			// load.
			mGLView.onResume();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		FlurryAgent.setLogEnabled(false);
		// The session opened here is closed in onStop. The key needs the engine library.
		if (!FAILED_TO_LOAD_LIBRARY)
			FlurryAgent.onStartSession(this, Defines.GetFlurryKey());
		FacebookController.GetInstance().onStart();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		
		// RemoveDialogs runs on pause, stop and destroy; removing an id that has no managed dialog
		// does nothing.
		RemoveDialogs();
		FacebookController.GetInstance().onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Null when onCreate took the library-failure path and never registered the receiver. It
		// is cleared after unregistering, so a second pass here skips the call.
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		RemoveDialogs();
		newsFeedHandler.DoDestroyNewsFeed();

		// Ends the whole process after cleanup, so the next launch reloads the native library and
		// starts with app and FAILED_TO_LOAD_LIBRARY reset.
		System.exit(0);
	}
	
	public void allowGameStart()
	{
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Every activity result is forwarded to FacebookController, whatever its request code.
		FacebookController.GetInstance().onActivityResult(this, requestCode, resultCode, data );
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		FacebookController.GetInstance().onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// BACK, MENU and SEARCH are consumed on key down with no action, so their work happens
		// once, in onKeyUp. Every key handled here returns true; other keys get the base class
		// result.
		boolean result = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_POWER:

			// Only a long press of a system power key is acted on here. onKeyUp also calls
			// powerPressed whenever a system power key is released.
			if (event.isSystem() && event.isLongPress())
			{
				powerPressed();
			}

			break;

		default:

			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// A canceled release does not reach native code, so only a completed press calls
			// backPressed.
			if (!event.isCanceled())
			{
				backPressed();
			}
			
			break;
			
		case KeyEvent.KEYCODE_MENU:
			if (!event.isCanceled())
			{
				menuPressed();
			}
			break;

		case KeyEvent.KEYCODE_SEARCH:
			break;
			
		case KeyEvent.KEYCODE_POWER:
			// Unlike onKeyDown, any system power release counts here, not only a long press.
			if (event.isSystem())
			{
				powerPressed();
			}
			break;

		default:
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyLongPress(int keycode, KeyEvent event)
	{
		return super.onKeyLongPress(keycode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// The GL view is told about the focus change before the base class runs; this step is
		// skipped when no view was created.
		if (mGLView != null)
		{
			if (!hasFocus)
			{
				mGLView.loseFocus();
			}
			else
			{
				mGLView.gainFocus();
			}
		}

		super.onWindowFocusChanged(hasFocus);
	}
	
	public static void ShowQuitDialog()
	{
		// Only queues ACTION_HIDE for QuitDialogHandler and returns at once; the handler decides
		// what happens on the main thread.
		app.handlers.QuitDialogHandler.sendEmptyMessage( ACTION_HIDE );
	}
	
	public static void Sleep()
	{
		// moveTaskToBack(true) sends the whole task to the background without finishing it, so
		// onPause and onStop follow but not onDestroy.
		app.moveTaskToBack(true);
	}
	
	public static void KillGame()
	{
		// finish leads to onDestroy, which exits the process.
		app.finish();
	}
	
	public static void ShowApplifierMoreGames()
	{
		app.handlers.ApplifierHandler.sendEmptyMessage(ACTION_SHOW);
	}
	
	@Override
	public void onLowMemory()
	{
		// Only records an analytics event; no memory is released here.
		FlurryAgent.logEvent("LOW_MEMORY_WARNING");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		// Ids are tested in a fixed order. The named dialogs come first, then DRM error ids, but
		// only while a DRM scheme is active, then DIALOG_CUSTOM and DIALOG_ERROR_AND_QUIT. Any
		// other id falls through to a generic error dialog.
		if (id == DIALOG_QUIT_CONFIRM)
		{
			int title_id = R.string.quit_message;
			int dialog_yes_id = R.string.quit_yes;
			int dialog_no_id =  R.string.quit_no;
			
			// Not cancelable, so it closes only through Yes, which ends the game via KillGame, or
			// No, which dismisses it and keeps the cached dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder( app );
			builder.setMessage( getString( title_id ) )
			.setCancelable( false )
			.setPositiveButton( dialog_yes_id, new DialogInterface.OnClickListener()
					{
				public void onClick( DialogInterface dialog, int id )
				{	
					KillGame();
				}
					} )
					.setNegativeButton( dialog_no_id, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int id )
						{
							dialog.dismiss();
						}
					}

			);
			
			dialog = builder.create();
		}
		else if (id == DIALOG_NEWS_FEED)
		{
			// The news feed and the two web-view dialogs supply their own Dialog objects; this
			// method only hands them to the activity's dialog manager.
			dialog = newsFeedHandler.GetDialog();
		}
		else if (id == DIALOG_TWITTER_LOGIN )
		{
			dialog = twitterLogin.GetDialog();
		}
		else if (id == DIALOG_TWITTER_POST )
		{
			dialog = twitterPost.GetDialog();
		}
		else if (id == DIALOG_UPGRADE)
		{	
			dialog = CreateDialogUpgrade(id, R.string.UPGRADE_TITLE, R.string.UPGRADE_MESSAGE, R.string.UPGRADE_POSITIVE_BUTTON, R.string.UPGRADE_NEGATIVE_BUTTON);
		}
		else if (id == DIALOG_UPGRADE_SOCIAL)
		{
			dialog = CreateDialogUpgrade(id, R.string.UPGRADE_TITLE, R.string.UPGRADE_SOCIAL_MESSAGE, R.string.UPGRADE_SOCIAL_POSITIVE_BUTTON, R.string.UPGRADE_SOCIAL_NEGATIVE_BUTTON);
		}
		else if (Defines.ActiveDRM != Defines.DRM.NONE && IsDRMErrorMessage(id))
		{
			// Reached only when a DRM scheme is active and its checker recognises the id. The
			// title and text come from LicenseCheck or ArmServiceConnection, depending on
			// Defines.ActiveDRM.
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			final int alertDialogIcon = R.drawable.alert_dialog_icon;
			final String title = GetDRMErrorTitle(id);
			final String message = GetDRMErrorDescription(id);
			final int DIALOG_OK = R.string.DIALOG_OK;
			final String strOk = getString(DIALOG_OK);
			
			builder.setIcon(alertDialogIcon);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(strOk, new DialogInterface.OnClickListener()
													  {
														  public void onClick(DialogInterface dialog, int whichButton)
														  {
															VoxelEngine.KillGame();
														  }
													  }
			);
		
			// Back, menu or search pressed down while the dialog shows ends the game. Returning
			// false still lets the dialog process the key as usual.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener()
									 {
										@Override
										public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
										{
											switch(event.getAction())
											{
											case KeyEvent.ACTION_DOWN:
												switch(keyCode)
												{										
												case KeyEvent.KEYCODE_BACK:		
												case KeyEvent.KEYCODE_MENU:		
												case KeyEvent.KEYCODE_SEARCH:
													VoxelEngine.KillGame();
													break;
												
												default:
													break;
												}
											}
											
											return false;
										}
									 }
			);
			
			// Every way out of this dialog ends the game: the OK button, the keys above, and
			// cancelling.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												VoxelEngine.KillGame();
											}
										}
			);
			
			dialog = builder.create();
		}
		else if (id == DIALOG_CUSTOM)
		{
			// Empty defaults apply when customMessageBundle is null, giving a plain dialog with no
			// title, message or button text.
			String title = "";
			String message = "";
			String confirm = "";
			String cancel = null;
			String url = null;
			  		
			if (customMessageBundle != null)
			{
				// Bundle.getString returns null for a missing key, so title, message or confirm
				// can become null here even when a bundle was set.
				title = customMessageBundle.getString("title");
				message = customMessageBundle.getString("message");
				confirm = customMessageBundle.getString("confirm");
				if(customMessageBundle.containsKey("url"))
				{
					url = customMessageBundle.getString("url");
				}
				if(customMessageBundle.containsKey("cancel"))
				{
					cancel = customMessageBundle.getString("cancel");
				}
				customMessageBundle = null;
			}
				  			
			// A URL selects the variant with a browser link and an optional cancel button. Without
			// one, only a confirm button is built and any cancel text is ignored.
			if (url == null)
			{
				dialog = CreateCustomDialog(title, message, confirm);   		
			}
			else
			{
				dialog = CreateCustomDialogWithWebLink(title, message, confirm, cancel, url);
			}
		}
		else if (id == DIALOG_ERROR_AND_QUIT)
		{
			// This is the dialog queued by onCreate when the native library fails to load, and it
			// shows the unsupported-CPU texts.
			final String title = getString(R.string.UNSUPPORTED_CPU_TITLE);
			final String message = getString(R.string.UNSUPPORTED_CPU_MESSAGE);
			final String close = getString(R.string.UNSUPPORTED_CPU_CLOSE); 
			final int icon = R.drawable.alert_dialog_icon;

			AlertDialog.Builder builder = new AlertDialog.Builder( app );
			builder.setIcon(icon);
			builder.setTitle(title);
			builder.setMessage(message);
			// Not cancelable, so back does not dismiss it; the key listener and the close button
			// both end the game instead.
			builder.setCancelable(false);
			builder.setNeutralButton(close, new DialogInterface.OnClickListener()
							 {
								 public void onClick( DialogInterface dialog, int id )
								 {	
									 KillGame();
								 }
							 }
			);
			  			
			builder.setOnKeyListener(new DialogInterface.OnKeyListener()
									 {
										@Override
										public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
										{
											switch(event.getAction())
											{
											case KeyEvent.ACTION_DOWN:
												switch(keyCode)
												{										
												case KeyEvent.KEYCODE_BACK:		
												case KeyEvent.KEYCODE_MENU:		
												case KeyEvent.KEYCODE_SEARCH:
													VoxelEngine.KillGame();
													break;
												
												default:
													break;
												}
											}
											
											return false;
										}
									 }
					  );
										
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												VoxelEngine.KillGame();
											}
										}
					  );
			  			
			dialog = builder.create();
		}
		else
		{
			// Any id with no branch above gets this fixed English error with an OK button that
			// only dismisses it. That includes DRM ids when no DRM scheme is active.
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage("An unknown error has occured")
			.setCancelable( false )
			.setPositiveButton( getString( R.string.DIALOG_OK ), new DialogInterface.OnClickListener()
					{
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.dismiss();
				}
					}
			).setTitle("Error");
			
			dialog = builder.create();
		}
		
		return dialog;
	}
	 
	 /**
	  * Shared by DIALOG_UPGRADE and DIALOG_UPGRADE_SOCIAL, which differ only in the string
	  * resources passed. Each exit path calls dismissDialog, which hides the dialog but keeps it
	  * cached, whereas RemoveDialogs discards it.
	  */
	 private AlertDialog CreateDialogUpgrade(final int dialogId, int title, int msg, int posBtn, int negBtn)
	 {
		 AlertDialog.Builder builder = new AlertDialog.Builder( this );
		 builder.setIcon( R.drawable.alert_dialog_icon );
		 builder.setTitle( getString( title ) );
		 builder.setMessage( getString( msg ) )
		 .setPositiveButton(getString( posBtn ), new DialogInterface.OnClickListener()
											   {
										public void onClick( DialogInterface dialog, int whichButton )
										{
											new MetricsTracker("");
									        // Starts a browser intent for the full-version link,
									        // then dismisses the dialog.
									        OpenUpgradeStore();
									        app.dismissDialog(dialogId);
										 }
											   }
							)
							.setNegativeButton(getString( negBtn ), new DialogInterface.OnClickListener()
											   {
										public void onClick( DialogInterface dialog, int whichButton )
										{
									        app.dismissDialog(dialogId);
										}
											   }
								   );
						 
		 builder.setOnKeyListener(new DialogInterface.OnKeyListener()
								  {
									 @Override
									 public boolean onKey (DialogInterface arg0, int keyCode, KeyEvent event)
										{
											switch(event.getAction())
											{
											case KeyEvent.ACTION_DOWN:
												switch(keyCode)
												{										
												// Back on key down dismisses the dialog directly;
												// returning false lets the dialog process the key
												// too.
												case KeyEvent.KEYCODE_BACK:
													app.dismissDialog(dialogId);
													break;
												
												default:
													break;
												}
											}
											
											return false;
										}
										
								  }
		 );
		 
		 builder.setOnCancelListener(new DialogInterface.OnCancelListener()
									 {
										@Override
										public void onCancel(DialogInterface dialog)
										{
											app.dismissDialog(dialogId);
										}
									 }
			);
		 						 
		 return builder.create();
	 }
	 
	 /**
	  * Confirm calls cancel rather than dismiss so that the cancel listener runs. That listener
	  * removes DIALOG_CUSTOM, so the next show rebuilds the dialog with new text instead of
	  * reusing this cached one.
	  */
	 private  Dialog CreateCustomDialog(String title, String message, String confirm)
	 {
		 AlertDialog.Builder builder = new AlertDialog.Builder( this );
		 
           builder.setTitle(title)
		          .setMessage(message)
				  .setPositiveButton(confirm, new DialogInterface.OnClickListener() 
											  {
							                       public void onClick(DialogInterface dialog, int id) 
							                       {
							                   	                dialog.cancel();
							                       }
									 			  }
          ).setOnCancelListener(new DialogInterface.OnCancelListener() 
        		         		{
							  			public void onCancel(DialogInterface dialog) 
							  			{
							  				removeDialog(DIALOG_CUSTOM);                       
							  			}
								 		}
		 );
		 
		 return builder.create();
	 }
	 
	 /**
	  * Follows the same removal rule as CreateCustomDialog. Confirm opens url in a browser and
	  * then cancels, and the optional cancel button also cancels, so both paths reach the
	  * removeDialog listener. url is final so the click listener can capture it.
	  */
	 private Dialog CreateCustomDialogWithWebLink(String title, String message, String confirm, String cancel, final String url)
	 {
		 AlertDialog.Builder builder = new AlertDialog.Builder( this );
		 
         builder.setTitle(title)
           	    .setMessage(message)
           	  	.setPositiveButton(confirm, new DialogInterface.OnClickListener() 
           	  							    {
				                             	  public void onClick(DialogInterface dialog, int id) 
				                             	  {
				                             		OpenUrlInBrowser(url); 
				                             	    dialog.cancel();
				                                  }
					  						    }
           	  			);
                
        // The negative button exists only when cancel text was given.
        if(cancel != null)
        {
        	builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() 
        			 						  {
              			                     	   public void onClick(DialogInterface dialog, int id) 
              			                     	   {
              			                     		    dialog.cancel();
              			                           }
           			 						  }
            );
          }
	          
	      builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
        		         		      {
				  						public void onCancel(DialogInterface dialog) 
				  						{
				  							removeDialog(DIALOG_CUSTOM);
				  						}
	 								  }
	      );
	          
	      return builder.create();
	 }
	
	/**
	 * The Bundle variant of onCreateDialog, available from API level 8. For DIALOG_CUSTOM it
	 * expects non-null args and lets the presence of the url key choose the variant. Every other
	 * id goes to onCreateDialog(int).
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog = null; 
		if (id == DIALOG_CUSTOM)
		{
		    String title = args.getString("title");
			String message = args.getString("message");
			String confirm = args.getString("confirm");
			String cancel = null;
			if(args.containsKey("cancel"))
			{
				cancel = args.getString("cancel");
			}
			
			if(!args.containsKey("url"))
			{
				dialog = CreateCustomDialog(title, message, confirm);
			}
			else
			{
				dialog = CreateCustomDialogWithWebLink(title, message, confirm, cancel, args.getString("url"));
			}
		}
		else
		{
			dialog = onCreateDialog(id);
		}
		
	    return dialog;
	}
	
	public static void ShowCustomDialogWithId(int msg)
	{
		 // Message.obtain takes a Message from the shared pool; the dialog id travels in what for
		 // CustomDialogWithIdHandler.
		 Message m = Message.obtain();
		 m.what = msg;
		 app.handlers.CustomDialogWithIdHandler.sendMessage(m);
	}
	
	public static void OpenStoreToUpgrade()
	{
		// Only posts to UpgradePageRequestHandler; nothing is opened on the calling thread.
		app.handlers.UpgradePageRequestHandler.sendEmptyMessage( -889275714 );
	}
	
	public static void ShowCustomDialog(String title, String message, String confirm)
	{
		// Note the argument order: in ShowCustomDialogWithLink url is third and confirm fourth.
		// Passing null url and cancel stores neither key, so the dialog gets no link and no cancel
		// button.
		VoxelEngine.ShowCustomDialogWithLink(title, message, null, confirm, null);
	}
	
	public static void ShowCustomDialogWithLink(String title, String message, String url, String confirm, String cancel)
	{
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putString("confirm", confirm);
		// Keys are written only for non-null values because the dialog code tests containsKey, not
		// null, to choose the link variant and the cancel button.
		if(url != null)
			bundle.putString("url", url);
		if(cancel != null)
			bundle.putString("cancel", cancel);
		
		Message m = Message.obtain();
		m.what = ACTION_SHOW;
		m.setData(bundle);
		
		app.handlers.CustomDialogHandler.sendMessage(m);
	}

	public void OpenUpgradeStore()
	{
		OpenUrlInBrowser(Defines.FULL_VER_MARKET_LINK);
	}
	
	static void nativeCrashed()
	{
		new RuntimeException("crashed here (native trace should follow after the Java trace)")
			.printStackTrace();
	}
	
	public static void OpenUrlInBrowser(String url)
	{
		try
		{
			// Any failure to start the view intent, such as no installed activity able to handle
			// the URL, is logged and otherwise ignored, so callers see no error.
			Intent i = new Intent( Intent.ACTION_VIEW );
			i.setData( Uri.parse( url ) );
			app.startActivity( i );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			
			Log.e("VoxelEngine", String.format("Failed to open url [%s] - [%s]", url, e.getMessage()) );
		}
	}
	
	public static void GameDidFinishLoading()
	{
		// Defers the ads wake-up to GameFinishedLoadingHandler, whose handleMessage does not check
		// what.
		app.GameFinishedLoadingHandler.sendEmptyMessage(0);
	}
	
	public static void OverrideDefaultLanguage(String lang)
	{
		Message msg = new Message();
		// The language code travels in the data bundle under lang with ACTION_SHOW;
		// ResetLanguageToDefault sends ACTION_HIDE to the same handler.
		msg.what = ACTION_SHOW;
		
		Bundle b = new Bundle();
		b.putString("lang", lang);
		msg.setData(b);
		
		app.handlers.LanguageHandler.sendMessage(msg);
	}
	
	public static void ResetLanguageToDefault()
	{
		// The hide message is only queued, while application.ResetToDefault runs at once on the
		// calling thread.
		app.handlers.LanguageHandler.sendEmptyMessage(ACTION_HIDE);
		app.application.ResetToDefault();
	}
	
	private void InitialiseLanguage()
	{
		// Ask the application to initialise itself with the most appropriate language.
		application.InitialiseLanguage();
		
		// Both values come from the application after its own initialisation. This method ends in
		// the native setLanguage, so onCreate calls it only after a successful library load.
		String currentLanguage = application.GetCurrentLanguage();
		String defaultLanguage = application.GetDefaultLanguage();
		
		// Set the language in the game.
		setLanguage(currentLanguage, defaultLanguage);
	}
	
	private static boolean IsDRMErrorMessage(int id)
	{
		// Each DRM helper answers only for its own scheme. Any other ActiveDRM value leaves the
		// result false, and the title and description lookups below return an empty string the
		// same way.
		boolean isDRMMessage = false;
		
		switch ( Defines.ActiveDRM )
		{
		case LVL:
			isDRMMessage = LicenseCheck.IsLVLErrorMessage( id );
			break;
		case SKT_ARM:
			isDRMMessage = ArmServiceConnection.IsARMErrorMessage( id );
			break;
		}
		
		return isDRMMessage;
	}
	
	private static String GetDRMErrorTitle(int id)
	{
		String title = "";
		
		switch ( Defines.ActiveDRM )
		{
		case LVL:
			title = LicenseCheck.GetLVLErrorTitle( id );
			break;
		case SKT_ARM:
			title = ArmServiceConnection.GetARMErrorTitle( id );
			break;
		}
		
		return title;
	}
	
	private static String GetDRMErrorDescription(int id)
	{
		String description = "";
		
		switch ( Defines.ActiveDRM )
		{
		case LVL:
			description = LicenseCheck.GetLVLErrorDescription( id );
			break;
		case SKT_ARM:
			description = ArmServiceConnection.GetARMErrorDescription( id );
			break;
		}
		
		return description;
	}
	
	public static void DidUpgradeFromLite()
	{
		didUpgradeFromLite();
	}
	
	//JNI Linkages
	public static native String reverseCrc( int checksum );
	
	/**
	 * These native methods are bound from the library loaded in the static block, and calling them
	 * throws UnsatisfiedLinkError if that load failed.
	 */
	private static native void setLanguage( String language, String defaultLanguage );
	private static native void backPressed();
	private static native void powerPressed();
	private static native void menuPressed();
	
	public static native void webViewPageFinished();
	public static native void webViewHide();
	public static native void didRateMyApp( boolean status );

	public static native void didAcceptFastForwardUpsell( boolean status );

	public static native void didUpgradeFromLite();
}
