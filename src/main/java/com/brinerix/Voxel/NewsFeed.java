/*
 * Builds the dialog on the first LoadUrl call: a WebView sized from the message's width and
 * height, placed in a LinearLayout added to the dialog, with an ImageButton on top of the WebView
 * that removes the dialog. The WebView client keeps the start URL inside the view and sends other
 * links to an external browser when the network is reachable. Links containing the close marker
 * remove the dialog instead. Page-finished and hide events reach the engine on the GL thread
 * through queueEvent. viewsAdded records whether the views are attached, so Destroy can detach
 * them and a later LoadUrl can attach them again.
 */
package com.brinerix.Voxel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a web page in managed dialog DIALOG_NEWS_FEED with a close button laid over it.
 * NewsFeedHandler creates it and drives it.
 */
public class NewsFeed {

	/**
	 * Any URL containing this substring is treated as a request to close the dialog rather than as
	 * a link.
	 */
	private static final String CLOSE_NEWS_FEED = "close_news_item";
	
	private WebView mWebView = null;
	private Dialog dialog = null;	
	private LinearLayout content = null;
	private TextView textView = null;
	private LinearLayout.LayoutParams linearLayoutParams = null;
	private FrameLayout.LayoutParams frameLayoutParams = null;
	private ImageButton closeWebViewButton = null;
	private String initUrl;
	private int pageWidth;
	private int pageHeight;
	private boolean viewsAdded = false;
	private boolean hasInitialisedWebView = false;
	/**
	 * Set by onReceivedError; it stops webViewPageFinished from being sent for the rest of the
	 * current load.
	 */
	private boolean receivedWebViewError = false;
	
	private final static boolean	DEBUG_NEWS_FEED		= false;
	private String TAG = "webview";
	
	public boolean IsShowingDialog() {
		// dialog is created in SetupWebView, so this needs LoadUrl to have run first.
		return dialog.isShowing();
	}
	
	public void Destroy() {
		if (viewsAdded)
		{
			mWebView.stopLoading();
			// removeDialog dismisses the managed dialog and drops it from the activity, so it must
			// be shown again through showDialog.
			VoxelEngine.app.removeDialog(VoxelEngine.DIALOG_NEWS_FEED);
			// The views come off their parents, so the next LoadUrl can add them again.
			mWebView.removeView(closeWebViewButton);
			content.removeView(mWebView);
			viewsAdded = false;
		}
	}
	
	public Dialog GetDialog() {
		return dialog;
	}
	
	private void SetupWebView() {
		
		if (mWebView == null) {
			mWebView = new WebView(VoxelEngine.app);
		}
		
		// SetupWebView runs only while mWebView is null, so one dialog is built for the life of
		// this object. It is given the WebView so its dismiss can notify the engine.
		dialog = new NewsFeedDialog(VoxelEngine.app, mWebView);
		
		// Swallow the search button while the dialog is shown
		dialog.setOnKeyListener(dialogOnKeyListener);
		
		// A window feature must be requested before any content is added, which LoadUrl does
		// later.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		mWebView.setWebViewClient(new WebViewClient() {
		
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Returning false lets the WebView load the start URL itself; the comparison
				// ignores case.
				if (url.equalsIgnoreCase(initUrl)) {
					return false;
				}
			
				// Any link other than the close link opens in an external browser
				if (url.indexOf(CLOSE_NEWS_FEED) == -1) {
					LoadUrlWithNewIntent(url);
				}
				else {
					// Called from web page to close news feed dialog
					VoxelEngine.app.removeDialog(VoxelEngine.DIALOG_NEWS_FEED);
				}
			
				// Returning true stops the WebView from loading the URL itself, for both the
				// external-browser case and the close case.
				return true;
			}
		
			private void LoadUrlWithNewIntent(String url) {
				// When offline, a cannot-connect dialog is shown in place of starting the browser.
				if (ReachabilityMonitor.IsReachable()) {
					Intent i = new Intent(Intent.ACTION_VIEW);
				    i.setData(Uri.parse(url));				    
				    VoxelEngine.app.startActivity(i);
				}
				else {
					VoxelEngine.ShowCustomDialog(VoxelEngine.app.getString(R.string.FB_CANNOT_CONNECT_TITLE), VoxelEngine.app.getString(R.string.CANNOT_CONNECT_MESSAGE), VoxelEngine.app.getString(R.string.DIALOG_OK));
				}
			}
		
			public void onPageFinished(WebView view, String url) {
				
				// The engine hears about a finished page once per LoadUrl, and only if no error
				// has come first in that load.
				if (hasInitialisedWebView == false && receivedWebViewError == false) {
					
					// Notify the engine on the GL thread that the first page has loaded
					VoxelEngine.app.GetGlSurfaceView().queueEvent(new Runnable() {
					    public void run() {
							VoxelEngine.webViewPageFinished();
						}
					});
				
					hasInitialisedWebView = true;
				}
			}
		
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				receivedWebViewError = true;
			}
		});
	
		// The sizes come from the LoadUrl call that triggered setup; later loads do not change the
		// WebView's own layout params.
		frameLayoutParams = new FrameLayout.LayoutParams(pageWidth, pageHeight);
	    frameLayoutParams.gravity = Gravity.CENTER;
	    mWebView.setLayoutParams(frameLayoutParams);
		
	}
	
	public void LoadUrl(Message msg) {
		
		// Both flags are reset so that each load can send webViewPageFinished once more.
		hasInitialisedWebView = false;
		receivedWebViewError = false;
			
		initUrl = msg.getData().getString("url");
		// Width and height default to 480 by 320 when the message omits them.
		pageWidth = msg.getData().getInt("width", 480);
		pageHeight = msg.getData().getInt("height", 320);
		
		if (mWebView == null) {
			SetupWebView();
		}
		
		mWebView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(initUrl);
		// An alpha of zero makes the WebView background transparent.
		mWebView.setBackgroundColor(0x00FFFFFF);
		mWebView.scrollTo(0, 0);
		
		// A new LinearLayout is added to the dialog on every call; the WebView goes into it only
		// while viewsAdded is false.
		content = new LinearLayout(VoxelEngine.app);
		textView = new TextView(VoxelEngine.app);
		
		linearLayoutParams = new LinearLayout.LayoutParams(pageWidth, pageHeight);		
		dialog.addContentView(content, linearLayoutParams);		
		dialog.setOwnerActivity(VoxelEngine.app);
		dialog.getWindow().setGravity(Gravity.CENTER);
		
		closeWebViewButton = new ImageButton(VoxelEngine.app);
		closeWebViewButton.setBackgroundResource(android.R.color.transparent);
		closeWebViewButton.setImageResource(R.drawable.close_news);
		
		closeWebViewButton.setOnClickListener(new View.OnClickListener() {										
			@Override
			public void onClick(View v) {
				VoxelEngine.app.removeDialog(VoxelEngine.DIALOG_NEWS_FEED);
			}
		});
		
		// Adding a view that already has a parent throws IllegalStateException, so the views are
		// attached only once until Destroy detaches them.
		if (viewsAdded == false) {
			mWebView.addView(closeWebViewButton);
			content.addView(mWebView);
			content.addView(textView);
			
			viewsAdded = true;		
		}
	}
	
	public class NewsFeedDialog extends Dialog implements DialogInterface.OnDismissListener {

		private WebView webView = null;
		
		public NewsFeedDialog(Context context, WebView webView) {
			super(context);
			this.webView = webView;
		}
		
		@Override
		public void dismiss() {			
			// When the dialog closes, the engine is told to hide the web view on the GL thread.
			super.dismiss();
			if (webView != null){
				VoxelEngine.app.GetGlSurfaceView().queueEvent(new Runnable() {
		    		public void run() {
		    			VoxelEngine.webViewHide();
		        	}
		    	});
			}
		}
		
		@Override
		public void cancel() {
			super.cancel();
			// Cancelling also removes the managed dialog, so it ends the same way as the close
			// button.
			VoxelEngine.app.removeDialog(VoxelEngine.DIALOG_NEWS_FEED);			
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			
		}
		
	}
	
	/**
	 * Consumes only the search key; returning false for every other key leaves them to the
	 * dialog's default handling.
	 */
	private DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
        
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        	boolean btn_handled = false;
        	int eventButton = event.getKeyCode();
        	
        	switch(eventButton) {
        		case KeyEvent.KEYCODE_SEARCH:
        			btn_handled = true;
        		break;
        	}
        	
        	return btn_handled;
        }
    };
	
}
