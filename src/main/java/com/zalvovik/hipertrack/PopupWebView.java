/*
 * Shows one web page inside a popup-style activity. initUI reads the signed-in user's values from
 * the login_data preferences, picks a start URL from the launching intent's extras and appends
 * those values as query parameters. HelloWebViewClient loads every followed link in this same
 * view, adding the same values only when isMemberPage matches the member's host, and shows a
 * progress dialog while a page loads. Page scripts call DemoJavaScriptInterface, named "demo", to
 * open further PopupWebView instances. File inputs open a system chooser whose result
 * onActivityResult hands back to the page, and the dashboard_mode extra decides how back and home
 * leave the screen.
 */
package com.zalvovik.hipertrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class PopupWebView extends AppCompatActivity {
    private ActionBar actionbar;
	private Menu mainMenu;
	SubMenu subMenu1;
	private static final String LOG_TAG = "WebViewDemo";
	private WebView mWebView;
	Context context;
	private String jobcode;
	private String module;
	Boolean refresh;
    private Handler mHandler = new Handler();
    ProgressDialog progressDialog;
	private String requestedURL;
	/**
	 * Request code for the file chooser; onActivityResult uses it to tell chooser results apart
	 * from other results, which instead reload the current page.
	 */
	final static private int FILECHOOSER_RESULTCODE = 1;
	ProgressBar pd = null;
	/**
	 * Refers to this activity; inner classes and runnables use it as the Context for dialogs,
	 * preferences and intents.
	 */
	Context activity = this;
	/**
	 * Copied from the dashboard_mode extra; it stays null when the intent has no extras or no such
	 * key, and back and home then take their default branch.
	 */
	private String sDashboardMode;
	private final static int ACTIVITY_FROM_UPLOAD = 3;
	Activity activitys;
	/**
	 * Pending single-URI callback set by the openFileChooser overloads; onActivityResult answers
	 * it and then clears it.
	 */
	private ValueCallback<Uri> mUploadMessage; 
	/**
	 * Pending multi-URI callback set by onShowFileChooser; onActivityResult answers it and then
	 * clears it.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * UPLOAD returns RESULT_OK with the job code and module. GIS, SEARCH and COMPLETED just close.
	 * RELOAD_DASHBOARD swallows back and leaves the activity open. Any other mode, including null,
	 * closes with result code 23.
	 */
	@Override
	public void onBackPressed() {
		if ("UPLOAD".equals(sDashboardMode)) {
			Intent data = new Intent();
			data.putExtra("jobcode", jobcode);
			data.putExtra("module", module);
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			if ("GIS".equals(sDashboardMode)) {

				finish();
			} else {
				if ("SEARCH".equals(sDashboardMode)) {
					finish();
				} else {
					if ("COMPLETED".equals(sDashboardMode)) {
						finish();
					} else {
						if ("RELOAD_DASHBOARD".equals(sDashboardMode)) {
						} else {
							setResult(23);
							finish();
						}
					}
				}
			}
		}
	}
	
	/**
	 * The action-bar home button follows the same branches as onBackPressed, except that the
	 * default mode closes without setting result 23. Other item ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Boolean fromSearch = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			if ("UPLOAD".equals(sDashboardMode)) {
				Intent data = new Intent();
				data.putExtra("jobcode", jobcode);
				data.putExtra("module", module);
				setResult(Activity.RESULT_OK, data);
				finish();
				return true;
			} else {
				if ("GIS".equals(sDashboardMode)) {

					finish();

					return true;
				} else {
					if ("SEARCH".equals(sDashboardMode)) {
						finish();
						return true;
					} else {
						if ("COMPLETED".equals(sDashboardMode)) {
							finish();
							return true;
						} else {
							if ("RELOAD_DASHBOARD".equals(sDashboardMode)) {

								return true;
							} else {
								finish();
								return true;
							}
						}
					}
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * A cancelled chooser, or one that returns no intent, yields null. That null is still
	 * delivered so the page's file input is released, and each callback is cleared after use so
	 * the next chooser starts fresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();			
			if (mFilePathCallback != null) {
				// The newer callback takes an array, so one picked URI becomes a one-element
				// array, while null stays null rather than becoming an empty array.
				mFilePathCallback.onReceiveValue(result == null ? null : new Uri[] {result});
				mFilePathCallback = null;
			}
			if (null == mUploadMessage)
				return;			
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		else {
			// Any other request code reloads whatever URL the view currently shows.
			String currentUrl = mWebView.getUrl();
			mWebView.loadUrl(currentUrl);
		}
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_popup);
        
		// Must follow setContentView, because initUI looks up R.id.webView in that layout.
		initUI();
	}

	/**
	 * Sets up the action bar and web view, then loads the first page from the extras in priority
	 * order: srURL, then requested_job_cost_url, then requested_url. If none of them is present,
	 * nothing is loaded.
	 */
	private void initUI() {
		String memberId = "";
        String userName = "";
		String memberKey = "";
		String employeeId = "";
		String userCode = "";

		SharedPreferences prefs = getSharedPreferences("login_data",
				Context.MODE_PRIVATE);
		userCode = prefs.getString("userCode", null);
		memberKey = prefs.getString("memberKey", null);
		memberId = prefs.getString("memberID", null);
		employeeId = prefs.getString("employeeID", null);
		userName = prefs.getString("userName", null);
		String defaultModule = prefs.getString("defaultModule", null);
		boolean loginValid = prefs.getBoolean("loginValid", true);
		
		SharedPreferences prefsmembership = getSharedPreferences("membership_data",
				Context.MODE_PRIVATE);

		String member_url = prefsmembership.getString("member_url", null);

		
		
		refresh = false;
		
		actionbar = getSupportActionBar();		
		actionbar.setBackgroundDrawable(new ColorDrawable(0xFF4585F0));

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(true);

		// Stretches the window to fill the screen in both directions.
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		
		
		
		mWebView = findViewById(R.id.webView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		// Pages are fetched fresh, and onPageFinished also clears the cache after every load.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Starts zoomed to 50 percent, with the wide viewport letting pages lay out at their own
		// width.
		mWebView.setInitialScale(50);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// This chrome client is replaced at the end of initUI by a subclass that adds the file
		// choosers; only that later one stays in effect.
		mWebView.setWebChromeClient(new MyWebChromeClient());
		// Page scripts reach the bridge as window.demo; only its @JavascriptInterface methods are
		// callable from there.
		mWebView.addJavascriptInterface(
				new DemoJavaScriptInterface(activity), "demo");
		mWebView.requestFocus(View.FOCUS_DOWN);
		
		// Returns false so the WebView still handles every touch itself; taking focus on each
		// press and release lets fields in the page receive input.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			sDashboardMode = "";
			requestedURL = extras.getString("requested_url");
			String requested_job_cost_url = extras.getString("requested_job_cost_url");
			sDashboardMode = extras.getString("dashboard_mode");
			String sServiceTypeCode = extras.getString("service_type");
			String sAddress = extras.getString("currentAddress");
			
			jobcode = extras.getString("jobcode");
			module = extras.getString("module");
			String sURL = extras.getString("srURL");
			// Joins srURL, the address and the service type, e.g. srURL "…&addr=" with address "5
			// Elm" and type "WO" gives "…&addr=5 Elm&svcTypeCode=WO". It is used only when srURL
			// is present.
			String full_sURL = sURL + sAddress + "&svcTypeCode=" + sServiceTypeCode;
			
			// Each branch appends the member values starting with "&", so the base URL is expected
			// to already carry a query string.
			if (sURL != null ) {
				String urlParams = "&mi=" + memberId
						+ "&ei=" + employeeId + "&en="
						+ userName + "&uID=" + userCode;
				mWebView.loadUrl(full_sURL + urlParams);
			} else {
				if (requested_job_cost_url != null ) {
					// The job-cost page also receives the user code a second time, as ec.
					String urlParams = "&mi=" + memberId
							+ "&ei=" + employeeId + "&en="
							+ userName + "&uID=" + userCode
							+ "&ec=" + userCode;
					mWebView.loadUrl(requested_job_cost_url + urlParams);
				} else {
					if (requestedURL != null) {
						String urlParams = "&mi=" + memberId
								+ "&ei=" + employeeId + "&en="
								+ userName + "&uID=" + userCode;
						mWebView.loadUrl(requestedURL + urlParams);
					}
				}
			}
		}
		// Always logs requestedURL, even when srURL or the job-cost URL chose the page, so the
		// logged address can read null.
		Log.d(LOG_TAG, requestedURL + "&mi=" + memberId + "&ei=" + employeeId
				+ "&en=" + userName + "&uID=" + userCode);

		mWebView.setWebViewClient(new HelloWebViewClient());

		// Inherits MyWebChromeClient's alert handling and adds the file choosers.
		mWebView.setWebChromeClient(new MyWebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// Keeps the array callback, then reuses the one-argument chooser with null, which
				// clears mUploadMessage so only the array callback gets the result. Returning true
				// tells the WebView the request is being handled.
				mFilePathCallback = filePathCallback;
				openFileChooser(null);
				return true;
			}

			// These overloads do not override WebChromeClient; the one-argument form is also the
			// path onShowFileChooser takes.
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");				
				startActivityForResult(Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);
			}

			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback uploadMsg,
					String acceptType) {				
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				// This overload ignores acceptType and allows any file type, unlike the image-only
				// forms around it.
				i.setType("*/*");				
				startActivityForResult(
						Intent.createChooser(i, "File Browser"),
						FILECHOOSER_RESULTCODE);
			}

			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");				
				startActivityForResult(Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);
				
			}
		});
		
	}

	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	/**
	 * True when the url is on the member's own host (membership_data's member_url), the only host
	 * that is sent the member's values.
	 */
	private boolean isMemberPage(String url) {
		SharedPreferences prefsmembership = getSharedPreferences("membership_data",
				Context.MODE_PRIVATE);
		String memberHost = Uri.parse(prefsmembership.getString("member_url", "")).getHost();
		return memberHost != null && url != null && memberHost.equalsIgnoreCase(Uri.parse(url).getHost());
	}
	
	/**
	 * Bridge methods run on a WebView background thread, so each one posts to mHandler to start
	 * the next popup on the main thread.
	 */
	final class DemoJavaScriptInterface {

        DemoJavaScriptInterface(Context c) {
            mContext = c;
        }

        
        @JavascriptInterface
        public void initPopupURL(final String url) {
        	mHandler.post(new Runnable() {
				@Override
				public void run() {
					SharedPreferences prefsmembership = activity.getSharedPreferences("membership_data",
							Context.MODE_PRIVATE);
					String member_url = prefsmembership.getString("member_url", null);
					Intent intent = new Intent(activity, PopupWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("requested_job_cost_url", member_url + "hwmCMMS/" + url);
					intent.putExtras(bundle);
					PopupWebView.this.startActivity(intent);
					return;				
				}
        	});			
        }
        
        @JavascriptInterface
        public void initPopupFullURL(final String url) {
        	mHandler.post(new Runnable() {
				@Override
				public void run() {
		
					// A full URL is opened only on the member host, because the new popup appends
					// the member's values to whatever URL it receives.
					if (!isMemberPage(url)) {
						return;
					}
					Intent intent = new Intent(activity, PopupWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("requested_job_cost_url", url);
					intent.putExtras(bundle);
					PopupWebView.this.startActivity(intent);
					return;				
				}
        	});			
        }
        
        @Override
        @JavascriptInterface
        public String toString() {
            return "demo";
        }
        
        Context mContext;
    }
	
	/**
	 * Answers JavaScript alert() by logging the message and confirming at once, so no dialog
	 * appears and the script carries on.
	 */
	class MyWebChromeClient extends WebChromeClient {
	     
		@Override
    
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	    {
	        Log.d(LOG_TAG, message);
	        result.confirm();
	        return true;
	    }
	    
	    
	}
	
	private class HelloWebViewClient extends WebViewClient {
		/**
		 * Null, or showing while a load is in progress. Both onPageStarted and
		 * shouldOverrideUrlLoading check it, so a redirect does not stack a second dialog.
		 */
		private ProgressDialog dialog = null;

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			// Deletes the disk cache as well after every finished page.
			view.clearCache(true);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Shows the bundled no-connection page in place of the page that failed.
			mWebView.loadUrl("file:///android_asset/NoInternetConnection.htm");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			String memberKey;
			SharedPreferences prefs = getSharedPreferences("login_data",
					Context.MODE_PRIVATE);
			memberKey = prefs.getString("memberKey", null);

			super.onPageStarted(view, url, favicon);
			if (dialog == null || !dialog.isShowing()) {

				dialog = new ProgressDialog(activity);
				dialog.setTitle("");
				dialog.show();
			}

		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {


		}

		/**
		 * Loads the URL itself and returns true, so every link stays in this view. Only
		 * member-host URLs get the member values, joined with & when a query exists: /page?id=3
		 * becomes /page?id=3&mi=…, while /page becomes /page?mi=….
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String userCode = null;
            String memberKey = null;
            String memberId = null;
            String employeeId = null;
            String userName = null;
			if (dialog == null || !dialog.isShowing()) {

				dialog = new ProgressDialog(activity);
				dialog.setTitle("");
				dialog.show();
			}

			SharedPreferences prefs = getSharedPreferences("login_data",
					Context.MODE_PRIVATE);
			userCode = prefs.getString("userCode", null);
			memberKey = prefs.getString("memberKey", null);
			memberId = prefs.getString("memberID", null);
			employeeId = prefs.getString("employeeID", null);
			userName = prefs.getString("userName", null);
			boolean loginValid = prefs.getBoolean("loginValid", true);
			
			if (!isMemberPage(url)) {
				view.loadUrl(url);
			} else if (url.indexOf('?') > 0) {
				view.loadUrl(url + "&mi=" + memberId
						+ "&ei=" + employeeId + "&en="
						+ userName + "&ec=" + userCode + "&uID=" + userCode);
			} else {
				view.loadUrl(url + "?mi=" + memberId
						+ "&ei=" + employeeId + "&en="
						+ userName + "&ec=" + userCode + "&uID=" + userCode);
			}
			
			return true;

		}
	}

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Shows a non-cancelable message whose only button, Go Back, just dismisses it.
     */
    public void alertDialog(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
 builder.setTitle(title);
			builder.setMessage(message)
					.setCancelable(false)
 					.setNegativeButton("Go Back",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
 										dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
    }
    
	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void initExecutiveDashboard() {
	}
	
}
