package com.brinerix.Voxel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * All handlers here use the no-argument Handler constructor, so they run on the looper of the
 * thread that builds this object. That must be the UI thread for the dialogs and toasts below to
 * work.
 */
public class AppHandlers
{	
	/**
	 * Message ACTION_SHOW shows a blocking progress dialog and ACTION_HIDE hides it. A show that
	 * arrives while a dialog is already up is ignored.
	 */
	public Handler FacebookProgressHandler = new Handler()
	{
		private ProgressDialog progress = null;
		
		public void handleMessage(Message msg)
		{
			if( msg.what == VoxelEngine.ACTION_SHOW )
			{
				if( progress == null )
				{					
					// The text comes from the "message" extra when it is present, otherwise from
					// the default in-progress string.
					Bundle bundle = msg.getData();
					String message;
					if( bundle.containsKey("message") )
						message = bundle.getString("message");
					else
						message = VoxelEngine.app.getString(R.string.FACEBOOK_IN_PROGRESS);
					progress = new ProgressDialog(VoxelEngine.app);
					progress.setMessage(message);
					// The dialog is not cancelable, and the key listener below consumes Menu, Back
					// and Search. So only a hide message or the 6000 ms guard removes it.
					progress.setCancelable(false);
					progress.setOnKeyListener(new ProgressDialog.OnKeyListener()
					{
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							switch( keyCode )
							{
							case KeyEvent.KEYCODE_MENU:
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_SEARCH:
                                    return true;
                            }
                            return false;
                        }
                    });
					progress.show();
					// Set a guard timer for hiding the dialog in case something goes wrong. It carries
					// this dialog, so hiding the dialog removes it.
					VoxelEngine.app.handlers.FacebookProgressHandler.sendMessageDelayed(obtainMessage(VoxelEngine.ACTION_HIDE, progress), 6000);
				}
			}
			else if( msg.what == VoxelEngine.ACTION_HIDE )
			{
				if( progress != null )
				{
					progress.dismiss();
					removeMessages(VoxelEngine.ACTION_HIDE, progress);
					// Clearing the field lets the next show message build a fresh dialog. It also
					// makes a second hide do nothing.
					progress = null;
				}
			}
		}
	};
	
	/**
	 * Uses the same show/hide message codes as FacebookProgressHandler, with fixed text and the
	 * same 6000 ms guard.
	 */
	public Handler FacebookLoginProgressHandler = new Handler()
	{
		ProgressDialog progress = null;
		
		public void handleMessage(Message msg)
		{
			if( msg.what == VoxelEngine.ACTION_SHOW )
			{
				if( progress == null )
				{					
					progress = new ProgressDialog(VoxelEngine.app);
					progress.setMessage(VoxelEngine.app.getText(R.string.SOCIAL_LOGGING_IN));
					progress.setCancelable(false);
					progress.setOnKeyListener(new ProgressDialog.OnKeyListener()
					{
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							switch( keyCode )
							{
							case KeyEvent.KEYCODE_MENU:
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_SEARCH:
                                    return true;
                            }
                            return false;
                        }
                    });
					progress.show();
					VoxelEngine.app.handlers.FacebookLoginProgressHandler.sendMessageDelayed(obtainMessage(VoxelEngine.ACTION_HIDE, progress), 6000);
				}
			}
			else if( msg.what == VoxelEngine.ACTION_HIDE )
			{
				if( progress != null )
				{
					progress.dismiss();
					removeMessages(VoxelEngine.ACTION_HIDE, progress);
					progress = null;
				}
			}
		}
	};
	
	public Handler SocialPostSuccessful = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Toast toast = Toast.makeText(VoxelEngine.app, R.string.SOCIAL_POST_SUCCESS, Toast.LENGTH_SHORT);
			toast.show();
		}
	};
	
	public Handler SocialPostFailed = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			String err = VoxelEngine.app.getString(R.string.SOCIAL_POST_FAIL);
			// An "error" extra replaces the generic failure text.
			if( data.containsKey("error") == true )
				err = data.getString("error");
			Toast toast = Toast.makeText(VoxelEngine.app, err, Toast.LENGTH_SHORT);
			toast.show();
		}
	};
	
	public Handler FacebookLoginSuccess = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Toast toast = Toast.makeText(VoxelEngine.app, R.string.SOCIAL_LOGIN_SUCCESS, Toast.LENGTH_SHORT);
			toast.show();
		}
	};
	
	public Handler FacebookLoginFailure = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Toast toast = Toast.makeText(VoxelEngine.app, R.string.SOCIAL_LOGIN_FAIL, Toast.LENGTH_SHORT);
			toast.show();
		}
	};
	
	public Handler TwitterLoginSuccess = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Toast toast = Toast.makeText(VoxelEngine.app, R.string.TWITTER_TOAST_LOGIN_SUCCESS, Toast.LENGTH_SHORT);
			toast.show();
		}
	};
	
	public Handler QuitDialogHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Any other message code is ignored.
			if( msg.what == VoxelEngine.ACTION_HIDE ) // Go ahead and quit
			{
				 VoxelEngine.app.showDialog( VoxelEngine.DIALOG_QUIT_CONFIRM );
			}
		}
	};
	
	public Handler CustomDialogHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if( msg.what == VoxelEngine.ACTION_SHOW ) // Display a custom message
			{
				try
				{
					// showDialog(int, Bundle) only exists from API level 8. On older platforms the
					// call throws NoSuchMethodError, so the bundle is parked in
					// customMessageBundle for DIALOG_CUSTOM to pick up.
					VoxelEngine.app.showDialog( VoxelEngine.DIALOG_CUSTOM, msg.getData() );
				}
				catch( Throwable t ){ // Fall back for phones without showDialog(int, Bundle)
					VoxelEngine.app.customMessageBundle = msg.getData();
					VoxelEngine.app.showDialog( VoxelEngine.DIALOG_CUSTOM );
				}
			}
			
		}
	};
	
	public Handler CustomDialogWithIdHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Show dialog. Dialog id is defined in msg.what
			VoxelEngine.app.showDialog( msg.what );
		}
	};
	
	public Handler ErrorAndQuitHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			 // The message content is ignored; every message shows DIALOG_ERROR_AND_QUIT.
			 VoxelEngine.app.showDialog(VoxelEngine.DIALOG_ERROR_AND_QUIT);
		}
	};
	
	public Handler UpgradePageRequestHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			VoxelEngine.app.OpenUpgradeStore();
		}
	};
	
	public Handler ApplifierHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			ApplifierController.ShowMoreGamesScreen();
		}
	};
	
	public Handler LanguageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if( msg.what == VoxelEngine.ACTION_HIDE ) // reset language back to system default
			{
				VoxelApplication va = (VoxelApplication)VoxelEngine.app.getApplication();
				va.ResetToDefault();
			}
			else if( msg.what == VoxelEngine.ACTION_SHOW ) 
			{
				Bundle data = msg.getData();
				// If "lang" is absent this is null and is passed on as is.
				String lang = data.getString("lang");
				VoxelApplication va = (VoxelApplication)VoxelEngine.app.getApplication();
				va.OverrideDefaultLanguage(lang);
			}
		}
	};
}
