/*
 * Shows an HTML asset in a WebView inside a fixed-size dialog, driven by messages to the inner
 * handler. SHOW builds the dialog, DISMISS tears it down, SHOW_LOADING and DISMISS_LOADING manage
 * a single progress dialog, and RUN_JAVASCRIPT passes the bundle's "javascript" string to loadUrl.
 * JS interfaces must be added before SHOW, because they are registered while the view is built.
 * The dialog and progress fields are shared by the handler branches and the listeners, and the
 * app's dialog record is removed by id on dismissal.
 */
package com.brinerix.Voxel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brinerix.Voxel.util.FileReader;

import java.util.ArrayList;
import java.util.Iterator;

public class VoxelWebViewDialog {

	public static class JSInterface {
		/**
		 * The returned string is the JavaScript name under which addJavascriptInterface registers
		 * the object; this base class returns null.
		 */
		public String GetName(){ return null;}
	}
	public VoxelWebViewHandler handler = null;

	private WebView view;
	private Dialog dialog;
	private ProgressDialog progress;
	private ArrayList<JSInterface> jsInterfaces = new ArrayList<JSInterface>();
	/**
	 * Taken from the SHOW message's bundle, then used for both showDialog and removeDialog on the
	 * app.
	 */
	private int dialogID;
	private String file;

	public VoxelWebViewDialog(String fileForDialog){
		this.file = fileForDialog;
		handler = new VoxelWebViewHandler();
	}

	/**
	 * Returns null before the first SHOW and after a dismissal through DismissMe, and logs in that
	 * case.
	 */
	public Dialog GetDialog(){
		if(this.dialog == null) 
			Log.e("VoxelEngine", "Requestion a VoxelWebViewDialog but it's null");
		return this.dialog;
	}
	
	public void AddJsInterface(JSInterface jsi){
		jsInterfaces.add(jsi);
	}


	private class VoxelWebChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			return true;	
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			//do nothing
			return true;
		}

		@Override
		public boolean onJsTimeout(){ return true; }

	}

	private class VoxelWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load followed links itself, inside the dialog.
			return false;
		}
	
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl){ 
		}

	}



	/**
	 * The progress dialog goes first, then the app's record of the dialog id, then the dialog
	 * itself. Nulling the field makes a second call only log.
	 */
	private void DismissMe(){
		if(this.dialog == null){
			Log.e("VoxelEngine", "Attempting to dismiss a dialog that has already been dismissed.");
		}else{
			if(progress != null){
				progress.dismiss();
				progress = null;
			}
			VoxelEngine.app.removeDialog(dialogID);
			this.dialog.dismiss();
			this.dialog = null;

		}
	}



	/**
	 * Created in the outer constructor, so with the no-argument Handler constructor it runs
	 * messages on that thread's Looper.
	 */
	public class VoxelWebViewHandler extends Handler {
		public static final int SHOW = 1;
		public static final int DISMISS = 10;
		public static final int SHOW_LOADING = 3;
		public static final int DISMISS_LOADING = 4;
		public static final int RUN_JAVASCRIPT = 100;

		public void handleMessage(Message msg) {
			if (msg.what == SHOW) {
				if(VoxelWebViewDialog.this.dialog != null){
					// The old dialog closes first; its dismiss listener would also drop the new one.
					VoxelWebViewDialog.this.dialog.setOnDismissListener(null);
					DismissMe();
				}

				dialogID = msg.getData().getInt("dialogID");
				dialog = new Dialog(VoxelEngine.app);
				dialog.setCancelable(true);
				// The dialog is cancelable, so back or an outside tap dismisses it, and this
				// listener then removes the app's dialog record and any progress dialog.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog){
						VoxelEngine.app.removeDialog(dialogID);
						if(progress != null){
							progress.dismiss();
							progress = null;
						}

					}
				});
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					// So that your webview and such flags don't get blown away
					// when someone hits 'search' or 'menu.'
					public boolean onKey(DialogInterface keyDialog, int keyCode, KeyEvent keyEvent){
						// Returning true consumes the key; BACK is not consumed here, so it still
						// cancels the dialog.
						boolean ret = false;
						switch (keyCode){
							case KeyEvent.KEYCODE_SEARCH:
								ret = true;
								break;
							case KeyEvent.KEYCODE_MENU:
								ret = true;
								break;
							default: break;
						}
						return ret;
					}

				});

				// define popup size
				float pixelScalingForDensity = 
					VoxelEngine.app.GetPixelScalingForScreenDensity();
				// Example: with a density scaling of 2.0, scaleFactor is 0.5, so the popup is 880
				// by 602 pixels.
				float scaleFactor = 1 / pixelScalingForDensity;
				final int width = (int)(440 / scaleFactor);
				final int height = (int)(301 / scaleFactor);

				// requestFeature must come before addContentView, because Window rejects feature
				// requests once content is added.
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

				WindowManager.LayoutParams params = dialog.getWindow().getAttributes(); 
				params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN; 
				params.width = width;
				params.height = height;
				dialog.getWindow().setAttributes(params); 
				view = new WebView(VoxelEngine.app);
				view.setPadding(0,0,0,0);
				view.setBackgroundColor(0);
				view.setBackgroundDrawable(new ColorDrawable(0));
				view.setMapTrackballToArrowKeys(false);
				view.setHorizontalScrollBarEnabled(false);
				WebSettings viewSettings = view.getSettings();
				viewSettings.setSupportZoom(true);
				viewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

				view.setOnTouchListener(new View.OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event){
						// Consuming only ACTION_MOVE keeps drags from scrolling the page, while
						// taps still reach the WebView.
						return (event.getAction() == MotionEvent.ACTION_MOVE);
					}
				});
				
				LinearLayout.LayoutParams viewParams = 
					new LinearLayout.LayoutParams(width, height);
				view.setLayoutParams(viewParams);
				dialog.addContentView(view, viewParams);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); //pan the window when the keyboard shows
				viewSettings.setJavaScriptEnabled(true);
				viewSettings.setJavaScriptCanOpenWindowsAutomatically(false); 
				// Each interface is registered under its GetName before loadUrl, so the loaded
				// page can see all of them.
				Iterator<JSInterface> iter = jsInterfaces.iterator();
				while(iter.hasNext()){
					JSInterface jsi = iter.next();
					view.addJavascriptInterface(jsi,jsi.GetName());
				}
				view.setWebViewClient(new VoxelWebViewClient());


				FileReader reader = new FileReader(file);
				reader.GetContents();

				// The file is a path relative to the app's assets folder.
				view.loadUrl("file:///android_asset/" + file);

				dialog.show();
				view.requestFocus();

				VoxelEngine.app.showDialog(dialogID);
			} 
			else if (msg.what == DISMISS) {
				DismissMe();

			} else if (msg.what == SHOW_LOADING) {
				// An existing progress dialog is reused as it is, so a later SHOW_LOADING with a
				// different label keeps the old text.
				if (progress == null) {
					Bundle data = msg.getData();
					String label = data.getString("label");
					progress = new ProgressDialog(VoxelEngine.app);
					progress.setMessage(label);
					progress.setOnKeyListener(new DialogInterface.OnKeyListener(){
						@Override
						// So that your webview and such flags don't get blown away
						// when someone hits 'back', 'menu' or 'search.'
						public boolean onKey(DialogInterface keyDialog, int keyCode, KeyEvent keyEvent){
							boolean ret = false;
							switch (keyCode){
								case KeyEvent.KEYCODE_SEARCH:
								case KeyEvent.KEYCODE_MENU:
								case KeyEvent.KEYCODE_BACK:
									ret = true;
									break;
								default: break;
							}
							return ret;
						}

					});
				}
				progress.show();
			} else if (msg.what == DISMISS_LOADING) {
				if(progress != null){
					progress.dismiss();
					progress = null;
				}
			}else if(msg.what == RUN_JAVASCRIPT) {
				Bundle data = msg.getData();
				String js = data.getString("javascript");
				// Needs an earlier SHOW, since view is only assigned there; dismissal does not
				// clear it, so this targets the last view built.
				VoxelWebViewDialog.this.view.loadUrl(js);
			}
		}
	};
}
