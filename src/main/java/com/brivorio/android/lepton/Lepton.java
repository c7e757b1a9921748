/*
 * Runs the app's main screen. onCreate resolves where content comes from (launch link, saved QA
 * URL file or cloud default), measures the display, builds a Panel holding the GL renderer and web
 * UI, sets shader preprocessor values, then loads a page or starts the ContentManagerQS service.
 * Most state sits in public static fields that renderer, UI and content classes read directly, so
 * they act as global configuration. AR and VR capabilities are probed and cached in a file.
 * Lifecycle callbacks pause and resume renderer, web view, audio, video and AR together, and
 * terminate() ends the whole process.
 */
package com.brivorio.android.lepton;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.google.vr.sdk.base.AndroidCompat;
import com.brivorio.android.lepton.VR_Activity.StartedFrom;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

/**
 * Also implements Runnable so the activity itself serves as the body of the delayed killer thread
 * started from onStop.
 */
public class Lepton extends Activity implements Runnable {
	public static final String TAG = "Lepton";
	// Configuration variables
	public static boolean CONSISTENT_Z = false;
	/**
	 * These flags are plain static fields; the static block further down overwrites many of them
	 * when PRODUCTION is true, so the values written here only take effect in non-production
	 * builds.
	 */
	public static boolean IGNORE_LIVE_SEGMENTS = false;
	public static boolean VR_ENABLED = false;
	public static boolean VR_ACTIVE = false;
	public static boolean KEEP_ALL_MODELS_IN_MEMORY = false;
	public static boolean REAL_OCCLUSION = false;
	public static final boolean SUPPORT_RAW_GEOMETRY = true;
	public static boolean RECREATE_WEBVIEW = true;
	public static boolean PRELOAD = false; // preload empty page
	public static String WEBGL_URL=null;
	public static boolean PRODUCTION = true;
	public static boolean DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN = false;
	/**
	 * Interval in minutes between incremental content checks; production raises it to 1 and also
	 * turns on DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN.
	 */
	public static float CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES=0.5f;
	public static boolean INSTART_ENABLED =Version.VERSION_10_OR_Later;
	public static boolean INSTART_MODE =false;
	public static boolean LEPTON_VIEWER =false;
	public static boolean PROGRESSIVE_TEXTURES =Version.VERSION_10_OR_Later;
	/**
	 * volatile because it is written and read across threads without a lock.
	 */
	public static volatile int IS_PROGRESSIVE_UPDATE=0;
	public static boolean LOADING_PROGRESSBAR=false;
	public static boolean KEEP_GZIPPED =Version.VERSION_10_OR_Later;
	public static boolean KEEP_GZIPPED_IN_PAR =Version.VERSION_10_OR_Later;
	public static boolean USE_CTFC=false;
	public static boolean PRINT_EXTENSIONS =false;
	public static boolean TEST_WEBGL=false;
	public static boolean ACTUAL_MD5 = true;// make this true for QA/production
	public static boolean CAN_HAVE_DYNAMIC_URL = true;
	public static boolean USE_SOCIAL_NETWORKS = false;
	public static boolean FORCE_USE_PRIMARY_MANIFEST = false;
	public static boolean TRACE = false;
	public static int RENDERMODE = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	public static boolean USE_COMPRESSED_TEXTURES = true;
	public static boolean USE_ETC_COMPRESSION = false;
	public static boolean SUPPORTED_COMPRESSION_DETERMINED = false;
	public static boolean USE_ALPHA_SORT = true;
	public static boolean RENDER_ALPHA_ONLY = false; // only to test alpha sort
	public static boolean RENDER_OPAQUE_ONLY = false;
	public static boolean RENDER_EHL = true;
	public static boolean USE_GRADIENT = true;
	public static boolean USE_BACK_BUTTON_TO_TOGGLE_XXX = false;
	public static boolean XXX = false;
	public static boolean BENCHMARKING = false;
	public static boolean SHOW_FPS = true;
	public static boolean MULTISAMPLING = true;
	public static boolean VISUALIZE_HOTSPOTS = false;
	public static boolean VR_HOTSPOTS_VISIBLE = true;
	public static boolean VISUALIZE_RENDERED_HOTSPOTS = false;
	public static boolean CLEAR_DEPTH_ON_GRAD = true;
	public static boolean SIMULATE_CONTENT_CHANGES = false;
	public static boolean SIMULATE_ERRONEOUS_FILES =  false;
	public static boolean SIMULATE_3G = true;
	/**
	 * The production block sets this to null, so code reading it in production sees null rather
	 * than an empty vector.
	 */
	public static Vector<String> SIMULATE_ERROR_ON_DOWNLOAD=new Vector<String>();
	public static boolean DETECT_FAKE_ALPHA = true;
	public static boolean ACCU_MEASURE = true;
	public static boolean USE_ISLIT_UNIFORM = true;
	public static boolean DIFFUSE_IN_LIGHTMAP = true;
	public static boolean OM_CULL = true;
	public static boolean SPHERICAL_NORMALS = false;
	public static boolean ALPHA_UNSORTED_ALWAYS = false; // if TRUE - giant draw
															// regardless of
															// alphaCount
	public static String APP_NAME = "LeptonQA";
	/**
	 * Page name taken from a custom-scheme launch link by getURLFromURI; onCreate consumes it once
	 * and resets it to null.
	 */
	public static String FILENAME_FROM_URL = null;
	public static boolean DXT_SUPPORTED = false;
	public static boolean ETC_SUPPORTED = false;
	public static boolean PVR_SUPPORTED = false;
	public static UI ui = null;
	public static LeptonRenderer renderer = null;
	public static Panel views = null;
	public static int REFLECTED_LIGHTMAP = 1;
	public static float currAspectScale;
	/**
	 * Multiplying degrees by this gives radians, e.g. 90 * PI/180 ≈ 1.5708.
	 */
	public static float DEG_TO_RAD = (float)Math.PI/180;
	public static LeptonModel MODEL =null;
	public static LeptonObject SCENE = null;
	public static float canvasWidth;
	public static float canvasHeight;
	public static int xdpi;
	public static float ambientLightIntensity;
	/**
	 * 4x4 matrices stored as 16 floats each, kept static so any class can read the current camera
	 * transforms.
	 */
	public static float[] MODELVIEW_MATRIX=new float[16];
	public static float[] PROJECTION_MATRIX=new float[16];
	public static float FLOOR_MIN_X, FLOOR_MAX_X, FLOOR_MIN_Y, FLOOR_MAX_Y, FLOOR_MIN_Z, FLOOR_MAX_Z;
	public static float GLOBAL_MIN_Z, GLOBAL_MAX_Z;
	public static boolean isCullFaceEnabled =false;
	/**
	 * context and activity are set in onCreate so static code elsewhere can reach the application
	 * context and this activity.
	 */
	public static Context context;
	public static Lepton activity;
	public static GL10 gl;
	public static boolean LAST_ORIENTATION_LANDSCAPE = false;
	// The total number of triangles per frame
	public static int TRI_COUNT = 0, REFL_TRI_COUNT = 0,
			ALPHA_TRI_COUNT = 0, BATCH_COUNT = 0;

	public static int ALPHA_SORT_COUNT = 0; // Number of triangles, sorted
	public static int ALPHA_BATCH_COUNT = 0; // Number of alpha groups in the
												// model

	public static ArrayList<LeptonHotspot> hotspots = new ArrayList<LeptonHotspot>();
	
	public static LeptonHotspot TRACK_HOTSPOT;
	public static boolean DETECT_HOTSPOTS;
	public static int COMMON_VERTEX_BUFFER_INDEX = 0;
	public static int VRIMAGE_COUNT;

	public static boolean TANGO_DEVICE = false;
	public static boolean TANGO_2_ENABLED = false;
	public static LeptonTangoInt tango;
	
	public static boolean ARCORE_DEVICE = false;
	public static boolean ARCORE_ENABLED = false;
	public static LeptonARCore arcore = null;
	
	public static boolean DAYDREAM_DEVICE = false;
	
	public static boolean HAS_BEEN_RECREATED_AFTER_UPDATE = false;
	/**
	 * Cleared near the end of onCreate and set in onDestroy.
	 */
	private static boolean HAS_BEEN_DESTROYED = false;
	public static String BASE_DIR = null;
	public static String INIT_SCRIPT_NAME;
	public static LeptonScript RUNNING;
	public static boolean dirtyMinY;
	public static boolean gotURL;
	public static String loadedWebPageURL = null;
	public static boolean hasBeenStartedByCustomURL;
	public static boolean hasBeenStartedByCustomURL_LeptonQA;
	public static boolean hasBeenStartedByCustomURL_QA;
	public static boolean handleBackButtonInUI = false;
	public static double LAST_TIME, CAMERA_MOTION_LAST_TIME;
	public static double CURRENT_TIME;
	public static boolean RUNNING_IN_BACKGROUND = false;
	/**
	 * Set when onPause skips its work, so the next onResume skips its work too instead of resuming
	 * things that were never paused.
	 */
	private boolean ON_PAUSE_IGNORED = false;
	public static boolean NEXUS_7_2013 = false; // Nexus 7 2013 version
	public static boolean KINDLE_FIRE = false; // Kindle Fire
	public static float scaledDensity=1.f; // scale for fonts and for hi res devices - like Nexus 10
	private PackageManager packageManager;
	public static ViewGroup kindleView = null;
	public static boolean POST_PROC_SHADERS = true;
	public static boolean LANDSCAPE_ONLY = false;
	public static boolean PORTRAIT_ONLY = false;
	/**
	 * LeptonQA builds store the orientation the launch link was opened in here, and
	 * setRequiredOrientation reads it back on later starts.
	 */
	private static String LEPTONQA_ORIENTATION_FILE="$$$orientation.txt";
	public static boolean ANDROID_5= false;

	public void addKindleWebView(boolean recreateWebview){
	}

	/**
	 * Pending web file-chooser callback; onActivityResult hands it the picked Uri (or null) once
	 * and then clears it.
	 */
	public static ValueCallback<Uri> uploadMessage=null;
	public static final int FILECHOOSER_RESULTCODE=1;

	/**
	 * volatile since these are read and written from different threads.
	 */
	public static volatile boolean SERVICE_STARTED=false;
	public static volatile boolean KILL_AFTER_RELOAD=true;

	public static boolean SHADOW_ENABLED = true;
	public static boolean SHADOW_VISIBLE = SHADOW_ENABLED;
	public static boolean REFLECTION_ENABLED = true;
	public static boolean REFLECTION_VISIBLE = REFLECTION_ENABLED;
	
	public static float thetaShadowIncrement = 0.0f;
	public static float phiShadowIncrement = 0.0f;
	
	public static float REFLECTION_ANGLE_THRESHOLD = 5.0f;
	
	/**
	 * Atomic so a frame-update notice can be set on one thread and consumed on another without
	 * locking.
	 */
	public static AtomicBoolean TANGO_FRAME_UPDATED = new AtomicBoolean(false);
	public static String FILE_PROVIDER ="com.brivorio.android.lepton.fileprovider";
	
	public static boolean ALLOW_DAYDREAM_DEVICE = false;
	/**
	 * A device counts as a phone when the rounded diagonal is at most 7 inches, or when only VR
	 * mode runs. Example: 5.5 rounds to 6, and 6 - 0.01 = 5.99 < 7 gives true; 7.4 rounds to 7,
	 * and 6.99 < 7 is still true; 7.5 rounds to 8 and gives false.
	 */
	public static boolean isAndroidPhone() {
		return (Math.round(SCREEN_DIAGONAL)-0.01f)<7 || VR_Activity.VR_ONLY_MODE;
	}
	public static boolean POLARIS = false;
	public static int TEST_CASE=0;
	/**
	 * Stays 0 in VR-only mode, because onCreate measures the display only outside that mode; 0
	 * makes isAndroidPhone return true.
	 */
	public static float SCREEN_DIAGONAL=0; // meaasured in inches
	public static int currentDeviceOrientation; // Configuration.ORIENTATION_PORTRAIT,Configuration.ORIENTATION_LANDSCAPE
	public static ImageBG imageBG=null;
	public static int tangoAndroidRotation;
	public static boolean SHOW_QA_MESSAGE=true;
	static {
		// Static initializers run after the field initializers above in textual order, so in
		// production these assignments win over the defaults. SHADOW_VISIBLE and
		// REFLECTION_VISIBLE are assigned again because their own initializers already copied the
		// earlier values.
		if ( PRODUCTION) {
			ACTUAL_MD5 = true;
			FORCE_USE_PRIMARY_MANIFEST = false;
			TRACE = false;
			USE_COMPRESSED_TEXTURES = true;
			USE_ETC_COMPRESSION = false;
			USE_ALPHA_SORT = true;
			RENDER_ALPHA_ONLY = false;
			RENDER_OPAQUE_ONLY = false;
			RENDER_EHL = true;
			USE_GRADIENT = true;
			USE_BACK_BUTTON_TO_TOGGLE_XXX = false;
			XXX = false;
			BENCHMARKING = false;
			SHOW_FPS = true;
			MULTISAMPLING = true;
			VISUALIZE_HOTSPOTS = false;
			VR_HOTSPOTS_VISIBLE=true;
			CLEAR_DEPTH_ON_GRAD = true;
			SIMULATE_CONTENT_CHANGES = false;
			SIMULATE_ERROR_ON_DOWNLOAD=null;
			DETECT_FAKE_ALPHA = true;
			DIFFUSE_IN_LIGHTMAP = true;
			USE_ISLIT_UNIFORM = true;
			OM_CULL = false;
			SPHERICAL_NORMALS = false;
			SIMULATE_3G = false;
			DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN = true;
			CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = 1;
			TEST_WEBGL=false;
			SHADOW_ENABLED = true;
			SHADOW_VISIBLE = SHADOW_ENABLED;
			REFLECTION_ENABLED = true;
			REFLECTION_VISIBLE = REFLECTION_ENABLED;
			ALPHA_UNSORTED_ALWAYS = false;
		}
	}

	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onCreate             *");
		Log.d(TAG, "*************************************");
		Log.d(TAG, "VR_Activity.STARTED_FROM="+VR_Activity.STARTED_FROM);
		// INITIALLY_STARTED_FROM is fixed on the first start while STARTED_FROM can change later;
		// only a first start from Android calls super.onCreate below.
		if ( VR_Activity.INITIALLY_STARTED_FROM==StartedFrom.UNKNOWN)
			VR_Activity.INITIALLY_STARTED_FROM=StartedFrom.ANDROID;
		// A start from the VR activity turns VR on for this session.
		if ( VR_Activity.STARTED_FROM==StartedFrom.VR) {
			VR_ENABLED=true;
		}
		if ( VR_Activity.STARTED_FROM==StartedFrom.UNKNOWN) {
			VR_Activity.STARTED_FROM=StartedFrom.ANDROID;
		}
		Log.d(TAG, "VR_Activity.STARTED_FROM="+VR_Activity.STARTED_FROM);
		SERVICE_STARTED=false;
		// When started from VR, package lookups go through the VR activity instead of this one.
		if ( VR_Activity.STARTED_FROM==StartedFrom.VR )
			packageManager = VR_Activity.activity.getPackageManager();
		else
			packageManager = getPackageManager();
		if ( VR_Activity.INITIALLY_STARTED_FROM==StartedFrom.ANDROID )
			super.onCreate(savedInstanceState);
		Log.d(TAG,"packageManager="+packageManager);
		// Keeps the built-in cloud URL so a QA or preview BASE_URL set later can be compared
		// against it and reverted to it.
		ContentManagerQS.BASE_CLOUD_URL = ContentManagerQS.BASE_URL;
		if ( !VR_Activity.VR_ONLY_MODE ) {
			Lepton.context = getApplicationContext();
			ContentManagerQS.setContext(context);
		} else {
			Lepton.context = VR_Activity.activity.getApplicationContext();
			ContentManagerQS.setContext(context);
		}
		activity = this; // To give access to its functions from static code
		ContentManagerQS.setCurrentDir();
		if ( VR_ENABLED) VR_FileCache.clear();
		// Reading the launch link must come before the saved-URL step further down, because it
		// sets the hasBeenStartedByCustomURL flags that decide whether the saved URL is restored
		// or overwritten.
		if ( !VR_Activity.VR_ONLY_MODE ) {
			gotURL = getURLFromURI();
			if (!KINDLE_FIRE) {
				// Title removal has to be requested before setContentView, which comes later in
				// this method.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
		// Permits disk and network access on the UI thread from here on, since reads such as the
		// device capability file happen directly in this method.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try {
			PackageInfo packageInfo;
			if ( !VR_Activity.VR_ONLY_MODE )
				packageInfo = packageManager
					.getPackageInfo(getPackageName(), 0);
			else
				packageInfo = packageManager
				.getPackageInfo(VR_Activity.activity.getPackageName(), 0);
			POLARIS=android.os.Build.MODEL.equals("polaris");
			boolean bTerminate = false;
			String manifestVersion = packageInfo.versionName;
			// A null versionName skips the check; any mismatch shows a dialog and returns, leaving
			// onCreate without views, renderer or content loading.
			if (manifestVersion != null && manifestVersion.equals(Version.VERSION) == false) {
				Log.d(TAG,
						"****************************************************");
				Log.d(TAG, "* Version in manifest:" + manifestVersion
						+ " In source code:" +Version.VERSION);
				Log.d(TAG,
						"* Device:  " + Build.MANUFACTURER + "/"
								+ Build.MODEL + " SDK: "
								+ Build.VERSION.SDK_INT);
				Log.d(TAG,
						"* Hardware:  " + Build.DEVICE + "/"
								+ Build.HARDWARE + " ID: " + Build.ID);
				Log.d(TAG,
						"****************************************************");
				ContentManagerQS.DOWNLOAD_MESSAGE = "* Build error: Version in manifest:"+ manifestVersion +
						" In source code:" +Version.VERSION +" *";
				Log.e(TAG, ContentManagerQS.DOWNLOAD_MESSAGE);
				ContentManagerQS.showDialog();
				bTerminate = true;
			}
			if (bTerminate)
				return;
			Log.d(TAG,
					"*****************************************************");
			Log.d(TAG, "* Lepton started. Version " + Version.VERSION
					+ " Application " + APP_NAME);
			Log.d(TAG,
					"* Manufacturer/Device:  " + Build.MANUFACTURER + "/"
							+ Build.MODEL + " SDK: "
							+ Build.VERSION.SDK_INT);
			Log.d(TAG, "* Hardware:  " + Build.DEVICE + "/" + Build.HARDWARE
					+ " ID: " + Build.ID);
			if ( !VR_Activity.VR_ONLY_MODE ) {
				Log.d(TAG, "* Screen size: " + activity.getWindowManager().getDefaultDisplay().getWidth() + "x" +
							activity.getWindowManager().getDefaultDisplay().getHeight() );
				if ( Build.MODEL.equals("Nexus 7") &&
						Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(),activity.getWindowManager().getDefaultDisplay().getHeight())>=1000)
					NEXUS_7_2013=true;
				// SDK levels above 19 select the newer theme later in onCreate.
				ANDROID_5 = Build.VERSION.SDK_INT>19;
				// Getting screen diagonal in inches
				DisplayMetrics dm = new DisplayMetrics();
				double x1, y1;
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Each side is truncated to tenths of an inch before Pythagoras, and the result is
				// truncated again. Example: 1080 px at 400 dpi gives 2.7, 1920 px at 400 dpi gives
				// 4.8, and sqrt(7.29 + 23.04) = 5.507 is stored as 5.5.
				x1 = (int)(dm.widthPixels / dm.xdpi * 10)/10.0;
				y1 = (int)(dm.heightPixels / dm.ydpi * 10)/10.0;
				SCREEN_DIAGONAL = (int)(10*(float)Math.sqrt(x1 * x1 + y1 * y1))/10.f;
				Log.d(TAG,"Screen diagonal is "+SCREEN_DIAGONAL+" inches x="+x1+" y="+y1);
				// getting screen size
				canvasWidth = dm.widthPixels;
				Log.d(TAG, "Width =" + canvasWidth+" xdpi="+dm.xdpi);
				canvasHeight = dm.heightPixels;
				Log.d(TAG, "Height =" + canvasHeight +" ydpi="+dm.ydpi);
				scaledDensity = dm.scaledDensity;
				Log.d(TAG, "Scaled Density =" + scaledDensity);
				xdpi = dm.densityDpi;
				boolean isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) );
				Log.d(TAG, "Is debuggable =" + isDebuggable);
				// Determining the refresh rate of the display
				WindowManager wm = activity.getWindowManager();
				Display defaultDisplay = wm.getDefaultDisplay();
				float refreshRate = defaultDisplay.getRefreshRate();
				Log.d(TAG, "Display Refresh Rate =" + (int)(0.5f + refreshRate));
				boolean orientLandscape = dm.widthPixels>dm.heightPixels;
				Log.e(TAG," orientLandscape="+orientLandscape+" LAST_ORIENTATION_LANDSCAPE="+LAST_ORIENTATION_LANDSCAPE+
						" getTime()="+getTime()+" DESTROY_TIME="+DESTROY_TIME);
				// Counts as an orientation change only when the landscape state flipped and
				// onDestroy ran less than one second ago, meaning the activity is being recreated
				// after rotation; in that case the existing UI object is kept instead of rebuilt.
				ORIENTATION_CHANGED = 
						orientLandscape!=LAST_ORIENTATION_LANDSCAPE &&
						(getTime()-DESTROY_TIME)<1;
				LAST_ORIENTATION_LANDSCAPE = orientLandscape;
			} else {
				LAST_ORIENTATION_LANDSCAPE = true;// VR mode only widely used in landscape
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch ( Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG,"Lepton.context="+Lepton.context);
		// A QA link has just set BASE_URL, so the saved URL is read but ignored and the new one is
		// saved over it; otherwise a saved URL, if present, replaces the default.
		if (Lepton.hasBeenStartedByCustomURL_QA) {
			ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
			ContentManagerQS.saveBASE_URL();
		} else {
			byte[] oldURL = ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
			Log.d(TAG,"Old URL from LEPTONQA_URL_FILE="+(oldURL!=null));
			if ( oldURL!=null ) {
				ContentManagerQS.BASE_URL = new String(oldURL);
				Log.d(TAG,"BASE_URL restored from LEPTONQA_URL_FILE="+ContentManagerQS.BASE_URL);
			}
		}
		Log.d(TAG,"BASE_CLOUD_URL = "+ContentManagerQS.BASE_CLOUD_URL+"\nBASE_URL=" + ContentManagerQS.BASE_URL);
		boolean recreateWebview = false;
		// In this branch the renderer itself is the content view and the web view is attached
		// through addKindleWebView; the UI object is rebuilt only when it was not kept across a
		// rotation.
		if (KINDLE_FIRE) {
			// Initialize and start the renderer
			renderer = new LeptonRenderer(this);
			// Run it in full screen
			setContentView(renderer,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			if (ui != null && ORIENTATION_CHANGED)
				recreateWebview = false;
			else
				recreateWebview = true;
			addKindleWebView(recreateWebview);
			if ( recreateWebview )
				ui = new UI(this);
		} else {
			// The previous Panel's children are detached first so the renderer and web view are
			// not left attached to an old parent.
			if (views!=null)
				views.removeAllViews();
			views = new Panel(Lepton.context);
			if ( !VR_Activity.VR_ONLY_MODE ) setContentView(Lepton.views);
			LeptonRenderer.firstDraw = true;
			renderer = new LeptonRenderer(Lepton.context);
			// Children draw in insertion order, so the renderer goes first and a web view added
			// below sits on top of it.
			views.addView(renderer);
			if (!(ui != null && ORIENTATION_CHANGED)) {
				recreateWebview = true;
				ui = new UI(Lepton.context);
			} else {
				recreateWebview = false;
			}
			if ( !VR_Activity.VR_ONLY_MODE ) {
				if (!RECREATE_WEBVIEW)
					views.addView(UI.webView.getWebView());
				views.requestLayout();
			}
		}
		// Runs after the Panel is built because detection may request the camera permission from
		// this activity.
		checkForSpecialDevices();
		if ( PRELOAD) {
			Log.d(TAG, "Empty page loaded");
			UI.webView
					.loadData(
							"<!DOCTYPE html>\n<html>\n  <body bgcolor=#ff0000><div id=\"body\">\n  </div></body>\n</html>",
							"text/html", null);
		}

		// These values must be in place before the renderer compiles shaders; ISLIT follows
		// LeptonMaterial.SCENE_UNLIT and NORMALIZE_NORMALS is 1 for a single device model.
		Shaders.setPreprocessorVariable("FILTERS", 0);
		Shaders.setPreprocessorVariable("DUDV", 0);
		Shaders.setPreprocessorVariable("REFLECTED_LIGHTMAP", REFLECTED_LIGHTMAP);
		Shaders.setPreprocessorVariable("USE_ISLIT_UNIFORM", Lepton.USE_ISLIT_UNIFORM ?  1: 0);
		Shaders.setPreprocessorVariable("DIFFUSE_IN_LIGHTMAP", Lepton.DIFFUSE_IN_LIGHTMAP ?  1: 0);
		Shaders.setPreprocessorVariable("ACCU_MEASURE",  Lepton.ACCU_MEASURE ? 1: 0);
		Shaders.setPreprocessorVariable("NORMALIZE_NORMALS", android.os.Build.MODEL.equals("Nexus 10") ? 1 : 0);
		Shaders.setPreprocessorVariable("GRADIENT", 0);
		Shaders.setPreprocessorVariable("FOG", 0);
		Shaders.setPreprocessorVariable("ISLIT", LeptonMaterial.SCENE_UNLIT ? 0 : 1);
		HAS_BEEN_DESTROYED = false;
		if ( LEPTON_VIEWER) {
			Log.d(TAG, "***** LeptonViewer loads "+ ContentManagerQS.BASE_URL + File.separator + "index.html" );
			if ( loadedWebPageURL!=null)
				Lepton.ui.load(loadedWebPageURL);
			else
				Lepton.ui.load(ContentManagerQS.BASE_URL + File.separator + "index.html" );
		} else {
			LiveSegments.load();
			Log.e(TAG, "***** LOAD from URL: " +FILENAME_FROM_URL);
			// With no running content manager, or after a link that changed the content URL, the
			// ContentManagerQS service is started and takes over loading; otherwise the activity
			// reloads the page it can determine directly.
			if ( ContentManagerQS.thisContentManager ==null ||
					hasBeenStartedByCustomURL_QA ||
					hasBeenStartedByCustomURL_LeptonQA) {
				Log.e(TAG,"NO CM service");
				if ( !VR_Activity.VR_ONLY_MODE ) {
					Intent i = new Intent(this, ContentManagerQS.class);
					startService(i);
				} else {
					Intent i = new Intent(VR_Activity.activity, ContentManagerQS.class);
					VR_Activity.activity. startService(i);
				}
			} else {
				String url = null;
				// A page named in the launch link wins over the page shown before the last
				// onDestroy; the latter is cut to start at its last "product", e.g.
				// "x/y/product/a.html" becomes "product/a.html".
				if (FILENAME_FROM_URL != null) {
					url = new String(FILENAME_FROM_URL);
					FILENAME_FROM_URL = null;
				} else if (loadedWebPageURL != null) {
					url = loadedWebPageURL;
					int k =url.lastIndexOf("product");
					if ( k!=-1)
						url = url.substring(k);
				}
				Log.e(TAG, "***** Try to reload url=" + url);
				if (url != null && hasBeenStartedByCustomURL) {
					Lepton.ui.load(url);
				} else {
					// index.html is reloaded only when a fresh UI was built, or when a LeptonQA
					// build still has no BASE_URL.
					if (recreateWebview || (isLeptonQA() && ContentManagerQS.BASE_URL == null)) {
						ContentManagerQS.loadIndexHtml(false);
					}
				}
			}
		}
		if ( !VR_Activity.VR_ONLY_MODE ) {
			setRequiredOrientation();
			if (ANDROID_5) {
				setTheme(android.R.style.Theme_Light_Panel );
			} else {
				setTheme(android.R.style.Theme_DeviceDefault );
			}
			// AR devices need the current display rotation, so a listener refreshes
			// tangoAndroidRotation whenever the display changes.
			if ( TANGO_DEVICE || ARCORE_DEVICE ) {
				DisplayManager displayManager = (DisplayManager) this.getSystemService(DISPLAY_SERVICE);
				if (displayManager != null) {
					Log.d(TAG, "DisplayManager registers DisplayListener" );
					displayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
						@Override
						public void onDisplayAdded(int displayId) {
						}
						@Override
						public void onDisplayChanged(int displayId) {
							synchronized (this) {
								setAndroidOrientation();
							}
						}
						@Override
						public void onDisplayRemoved(int displayId) {
						}
					}, null);
				}
			}
		}

		if ( !VR_Activity.VR_ONLY_MODE ) {
			Log.d(TAG, "*************************************");
			Log.d(TAG, "*  onCreate ended VR_ENABLED="+VR_ENABLED+" *");
			Log.d(TAG, "*************************************");
			// On the POLARIS model this activity may only run when started from VR; an ordinary
			// launch finishes and kills the process through terminate().
			if ( POLARIS || VR_Activity.VR_ONLY_MODE) {
				if ( VR_Activity.STARTED_FROM!=StartedFrom.VR) {
					finish();
					terminate();
					Log.w(TAG,"*********************** Activity terminated ***************************************");
				}
				VR_Activity.STARTED_FROM = StartedFrom.VR;
				VR_Activity.MAIN_ACTIVITY_STARTED = VR_Activity.STARTED_FROM!=StartedFrom.VR;
			}
			if (VR_ENABLED)
				activateVR();
		}
	}

	/**
	 * Runs at most once per process: the static ACTIVATE_VR_THREAD_STARTED flag blocks repeats
	 * from later onCreate or onResume calls, and nothing happens unless this run was started from
	 * VR. The activation is posted to the UI thread and then delayed by 1000 ms with a Handler.
	 */
	private void activateVR() {
		if ( VR_Activity.VR_ONLY_MODE) {
			Log.e(TAG, "********** Don't activate VR again");
		} else {
			Log.e(TAG, "********** VR_Activity.STARTED_FROM=" + VR_Activity.STARTED_FROM + " polaris=" + POLARIS);
			if (VR_Activity.STARTED_FROM == StartedFrom.VR && !ACTIVATE_VR_THREAD_STARTED) {
				ACTIVATE_VR_THREAD_STARTED = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On async to increase stability
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "*************************************");
								Log.d(TAG, "*  onCreate activates VR            *");
								Log.d(TAG, "*************************************");
								VR_Activity.activate(true, null);
							}
						}, 1000);
					}
				});
			}
		}
	}

	private static boolean ACTIVATE_VR_THREAD_STARTED = false;

	/**
	 * Detects AR and VR capabilities and caches them in "$$$special_device" under BASE_DIR. If the
	 * file can be read, its first line is searched for the capability words; if it is missing,
	 * unreadable or empty (readLine returns null and indexOf throws), the catch block probes the
	 * device and writes the file. Either way, AR devices then request camera, storage and network
	 * permissions with request code 7.
	 */
	private void checkForSpecialDevices() {
		Log.w(TAG,"***** checkForSpecialDevices() 2");
		File f = new File(ContentManagerQS.BASE_DIR,"$$$special_device");
			try {
				String s;
				DataInputStream ds = new DataInputStream(new FileInputStream(f));
				s = ds.readLine();
				ds.close();
				TANGO_DEVICE = s.indexOf("Tango") != -1;
				DAYDREAM_DEVICE = s.indexOf("Daydream") != -1;
				ARCORE_DEVICE = s.indexOf("ARCore") != -1;
				// With ARCore enabled the cached word is not trusted and support is checked live.
				if (ARCORE_ENABLED)
					ARCORE_DEVICE = LeptonARCore.isSupported();
				// ARCore takes precedence, so both AR modes are never on at once.
				if ( ARCORE_DEVICE ) TANGO_DEVICE=false;
				Log.w(TAG,"Get $$$special_device file");
				Log.d(TAG,"Tango device = "+TANGO_DEVICE);
				Log.d(TAG,"Daydream device = "+DAYDREAM_DEVICE);
				Log.d(TAG,"ARCore device = "+ARCORE_DEVICE);

			} catch (Exception e) {
				// Probing order: POLARIS or VR-only mode means Daydream; otherwise, with VR on, a
				// successful switch into VR mode means Daydream. Only non-Daydream devices are
				// then checked for Tango.
				if ( POLARIS || VR_Activity.VR_ONLY_MODE ) {
					DAYDREAM_DEVICE = true;
				} else if ( VR_ENABLED ) {
					DAYDREAM_DEVICE = AndroidCompat.trySetVrModeEnabled(this, true);
				}
				if ( !DAYDREAM_DEVICE) {
					boolean simulatedTango = false;
					try {
						PackageInfo tng = packageManager
								.getPackageInfo("com.google.tango", 0);
						// A Tango package whose version name contains "ar-sdk-dev-preview" is
						// treated as simulated and does not make this a Tango device.
						simulatedTango = tng.versionName
								.indexOf("ar-sdk-dev-preview") != -1;
						Log.d(TAG, "* Tango:  " + tng.versionName + " "
								+ tng.versionCode);
					} catch (PackageManager.NameNotFoundException e1) {
					}
					if (!simulatedTango &&
							!android.os.Build.MODEL.equals("polaris")) {
						TANGO_DEVICE = LeptonTango2.isTangoDevice();
					}
					if (TANGO_DEVICE)
						ARCORE_ENABLED = false;
				}

				// ARCore is switched off on SDK 23 and below.
				if ( Build.VERSION.SDK_INT<=23 ) {
					Lepton.ARCORE_ENABLED=false;
				}
				if ( ARCORE_ENABLED && !DAYDREAM_DEVICE ) {
					ARCORE_DEVICE = LeptonARCore.isSupported();
				}
				// The written line lists at most one AR word (ARCore before Tango) plus Daydream,
				// matching the indexOf checks in the try block; a device with none writes just a
				// space, so later runs read it and detect nothing.
				String s=" ";
				if ( ARCORE_DEVICE) s+=" ARCore";
				else if ( TANGO_DEVICE) s+=" Tango";
				if ( DAYDREAM_DEVICE) s+=" Daydream";

				try {
					FileOutputStream ds = new FileOutputStream(f);
					ds.write(s.getBytes());
					ds.close();
					Log.d(TAG,"Tango device = "+TANGO_DEVICE);
					Log.d(TAG,"Daydream device = "+DAYDREAM_DEVICE);
					Log.d(TAG,"ARCore device = "+ARCORE_DEVICE);
					Log.w(TAG,"Write $$$special_device file");
				} catch (Exception e1) {
					System.err.println(e1);
				}
			}
		if ( TANGO_DEVICE ) TANGO_2_ENABLED = true;
		try {
			Log.w(TAG,"***** Request permissions");
			if (TANGO_DEVICE || ARCORE_DEVICE)
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.CAMERA,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.ACCESS_NETWORK_STATE
				}, 7);
		} catch (Exception e1) {
			System.err.println(e1);
		} catch (NoSuchMethodError e1) {
			System.err.println(e1);
		}
	}
	/**
	 * Current VR view; setVRView swaps it and keeps the old one only long enough to remove it from
	 * the Panel.
	 */
	private VR vrview; 
	/**
	 * Panel changes are posted to the UI thread. A non-null view is added, brought to front and
	 * made visible; passing null removes the previous view. vrview is read when the runnable runs,
	 * not when it is posted, and nothing is posted when VR_ENABLED is false, though the field
	 * still changes.
	 */
	public void setVRView(VR view) {
		final VR previous = vrview;
		vrview=view;
		if ( VR_ENABLED ) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (vrview != null) {
						Log.w(TAG,"VR view added");
						views.addView(vrview.getGvrView());
						vrview.getGvrView().bringToFront();
						views.requestLayout();
						vrview.getGvrView().setVisibility(View.VISIBLE);
					} else if (previous != null) {
						views.removeView(previous.getGvrView());
					}
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Each permission is handled regardless of requestCode. A camera result never terminates:
		// on an ARCore device a grant creates the ARCore session and a denial turns ARCore off.
		// Any other denied permission ends the process.
		for ( int j = 0; j < grantResults.length; j++) {
			Log.w(TAG,"Permission "+permissions[j]+" = "+grantResults[j]);
			if (permissions[j].equals(Manifest.permission.CAMERA) ) {
				if ( ARCORE_DEVICE) {
					if (grantResults[j] == PackageManager.PERMISSION_GRANTED) {
						arcore = new LeptonARCore();
						Log.w(TAG,"ARCore created "+arcore);
					} else {
						ARCORE_DEVICE = false;
					}
				}
			} else if ( grantResults[j] != PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG,"***** Application has been terminated as the user denied neccessary permissions");
				terminate();
			} else {
				Log.w(TAG,"onRequestPermissions");
			}
		}
	}
	
	/**
	 * The code argument is ignored; only video capture preparation runs.
	 */
	public void requestVideoRecordingPermission(int code) {
		VideoRecorder.prepareVideoCapture();
	}

	public void setDefaultPageTransition() {
	}
	/**
	 * LeptonQA builds use the orientation saved with the last launch link and leave the
	 * orientation unchanged if nothing was saved. Other builds check PORTRAIT_ONLY, then
	 * LANDSCAPE_ONLY, then put phones in portrait and everything else in landscape.
	 */
	public void setRequiredOrientation() {
		if ( isLeptonQA()) {
			byte[] b = ContentManagerQS.loadFileBytes(LEPTONQA_ORIENTATION_FILE);
			if (b != null) {
				String ori = new String(b);
				Log.e(TAG,"setRequestedOrientation ori file="+ori);
				if (ori.equals("Landscape")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		} else if (PORTRAIT_ONLY) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (LANDSCAPE_ONLY) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (isAndroidPhone()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	/**
	 * Reads a string from this activity's manifest meta-data; a missing bundle, a lookup failure
	 * or a non-String value (its ClassCastException is caught below) all yield null.
	 */
	private String getMetaData(String name) {
		try {
			ActivityInfo ai = getPackageManager().getActivityInfo(
					getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				return (String) metaData.get(name);
			} else {
				Log.e(TAG, "metaData is null. Unable to get meta data for "
						+ name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Set by startKillerThread and cleared by onDestroy; the killer thread terminates only if it
	 * is still set after its 500 ms wait.
	 */
	static private boolean killTheApp = false;
	/**
	 * Monotonic time in seconds, from getTime, of the last onDestroy; onCreate uses it to tell a
	 * rotation recreate from a fresh start.
	 */
	static private double DESTROY_TIME=0;
	private static boolean ORIENTATION_CHANGED = false;
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onDestroy            *");
		Log.d(TAG, "*************************************");
		// The current page URL is saved before the views go away so the next onCreate can reload
		// the same page.
		if ( UI.webView!=null)
			loadedWebPageURL = UI.webView.getUrl();
		Log.d(TAG, "onDestroy loadedWebPageURL=" + loadedWebPageURL);
		if (renderer != null)
			renderer.stop();
		if (views != null) {
			views.removeAllViews();
			views = null;
		}
		LoadingIndicator.hide();
		HAS_BEEN_DESTROYED = true;
		super.onDestroy();
		killTheApp = false;
		TerminalError.dismiss();
		DESTROY_TIME = getTime();
	}
	@Override
	public void onStop() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onStop               *");
		Log.d(TAG, "*************************************");
		super.onStop();
		// Skipped while rendering for VR, so switching into VR does not tear down views or kill
		// the process.
		if ( !VR_ENABLED || !LeptonRenderer.RENDERING_FOR_VR) {
			if (android.os.Build.MODEL.equals("Nexus 7") && renderer != null
					&& Lepton.MODEL == null)
				Lepton.views.removeAllViews();
			// A session opened from a link is killed shortly after stopping, so the next launch
			// starts in a fresh process.
			if (KILL_AFTER_RELOAD && 
					(hasBeenStartedByCustomURL || hasBeenStartedByCustomURL_QA || hasBeenStartedByCustomURL_LeptonQA)) {
				startKillerThread();
			}
			TerminalError.dismissAll();
		}
	}
	@Override
	public void onPause() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onPause              *");
		Log.d(TAG, "*************************************");
		// When the AR session exists and the user went to the gallery or is being re-asked for a
		// permission, only the framework pause runs and the skip is flagged; renderer, audio and
		// AR keep their state for the matching onResume.
		if ( TANGO_2_ENABLED && tango!=null && (VideoRecorder.WENT_TO_GALLERY||VideoRecorder.RE_ASK_FOR_PERMISSION) ) {
			super.onPause();
			ON_PAUSE_IGNORED=true;
			Log.w(TAG,"onPause event ignored");
		} else {
			if (Lepton.TRACE) {
				Debug.stopMethodTracing();
			}
			UI.fireEvent("goingBackground");
			if (ui != null)
				UI.webView.onPause();
			if (renderer != null)
				renderer.onPause();
			AudioPlayers.pauseAll();
			RUNNING_IN_BACKGROUND = true;
			VideoTexture.pauseAll();
			// The long renderer pause is skipped while a VR swap is requested, so rendering
			// carries on into VR.
			if ( !(VR_ENABLED && VR.REQUEST_VR_SWAP_TO))
				LeptonRenderer.pause(1000000);
 			super.onPause();
			if ( TANGO_2_ENABLED && tango!=null && !(VideoRecorder.WENT_TO_GALLERY||VideoRecorder.RE_ASK_FOR_PERMISSION) )
				tango.deactivate(true, false);
			// ARCore is deactivated only while it has a positioned session, as ARCoreMode reports.
			if ( ARCoreMode() )
				arcore.deactivate(true,true);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onResume            *");
		Log.d(TAG, "*************************************");
		// Consumes the flag set by a skipped onPause so the two calls stay paired.
		if ( ON_PAUSE_IGNORED ) {
			ON_PAUSE_IGNORED=false;
			Log.w(TAG,"onResume event ignored");
		} else {
			if (renderer != null)
				renderer.onResume();
			UI.fireEvent("goingForeground");
			if (ui != null)
				UI.webView.onResume();
			AudioPlayers.resumeAll();
			RUNNING_IN_BACKGROUND = false;
			VideoTexture.resumeAll();
			setRequiredOrientation();
			LeptonRenderer.resume();
			// BASE_URL is dereferenced here, so it must be set by now. Outside LeptonQA a base URL
			// different from the cloud one means preview content, and the warning is shown unless
			// returning from the gallery.
			if ( !isLeptonQA() && !ContentManagerQS.BASE_URL.equals(ContentManagerQS.BASE_CLOUD_URL) && !VideoRecorder.WENT_TO_GALLERY) {
				showQAMessage();
			}
			if ( TANGO_DEVICE || ARCORE_DEVICE) {
				setAndroidOrientation();
				if (TANGO_2_ENABLED && tango != null && tango.isActivated() && 
						!VideoRecorder.WENT_TO_GALLERY)
					tango.activate();
			}
			// POLARIS and VR-only runs go through activateVR on every resume; activateVR decides
			// whether anything actually happens.
			if ( VR_ENABLED && (POLARIS || VR_Activity.VR_ONLY_MODE) )
				activateVR();
		}
	}
	/**
	 * Runs on a new thread after a 500 ms pause. preview stays false unless the dialog returns
	 * true, so choosing the released version, or having SHOW_QA_MESSAGE off, switches BASE_URL
	 * back to the cloud URL, saves it, unloads the model and restarts the content manager thread.
	 */
	private void showQAMessage() {
		if( !VR_ENABLED || VR_Activity.STARTED_FROM!=StartedFrom.VR)
		new Thread(new Runnable(){@Override public void run() {
			try { Thread.sleep(500); } catch (Exception e) {}
			boolean preview=false;
			if ( SHOW_QA_MESSAGE) {
			preview=TerminalError.showDialogAndWait("",QAMessage(),
					"Use Released Version",
					"Use Preview version",true,false);
			}
			if ( !preview) {
				hasBeenStartedByCustomURL_QA = true;
				ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
				ContentManagerQS.saveBASE_URL();
				LeptonRenderer.unload3DModel();
				if ( ContentManagerQS.thisContentManager !=null ) {
					if ( ContentManagerQS.thisContentManagerThread!=null)
						ContentManagerQS.stopThreads();
					ContentManagerQS.thisContentManager.startThread();
				}
			}
		}
		}
		).start();
	}
	/**
	 * Builds the preview warning from BASE_URL: up to four leading dot-separated parts are
	 * stripped, and when all four exist, characters 0-5 and 7-12 of the rest become a stamp.
	 * Example: "p.q.r.s.ABCDEFGHIJKLM" leaves "ABCDEFGHIJKLM" and gives " AB/CD/EF@HI:JK:LM ";
	 * with fewer than four dots the loop breaks with k below 4 and the stamp stays one space.
	 */
	public static String QAMessage() {
		String date = " ";
		String s = ContentManagerQS.BASE_URL;
		int k,j;
		for ( k = 0; k < 4; k++) {
			j = s.indexOf(".");
			if ( j==-1) 
				break;
			s=s.substring(j+1);
		}
		if (k > 3) {
			char c[]=s.toCharArray();
			date = " "+c[0]+c[1]+"/"+c[2]+c[3]+"/"+c[4]+c[5]+"@"+c[7]+c[8]+":"+c[9]+c[10]+":"+c[11]+c[12]+" ";
		}
		return "WARNING: Running"+ date +"preview version on platform version "+Version.VERSION;
	}
	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onRestart            *");
		Log.d(TAG, "*************************************");
		// For one device model with no model loaded, onStop removed all Panel children, so the
		// Panel, renderer and web view are rebuilt here in the same order as in onCreate.
		if (android.os.Build.MODEL.equals("Nexus 7") && Lepton.MODEL == null) {
			views = new Panel(this);
			setContentView(Lepton.views);
			renderer = new LeptonRenderer(this);
			LeptonRenderer.firstDraw = true;
			views.addView(renderer);
			if ( ui != null) {
			}
			views.addView((View) UI.webView);
		}
		setRequiredOrientation();
	}
	
	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA window surface once the window exists.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w(TAG,"************************** onActivityResult");
		// The screen-recording result is stored only when granted; a refusal returns at once.
		if (requestCode == VideoRecorder.REQUEST_CODE) {
			if (resultCode != RESULT_OK) {
				Log.i(TAG,"User hasn't given permission to record screen");
				return;
			}
			VideoRecorder.saveVideoCaptureIntent(resultCode, data);
		}
		// A cancel or missing data sends null to the callback, and clearing it afterwards makes
		// sure each callback gets exactly one answer.
		if(requestCode==FILECHOOSER_RESULTCODE) {
			if ( uploadMessage == null) {
				return;
			}
			Uri result=null;
			if(data!=null && resultCode==RESULT_OK ) {
			result=data.getData();
			}
			uploadMessage.onReceiveValue(result);
			uploadMessage=null;
		}
	}
	/**
	 * The thread runs this activity's run(), which waits 500 ms and terminates only if onDestroy
	 * has not cleared killTheApp in the meantime.
	 */
	private void startKillerThread() {
		killTheApp = true;
		(new Thread(this)).start();
	}
	
	@Override
	public void run() {
		Log.w(TAG,"Killer thread started");
		try{Thread.sleep(500);} catch (Exception e) {} 
		if ( killTheApp) {
			terminate();
			Log.w(TAG,"*********************** Activity terminated ***************************************");
		}
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(TAG,"************* onConfigurationChanged ******** newConfig="+newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		// Stores the new orientation constant so other code can read the current device
		// orientation.
		currentDeviceOrientation = newConfig.orientation;
	}

	/**
	 * Toggle for trace(): the first call starts method tracing; the second creates an "hprof" file
	 * in APP_DIR, logs its path and resets the toggle.
	 */
	private static boolean TRACE_STARTED=false;
	public static void trace() {
		if (TRACE_STARTED) {
			File f = new File(ContentManagerQS.APP_DIR, "hprof");
			f.setReadable(true, false);
			try {
				f.createNewFile();
				Log.e(TAG, "Hprof data saved in " + f.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			TRACE_STARTED = false;
		} else {
			Lepton.startTracing();
			TRACE_STARTED = true;
		}
	}
	@Override
	public void onBackPressed() {
		// Precedence: without UI handling the system default runs; then trace or XXX toggling;
		// then link-started sessions terminate; otherwise the web UI receives a "systemBack()"
		// event.
		if ( !handleBackButtonInUI) {
			super.onBackPressed();
		} else if (USE_BACK_BUTTON_TO_TOGGLE_XXX || TRACE) {
			if (TRACE) {
				// use back button to trace
				trace();
			} else {
				XXX = !XXX;
			}
		} else if ( hasBeenStartedByCustomURL) {
			// Use back button to return to the main menu
			terminate();
		} else {
			UI.fireEvent("systemBack()");
		}
	}

	public static void startTracing() {
		Debug.startMethodTracing("trace2");
	}

	/**
	 * The QA variant is chosen purely by APP_NAME, whose default is "LeptonQA".
	 */
	public static boolean isLeptonQA() {
		return APP_NAME.equals("LeptonQA");
	}

	/**
	 * Reads the launch link, sets the hasBeenStartedByCustomURL flags and FILENAME_FROM_URL, and
	 * returns false only when there is no link. The link is then cleared from the intent so a
	 * recreated activity does not handle it twice.
	 */
	private boolean getURLFromURI() {
		boolean result = true;
			hasBeenStartedByCustomURL = false;
			hasBeenStartedByCustomURL_QA = false;
			hasBeenStartedByCustomURL_LeptonQA = false;
			Uri uri = getIntent().getData();
			Log.e(TAG, "******* URL from link : "
					+ (uri == null ? "null" : uri.toString()));
			FILENAME_FROM_URL = null;
			if (uri != null) {
				// Everything from the first colon on is kept, so in LeptonQA any scheme is swapped
				// for "http" with the rest unchanged.
				int colonIndex = uri.toString().indexOf(":");
				if (isLeptonQA()) {
					// Inside this branch isLeptonQA() is true, so the LeptonQA flag becomes true
					// and the QA flag false.
					hasBeenStartedByCustomURL_LeptonQA = isLeptonQA();
					hasBeenStartedByCustomURL_QA = !isLeptonQA();
					ContentManagerQS.BASE_URL = "http"
							+ uri.toString().substring(colonIndex);
					byte[] oldURL = ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
					if ( oldURL!=null)
					Log.w(TAG,"Old URL="+new String(oldURL));
					Log.w(TAG,"New URL="+ContentManagerQS.BASE_URL);
					// Only a first URL or one different from the saved one is saved; it also
					// unloads the model, stops content threads and, for LeptonQA, erases all
					// cached content.
					if ( oldURL==null || !ContentManagerQS.BASE_URL.equals(new String(oldURL)) )  {
						Log.w(TAG,"***** ContentManagerQS.saveBASE_URL()");
						ContentManagerQS.saveBASE_URL();
						LeptonRenderer.unload3DModel();
						if ( ContentManagerQS.thisContentManager !=null ) {
							if ( ContentManagerQS.thisContentManagerThread!=null)
								ContentManagerQS.stopThreads();
							if ( isLeptonQA()) ContentManagerQS.thisContentManager.eraseAll();
						}
					}
					try {
						// The orientation the link was opened in is saved so
						// setRequiredOrientation restores it on later starts.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							Log.e(TAG, "Saved orientation: landscape");
							ContentManagerQS.write(LEPTONQA_ORIENTATION_FILE, "Landscape".getBytes());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							Log.e(TAG, "Saved orientation: portrait");
							ContentManagerQS.write(LEPTONQA_ORIENTATION_FILE, "Portrait".getBytes());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					} catch (Exception e1) {
						System.err.println(e1);
					}
				} else {
					// colonIndex + 3 skips the colon and the two slashes that follow the scheme.
					String filename = uri.toString().substring(colonIndex + 3);
					Log.e(TAG, "filename=" + filename);
					// A scheme ending in "qa" selects QA content: an empty path falls back to the
					// cloud URL, anything else becomes an http URL, and the cached manifest is
					// dropped so it is fetched again.
					if (uri.toString().substring(0, colonIndex).endsWith("qa")) {
						hasBeenStartedByCustomURL_QA = true;
						if ( filename.equals("")) {
							ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
						} else {
							ContentManagerQS.BASE_URL = "http"
								+ uri.toString().substring(colonIndex);
						}
						if ( LEPTON_VIEWER) {
							if (ContentManagerQS.thisContentManager != null) {
								ContentManagerQS.thisContentManager.manifestBytes = null;
							}
						} else {
							ContentManagerQS.deleteManifestNameFile();
						}
					} else { // mobile
						// Each '*' in the path is turned into ':' before validation. The pattern
						// takes an optional name ending in html and an optional '#' fragment; both
						// are optional, so an empty path matches, and a non-matching path falls
						// back to "index.html".
						filename = filename.replace('*', ':');
						Pattern p = Pattern.compile("([A-Za-z0-9/._$@ -]+.html)?(#.+)?");
						Matcher m = p.matcher(filename);
						if (!m.matches()) {
							Log.e(TAG, "Invalid URL: " + filename);
							filename = "index.html";
						}
						hasBeenStartedByCustomURL = true;
					}
					if ( !hasBeenStartedByCustomURL_QA) {
						Log.e(TAG, "Load page from URL: " + filename);
						FILENAME_FROM_URL = filename;
						hasBeenStartedByCustomURL = true;
					}
				}
				// Non-QA link starts drop the page remembered by onDestroy so the link's page is
				// shown instead.
				if ( !hasBeenStartedByCustomURL_QA && !LEPTON_VIEWER)
					loadedWebPageURL = null;
				getIntent().setData(null);
				if ( LEPTON_VIEWER) ContentManagerQS.viewerCache.clear();
			} else
				result = false;
		return result;
	}
	/**
	 * Finishes, moves the task back, waits 500 ms for the activity to wind down, then kills this
	 * process, so code after a call to it cannot be relied on to run.
	 */
	public void terminate() {
		finish();
	    moveTaskToBack(true);
	    SystemClock.sleep(500); // to terminate activity
	    android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * All three read System.nanoTime, a monotonic clock, so results only make sense as
	 * differences; getTime gives seconds as a double, which the one-second DESTROY_TIME check
	 * relies on.
	 */
	public static long getTimeMicros() {
		return System.nanoTime()/1000L;
	}
	
	public static long getTimeSeconds() {
		return System.nanoTime()/(1000L*1000*1000);
	}
	
	public static double getTime() {
		return System.nanoTime()/(1.e9);
	}
	
	/**
	 * True only when the Tango path is enabled, exists and is activated; ARCoreMode likewise needs
	 * an enabled, existing and positioned session.
	 */
	public static boolean ARMode() {
		return TANGO_2_ENABLED && tango!=null && tango.isActivated();
	}
	public static boolean ARCoreMode() {
		return ARCORE_ENABLED && arcore!=null && arcore.isPositioned();
	}
    /**
     * Stores the display's rotation index from Display.getRotation in tangoAndroidRotation for the
     * AR code.
     */
    public void setAndroidOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        Camera.CameraInfo colorCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, colorCameraInfo);
        tangoAndroidRotation =  display.getRotation();
    }
    /**
     * Converts the camera rotation in degrees to quarter turns and subtracts it from the display
     * rotation, wrapping into 0-3. Example: display 1 and camera 270 give 1 - 3 = -2, plus 4 = 2.
     * Degree values other than 90, 180 and 270 count as 0.
     */
    private int getColorCameraToDisplayAndroidRotation(int displayRotation,
                                                       int cameraRotation) {
        int cameraRotationNormalized = 0;
        switch (cameraRotation) {
            case 90:
                cameraRotationNormalized = 1;
                break;
            case 180:
                cameraRotationNormalized = 2;
                break;
            case 270:
                cameraRotationNormalized = 3;
                break;
            default:
                cameraRotationNormalized = 0;
                break;
        }
        int ret = displayRotation - cameraRotationNormalized;
        if (ret < 0) {
            ret += 4;
        }
        return ret;
    }
	
	private static MediaPlayer shootMP;
	/**
	 * Plays the system camera click only when notification volume is non-zero; the player is
	 * created on first use and kept, and a failed create leaves it null so the next call tries
	 * again.
	 */
	public static void shootSound()
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        if (volume != 0)
    	{
                    if (shootMP == null)
                        shootMP = MediaPlayer.create(context, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (shootMP != null)
                shootMP.start();
    	}
    }
	/**
	 * Full-screen container that stacks the web UI, renderer, screenshot view and VR view, giving
	 * each the same bounds on every layout pass.
	 */
	class Panel extends ViewGroup {
		private boolean specialDevicesChecked = false;
		Panel(Context context) {
			super(context);
		}
		@Override
		public void onLayout(boolean changed, int l, int t, int r, int b) {
			Log.e(TAG,"Lepton.onLayout "+changed+" "+l+" "+t+" "+r+" "+b );
			int x = l;
			int y = t;
			int w = r - l;
			int h = b - t;

			if (ui != null) {
				UI.webView.getWebView().layout(x, y, w, h);
			}
			if (renderer != null) {
				renderer.layout(x, y, w, h);
				// The renderer's framebuffer size follows the Panel size, and the UI is resized
				// afterwards to match.
				renderer.framebufferWidth = w;
				renderer.framebufferHeight = h;
				if ( ui != null)
					ui.setSize(); // the layout of the webview changes. We must change webview size
			}
			if (ScreenImageView.screenImageView != null) {
				ScreenImageView.screenImageView.layout(x, y, w, h);
			}
			if ( VR_ENABLED && VR.ACTIVE ) {
				Log.w(TAG," VR view layout set: "+x+" "+y+" "+w+" "+h);
				if ( VR.thisVR!=null)
					VR.thisVR.getGvrView().layout(x, y, w, h);
			}
			// With ARCore enabled, capability detection runs once more on this Panel's first
			// layout, guarded per Panel instance.
			if ( ARCORE_ENABLED && !specialDevicesChecked ) {
				specialDevicesChecked = true;
				checkForSpecialDevices();
			}
		}
	}

}
