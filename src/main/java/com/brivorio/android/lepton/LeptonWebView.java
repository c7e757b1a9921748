/*
 * A WebView set up for Lepton content that ties page loading to the app's content manager,
 * renderer, UI and VR parts. The constructor sets up settings and installs a WebViewClient and a
 * WebChromeClient. onPageStarted works out the page's subfolder, which getFolder later returns,
 * and resets per-page state. onPageFinished resumes live segments and runs page-level scripts. In
 * viewer or INSTART mode, requests under ContentManagerQS.BASE_URL are answered from local caches,
 * and lepton.js is replaced by a small loader script. A background thread fills the viewer cache
 * with the resources pages ask for.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * WebView for Lepton
 */

public class LeptonWebView extends WebView implements LeptonWebViewInt {

	private static final boolean USE_STREAMS = true;
	/**
	 * Static, so the default page transition is set only once per process, on the first finished
	 * page whose URL ends in index.html.
	 */
	static private boolean pageTransitionSet;
	
	private static final String TAG = "Lepton";	
	/**
	 * Set on every onPageStarted; stays empty when the URL does not yield a plain folder name.
	 */
	private String FOLDER;    // Subfolder of the current page
	private ResourceLoadingThread resourceLoadingThread;
	
	/**
	 * Replaces lepton.js in viewer and INSTART mode. It takes LEPTON_RELATIVE_PATH as a prefix if
	 * the page defines it, and adds a script tag to the head; ios_app is always true, so it loads
	 * lepton_ios.js.
	 */
	private static String leptonjs = "(function () {\r\n" + 
			"var ua = navigator.userAgent;\r\n" + 
			"var ios_app = true;\r\n" + 
			"var lrp = '';\r\n" + 
			"if (typeof LEPTON_RELATIVE_PATH != 'undefined') {\r\n" + 
			"lrp = LEPTON_RELATIVE_PATH\r\n" + 
			"}\r\n" + 
			"var script = document.createElement('script');\r\n" + 
			"script.src = lrp + (ios_app? 'lepton_ios.js' : 'lepton_webgl/lepton_webgl_obf.js')\r\n" + 
			"script.type = 'text/javascript';\r\n" + 
			"document.getElementsByTagName('head')[0].appendChild(script)\r\n" + 
			"\r\n" + 
			"})();\r\n" + 
			"";
	
	
	public LeptonWebView(Context context) {
		super(context);
		Log.e(TAG, " ***** LeptonWebView created *****");
		FOLDER = "";
		// Fixed 1280 by 1280 layout size.
		setLayoutParams(new ViewGroup.LayoutParams(1280,1280));
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setAppCacheEnabled(false);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setLoadWithOverviewMode(false);
		settings.setLightTouchEnabled(false);
		settings.setNeedInitialFocus(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		Log.w(TAG, "Initially Loaded URL: "+ getUrl());  
		
		// Done by reflection, and any failure is only printed, so the view still works where these
		// methods do not exist.
		try {
			Method m;
			m = settings.getClass().getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
			m.invoke(settings, false);
			Log.w(TAG, "setMediaPlaybackRequiresUserGesture called"); 
			m =  WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class); 
			// setWebContentsDebuggingEnabled is static, so it is invoked with a null target.
			// Remote debugging is turned on only when the app's manifest marks it debuggable.
			m.invoke(null, (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); 
			Log.w(TAG, "setWebContentsDebuggingEnabled called"); 
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		clearCache(true);
		setBackgroundColor(0);
		requestFocusFromTouch();
	    requestFocus(View.FOCUS_UP | View.FOCUS_DOWN);
		// The UI bridge is reachable from page scripts as window.jsinterface.
		addJavascriptInterface(new UI.JSInterface(Lepton.context), "jsinterface");	
		setWebViewClient(new WebViewClient() {
		     
			public void onScaleChanged(WebView view, float oldScale, float newScale) { 
				 Log.d(TAG, "*** onScaleChanged "+oldScale+" to "+newScale);
			 }
			 
			 public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
				 Log.d(TAG, "*** onUnhandledKeyEvent "+event);
			 }
		 
			 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				 super.onReceivedError(view, errorCode, description, failingUrl);
				 Log.e(TAG, "WebView Error: "+errorCode+" "+description+" URL="+failingUrl);
			 }
			 
			 public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (ContentManagerQS.thisContentManager!=null) {
					ContentManagerQS.thisContentManager.terminateIfNoConnectivity();
				}
				super.onPageStarted(view, url, favicon);
				 
				Log.w(TAG, "********** onPageStarted "+url);
				if (Lepton.VR_ENABLED) {
					VR.REQUEST_VR_CATALOG = url.endsWith("vr.html");
				}
				
				if (ContentManagerQS.thisContentManager!=null) {
					ContentManagerQS.thisContentManager.resetLiveCheck();
				}
				// Every new page starts with an empty property table.
				UI.GLOBAL_PROPERTIES = new Hashtable<String,String>();
				if (Lepton.INSTART_MODE) { 
					// Example: for BASE_URL + "/sub/page.html", url1 is BASE_URL + "/sub". Its
					// part before the last '/' equals BASE_URL, so FOLDER becomes "sub". Deeper or
					// foreign URLs give an empty folder.
					int j1 = url.lastIndexOf("/");              
					String url1 = url.substring(0,j1);   // Throw away filename
					int j2 = url1.lastIndexOf("/");          // If one more folder is inside BASE_URL then that folder is put into FOLDER
					if (url1.substring(0,j2).equals(ContentManagerQS.BASE_URL)) {
						LeptonWebView.this.FOLDER = url1.substring(j2+1);
						// A name holding '.', '#' or '?' is taken to be a file name or a query
						// rather than a folder, so it is dropped.
						if (LeptonWebView.this.FOLDER.contains(".") || LeptonWebView.this.FOLDER.contains("#") || LeptonWebView.this.FOLDER.contains("?")) {
							LeptonWebView.this.FOLDER = "";
						}
					} else {
						LeptonWebView.this.FOLDER ="";
					}
					Log.d(TAG, "FOLDER=" + LeptonWebView.this.FOLDER);
				} else {
					int j1 = url.lastIndexOf("/");  
					// If the last segment has no "html" in it, as in a URL ending with '/', that
					// segment is cut off and the previous '/' is used instead.
					if (!url.substring(j1).contains("html")) {
						url = url.substring(0,j1);  
						j1 = url.lastIndexOf("/");  					
					}

					// j0 is six characters past the first "Root". If there is no "Root", j0 is 5.
					// The folder is the text from j0 up to the last '/', and it is empty when j0
					// lies past that slash.
					int j0 = url.indexOf("Root")+6;

					if(j0 <= j1) {
						LeptonWebView.this.FOLDER = url.substring(j0,j1);
						if (LeptonWebView.this.FOLDER.contains(".") || LeptonWebView.this.FOLDER.contains("#") || LeptonWebView.this.FOLDER.contains("?")) {
							LeptonWebView.this.FOLDER = "";
						}
					} else {
						LeptonWebView.this.FOLDER ="";
					}
					Log.d(TAG, "FOLDER=" + LeptonWebView.this.FOLDER);
				}
                Log.e(TAG, "unload3Dmodel called from onPageStarted"); 
				// Any 3D model of the previous page is unloaded before the new page runs.
				LeptonRenderer.unload3DModel();
				if (Lepton.VR_ENABLED) {
					if (VR.ACTIVE) {
						// Speech is interrupted and the VR image reset on every VR page change
						// except to vrindex.html.
						if (!url.endsWith("vrindex.html")) {
							LeptonTTS.interrupt();
							LeptonVRImage.newPage();
						}
					}
				}
				LeptonView.trackCamera("off");
			 }
		 
			 public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.w(TAG, "********** onPageFinished "+url+" PAGE_TRANSITIONS="+ScreenImageView.PAGE_TRANSITIONS); 
				UI.setSize();
				// The incremental update check runs only outside QA and viewer builds, and only on
				// index pages or for one named app.
				if (!Lepton.isLeptonQA() && !Lepton.LEPTON_VIEWER) {
					if (url.indexOf("index.html")!=-1 || Lepton.APP_NAME.equals("GEPilot")) {
					    Log.w(TAG, "Call checkForIncrementalUpdate");
						ContentManagerQS.thisContentManager.checkForIncrementalUpdate();
					}
				}
				ContentManagerQS.liveSegmentsResume();
				UI.loading = false;		

				view.requestFocus(View.FOCUS_UP | View.FOCUS_DOWN);
				if (Lepton.ANDROID_5) {                     
					// On Android 5, a style forcing select elements to auto width is injected
					// after each load.
					UI.execute("document.head.appendChild(function(){var e=document.createElement('style');e.innerHTML='select{width:auto !important;}';return e;}())");
				}
				if (Lepton.INSTART_MODE ) {
					InstartProgressbar.show();
					UI.fireEvent("updateInProgress(true)");
				}

				if (ScreenImageView.PAGE_TRANSITIONS) {
					ScreenImageView.startTransition();
				}
				
				if (pageTransitionSet==false && url.endsWith("index.html")) {
					Lepton.activity.setDefaultPageTransition();
					pageTransitionSet = true;
				}
				Log.w(TAG, "Loaded URL: "+ view.getUrl());  
				// This is a one-shot flag, cleared before the restore script runs, so the restore
				// happens on the next finished page only.
				if (UI.RESTORE_LOCAL_STORAGE) {
					UI.RESTORE_LOCAL_STORAGE = false;
					Log.d(TAG, "***** Page finished, restore local storage");
					UI.execute("likeLocalStorage.initLepton()");
				}

				if (Lepton.VR_ENABLED) {
					// The leptontts bridge is added again after each finished page while VR is
					// enabled.
					UI.webView.addJavascriptInterface(new LeptonTTSInterface(), "leptontts");
					if (VR.ACTIVE) {
						LeptonTTS.installTTSAPI();
						LeptonVRImage.installVRDialog();
					}
					Log.w(TAG , "LeptonTTS JS interface established");
					VR_Controller.resetGamepad();
					if (VR_Activity.VR_ONLY_MODE) {
						UI.setSize();
						Log.e(TAG, "Fire vrDisplayOn(true,Daydream) from onPageFinished");
						UI.fireEvent("vrDisplayOn(true,Daydream)");
					} 
				}
			 }
			 public void onLoadResource(WebView view, String url) {
				 super.onLoadResource(view, url);			 
				 if (Lepton.LEPTON_VIEWER) {
					 // The loader thread is created lazily on the first resource seen in viewer
					 // mode, and is kept for the life of the view.
					 if (LeptonWebView.this.resourceLoadingThread==null) {
					     LeptonWebView.this.resourceLoadingThread = new ResourceLoadingThread();
					     LeptonWebView.this.resourceLoadingThread.start();
					 }	
					 byte[] fromCache = ContentManagerQS.viewerCache.getURL(url);
					 if (fromCache==null) {
						 // Only uncached resources under BASE_URL are queued for download.
						 if (url.startsWith(ContentManagerQS.BASE_URL)) {
						     LeptonWebView.this.resourceLoadingThread.add(url);
						 }
					 }

				 }
				 if (Lepton.INSTART_MODE) {
						// BASE_URL plus one separator character is stripped to get the relative
						// file name. URLs no longer than BASE_URL are skipped.
						int offset = ContentManagerQS.BASE_URL.length();
						if (offset < url.length()) {
							String filename = url.substring(offset+1);
							ContentManagerQS.thisContentManager.setHighPriority(filename);
						}
				 }
			 }
			 @Override
			 public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			     // Returning null lets the WebView fetch the request itself.
			     WebResourceResponse retval = null;
				 if ((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) && url.endsWith("lepton.js")) {
					 retval = modifiedLeptonJS(url);
				 } else {
		             if ((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) && url.startsWith(ContentManagerQS.BASE_URL)) {
			        	 if (ContentManagerQS.viewerCache!=null) {
			        	     FileInputStream str = ContentManagerQS.viewerCache.getFileInputStream(url);
			        	     if (Lepton.INSTART_MODE) {
			        	    	 if (str==null) {
			        	    		 // In INSTART mode, a cache miss falls back to the content
			        	    		 // manager's own file store.
			        	    		 str = ContentManagerQS.getFileInputStream(ContentManagerQS.urlToFilename(url));
			        	    	 }
			        	     }
			        	     if (str!=null) {
			        	    	 // The MIME type comes from the file extension, compared in lower
			        	    	 // case. Other files get empty type and encoding.
			        	    	 if (url.toLowerCase().endsWith(".js")) {
		                             retval = new WebResourceResponse("text/javascript", "UTF-8", str);
			        	    	 } else if (url.toLowerCase().endsWith(".css")) {
		                             retval = new WebResourceResponse("text/css", "UTF-8", str);
			        	    	 } else if (url.toLowerCase().endsWith(".html")) {
		                             retval = new WebResourceResponse("text/html", "UTF-8", str);
			        	    	} else if (url.toLowerCase().endsWith(".svg")) {
		                             retval = new WebResourceResponse("image/svg+xml", "UTF-8", str);
			        	    	 } else {
		                             retval = new WebResourceResponse("", "", str);
			        	    	 }
		                     }
			        	 }
		             }
				 }
				 return retval;
			 }
		     public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        // Navigation decisions are handed to the shared UI instance.
			        return UI.thisUI.shouldOverrideUrlLoading(view, url);
			 }
		});
		
		setWebChromeClient(new WebChromeClient() {
             
		    public void onConsoleMessage( String message, int lineNumber, String sourceID ) {                   
		    	// The source is cut down to its file name, the text after the last '/'.
		    	if (sourceID != null ) { 
				int j = sourceID.lastIndexOf("/");				
				if (j != -1) {						
				    sourceID = sourceID.substring(j+1);							
				}				
		    	}
				
				Log.d(TAG, "JS Console:" + message + " Line:" + lineNumber + " of "+ sourceID );
				
				// Page scripts in INSTART mode report their base URI through a console line of
				// this form.
				if (Lepton.INSTART_MODE && message.startsWith("document.baseURI=")) {
					UI.DOCUMENT_BASE_URI = getDocumentBaseURI(message);
					Log.d(TAG, "UI.DOCUMENT_BASE_URI=" + UI.DOCUMENT_BASE_URI);
				}
            }
			
			@Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                onConsoleMessage(cm.message(), cm.lineNumber(), cm.sourceId());
                // Returning true marks the message as handled.
                return true;
            }

			@Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.w(TAG, "Alert:" + message);
				// The alert is confirmed at once so the page script goes on, and no dialog is
				// shown.
				result.confirm();
                return true;
 	          }
			
		    public void openFileChooser( ValueCallback<Uri> uploadFile, String acceptType,
		                    String capture){
		        Log.e(TAG, "openFileChooser acceptType="+acceptType+" capture="+capture);
		        // The callback is kept in Lepton.uploadMessage before the chooser is started with
		        // request code 1.
		        Lepton.uploadMessage = uploadFile;
		        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		        i.addCategory(Intent.CATEGORY_OPENABLE);
		        i.setType(acceptType);
		        Lepton.activity.startActivityForResult(Intent.createChooser(i,"File Chooser"), 1);
		    }

			// Returns the part after "document.baseURI=" up to the last '/' before any '#'
			private String getDocumentBaseURI(String msg) {

				String URI_Path = "";

				int len = msg.length();
				int k = 0;
				// k ends at the last '/' before the first '#'. Characters after a '#' are not
				// scanned.
				for(int j=0;j<len;j++) {

					char c = msg.charAt(j);

				        if (c=='/') {
				            k = j;
				        }
				        if (c=='#') {
				            break;
				        }
				}

				URI_Path = msg.substring(17, k);

				return URI_Path;
			}

		});

	}
			
	public View getWebView() {
		return this;
	}      

	public String getFolder() {
		return FOLDER;
	}

	
	private static WebResourceResponse modifiedLeptonJS(String url) {
		System.out.println("modifiedLeptonJS called url="+url);
		System.out.println("leptonjs=\n"+leptonjs);
    	// The loader script is served from memory instead of the real file.
    	ByteArrayInputStream str = new ByteArrayInputStream(leptonjs.getBytes());
	    return new WebResourceResponse("text/javascript","UTF-8", str);
	}
	
	/**
	 * Downloads queued URLs in the background and stores them in the viewer cache.
	 */
	class ResourceLoadingThread extends Thread {
		String url;
		
		Vector<String> queue = new Vector<String>(100);
		public ResourceLoadingThread() {		
		}

		public synchronized void add(String url) {
			// A URL that is already queued is not added again. The fragment is removed before
			// queuing, and notify wakes the waiting run loop.
			if (!queue.contains(url)) {
			    int j = url.lastIndexOf("#");         // Don't add fragment
			    String s = url;
			    if (j!=-1) {
			        s = url.substring(0,j);
			    }
				queue.add(s);
				notify();
			}
		}
		
		public synchronized void waitForURL()
		{
			try {
				// Waits up to 100 ms or until add notifies, so the loop also polls.
				wait(100);
			} catch (InterruptedException e) {
			}
		}
		
		public void run() {
			Log.d(TAG,"ResourceLoadingThread started "); 
			// The thread loops forever and is never stopped.
			while (true) {
				waitForURL();
				if (ContentManagerQS.thisContentManager!=null) {
					while (!queue.isEmpty()) {
						// In INSTART mode, downloads pause in one-second steps while a 3D model is
						// loading.
						while (Lepton.INSTART_MODE && LeptonRenderer.MODEL_LOADING) {
							Log.d(TAG,"Downloading suspended 1");
							ContentManagerQS.waitms(1000);
						}
						String url;
						// The head of the queue is taken under the same lock that add uses.
						synchronized(this)
						{
						    url = queue.firstElement();
						    queue.remove(url);
						}
						int offset = ContentManagerQS.BASE_URL.length();
						if (offset < url.length()) {
							// loadURL gets the path relative to BASE_URL, and that same relative
							// name is the cache key.
							byte[] data = ContentManagerQS.thisContentManager.loadURL(url.substring(offset+1));
							if (data!=null) {
							    String filename = url.substring(offset+1);
							    Log.d(TAG,"**** "+queue.size()+" put into cache "+ filename); 							
								ContentManagerQS.viewerCache.put(filename, data);
							}
						}
					}
				}
			}
		}
		
	}
	
	
}
