/*
 * Activity that shows the shared VR's GvrView and drives the VR lifecycle through static flags it
 * shares with VR, LeptonRenderer and UI. onCreate builds or reuses the view. When Android launches
 * it before the main activity, onCreate also creates the manifest's main class by reflection and
 * calls its onCreate one second later. onResume resumes the view, starts a fresh controller
 * manager and TTS, and may load vrindex.html. onPause stops that manager and drops it. onStop and
 * onDestroy release renderer, TTS and image resources. The static activate method either sets swap
 * flags for the renderer or starts and finishes this activity, directly or through DaydreamApi.
 */
package com.brivorio.android.lepton;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.vr.ndk.base.DaydreamApi;
import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * VRActivity
 * This activity hosts the GvrView. It can work as primary VR (VR_ONLY_MODE true)
 * or as an extension of Lepton.activity (VR_ONLY_MODE false).
 * VR_Activity.activate(false) finishes this activity.
 */
@SuppressWarnings("unused")
public class VR_Activity extends GvrActivity {
	static String TAG="LeptonVR_Activity";
	public static VR_Activity activity;
	
	/**
	 * Only takes effect together with VR_ONLY_MODE, and then onStop releases resources without
	 * waiting for onDestroy.
	 */
	private static boolean DESTROY_ON_STOP=false; // destroy if it comes to stopped state
	/**
	 * Read only in onResume, and only counts when VR_ONLY_MODE is set and all content is
	 * downloaded.
	 */
	private static boolean VRINDEX_ON_RESUME=false; // load vrindex.html on resume
	public static VR vr=null;
	/**
	 * Created in onResume and set to null in onPause, so every resume builds a new manager.
	 */
	private static ControllerManager controllerManager=null;
	public static Controller controller=null;
	
	public static boolean USE_DAYDREAMAPI=false;
	
	private static DaydreamApi daydream;
	
	public static enum StartedFrom{UNKNOWN,ANDROID,VR};
	public static StartedFrom STARTED_FROM=StartedFrom.UNKNOWN;
	public static StartedFrom INITIALLY_STARTED_FROM=StartedFrom.UNKNOWN; // set by onCreate
	/**
	 * Set by activate just before it launches this activity, read in onCreate and then reset. A
	 * launch by Android itself therefore sees false.
	 */
	private static boolean StartedFromUI=false;
	public static boolean MAIN_ACTIVITY_STARTED=false;
	public static boolean DELETE_VR_IMAGES=false;
	private static boolean firstStart=true;
	public static boolean VR_ONLY_MODE=false; // this VR is primary
	public static boolean LOAD_ON_SECOND_RESUME=false;
	/**
	 * Set in onCreate when started from VR or by Android, and cleared once onResume has handled
	 * the vrindex.html load.
	 */
	private boolean loadVRindex=false;
	/**
	 * Counts resumes only when VR_ONLY_MODE is off and LOAD_ON_SECOND_RESUME is on. onCreate
	 * resets it.
	 */
	private int RESUME_COUNT=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG, "*****************************************");
		Log.w(TAG, "*            VR_Activity.onCreate        *");
		Log.w(TAG, "*****************************************");
		Log.d(TAG,"MAIN_ACTIVITY_STARTED="+MAIN_ACTIVITY_STARTED+" StartedFromUI="+StartedFromUI);

		// Fills in the origin only if nothing has set it yet, so later creations keep the first
		// origin.
		if(INITIALLY_STARTED_FROM==StartedFrom.UNKNOWN) INITIALLY_STARTED_FROM=StartedFrom.VR; 
		activity=this;

		// Reduce potential jank by making the window background black
		getWindow().getDecorView().setBackgroundColor(0xFF000000);
		// Each creation starts with a new, empty image table.
		LeptonVRImage.images = new Hashtable<>();
		Log.w(TAG, "LeptonVRImage.images.size()="+LeptonVRImage.images.size());

		// The earlier VR is reused only when NEVER_SHUTDOWN is set, because otherwise VR.shutdown
		// has already stopped its view.
		if(vr==null || !VR.NEVER_SHUTDOWN) vr=new VR(activity);
		setGvrView(vr.getGvrView());
		setContentView(vr.getGvrView());
		VR.ACTIVE=true;
		RESUME_COUNT=0;
		// Resets the shared hotspot VBO id to -1 for the new view.
		LeptonHotspot.commonVboID[0]=-1;
		// Overwritten to true below when the activity was not launched through activate.
		loadVRindex=(STARTED_FROM==StartedFrom.VR);
		
		if(!StartedFromUI){
			// this is called when VR_Activity is invoked by Android
			loadVRindex=true; // load vrindex.html

			if(!MAIN_ACTIVITY_STARTED){
				// run as primary VR activity: invoke the main class's onCreate
				new ManifestParser().parse(this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// VR.ACTIVE stays false while the main class's onCreate runs. If anything
						// throws, the exception is only printed and ACTIVE is left false.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								VR.ACTIVE=false;
								VR_Activity.STARTED_FROM=StartedFrom.VR;
								VR_ONLY_MODE=true; 
								MAIN_ACTIVITY_STARTED=true;
								Log.w(TAG,"*****************************************");
								Log.w(TAG,"*   VR_Activity invokes onCreate        *");
								Log.w(TAG,"*****************************************");
								Class<?>[] paramTypes = {Bundle.class};
								try {
									Object lepton=ManifestParser.mainClass.newInstance();
									Method onCreateMethod=ManifestParser.mainClass.getDeclaredMethod("onCreate", paramTypes);
									Log.w(TAG,"Lepton.onCreate="+onCreateMethod);
									// Passes a null Bundle as the saved state.
									onCreateMethod.invoke(lepton, new Object[]{null});
									VR.ACTIVE=true;
									UI.thisUI.load("vrindex.html");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						},1000);	
					}
				});
			}
		}

		// Cleared so that the next creation counts as launched by Android unless activate sets the
		// flag again.
		StartedFromUI=false;
		LeptonVRImage.deleteAllVRImages();
	}

	@Override
	public void onStart(){
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*   VR_Activity.onStart             *");
		Log.d(TAG, "*************************************");
		super.onStart();
	}

	@Override
	public void onRestart(){
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*   VR_Activity.onRestart            *");
		Log.d(TAG, "*************************************");
		super.onRestart();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*   VR_Activity.onResume            *");
		Log.d(TAG, "*************************************");
		
		super.onResume();
		// Resumes the view that onPause paused.
		vr.getGvrView().onResume();
		if(!VR_ONLY_MODE){ 
			Log.e(TAG,"Fire vrDisplayOn(true,Daydream) Lepton.activity="+Lepton.activity);
			UI.fireEvent("vrDisplayOn(true,Daydream)");
		}
		VR.ACTIVE=true;

		// One listener receives the manager callbacks and a second instance receives the
		// controller events.
		if(controllerManager==null){  // must be initialized here
			EventListener listener=new EventListener();
			controllerManager = new ControllerManager(activity, listener);
			controller = controllerManager.getController();
			controller.setEventListener(new EventListener());
		}
		VR_Controller.init();
		
		// If start throws, the TTS install is skipped, and either failure is only logged.
		try {
			controllerManager.start(); // first time activation or dynamic activation						
			LeptonTTS.installTTSAPI(); // initialize this in VR_Activity.onResume
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
		
		Log.e(TAG,"VR_Activity onResume ");
		// && binds tighter than ||. The page loads when loadVRindex is set, or when VR-only mode,
		// VRINDEX_ON_RESUME and a complete download all hold. The flag is cleared even when
		// UI.thisUI is null, so that load request is dropped.
		if(loadVRindex || VR_ONLY_MODE && VRINDEX_ON_RESUME && ContentManagerQS.isAllDownloaded()){
			if(UI.thisUI!=null){
				Log.w(TAG,"Call UI.thisUI.load(vrindex.html);");
				UI.thisUI.load("vrindex.html"); 
			}
			loadVRindex=false;
		}

		if(!VR_ONLY_MODE && LOAD_ON_SECOND_RESUME){  // by default is false
			RESUME_COUNT++;
			// RESUME_COUNT keeps growing past 2, so this runs once per creation. It sets the model
			// to load and cancels any pending swap.
			if(RESUME_COUNT==2){
				LeptonRenderer.MODEL_TO_LOAD=LeptonRenderer.MODEL_LOADED;
				Log.d(TAG, "***** onNewFrame requests to load "+LeptonRenderer.MODEL_TO_LOAD);
				VR.REQUEST_VR_SWAP_TO=false;  // disable the pending swap request
			}
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*   VR_Activity.onPause             *");
		Log.d(TAG, "*************************************");

		// Relies on onResume having created the manager. Clearing it makes the next onResume build
		// a new one.
		controllerManager.stop();
		controllerManager=null;
		
		super.onPause();
		vr.getGvrView().onPause();

		// terminate ends the whole process while the renderer is waiting for connectivity.
		if(LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR) terminate(); // self terminate
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*   VR_Activity.onStop              *");
		Log.d(TAG, "*************************************");
		super.onStop();
		VR.ACTIVE=false;
		if(VR_ONLY_MODE && DESTROY_ON_STOP) releaseResources();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*   VR_Activity.onDestroy           *");
		Log.d(TAG, "*************************************");
		
		// VR mode is turned off before the superclass teardown.
		AndroidCompat.setVrModeEnabled(this, false);

		super.onDestroy();
		releaseResources();
		
		// bring Lepton to the foreground here
		if(!USE_DAYDREAMAPI && Lepton.activity!=null && STARTED_FROM!=StartedFrom.VR){
			Intent parentIntent = new Intent(Lepton.activity, Lepton.class);
			Log.e(TAG,"Lepton.activity.startActivity(parentIntent);");
			Lepton.activity.startActivity(parentIntent);
		}
	}
	
	/**
	 * With DESTROY_ON_STOP in VR-only mode this runs twice, from onStop and then from onDestroy.
	 */
	private void releaseResources(){  // this can be called from onDestroy or onStop
		VR.ACTIVE=false;
		VR.FINISHED=true;
		LeptonTTS.interrupt();
		LeptonTTS.shutdown(); // shutdown TTS API
		LeptonVRImage.commonVBOID=-1;
		LeptonHotspot.releaseCommonVBO();
		LeptonRenderer.unload3DModel();
		// Gradient is kept when the activity was started from VR.
		if(STARTED_FROM!=StartedFrom.VR) Gradient.release();
		LeptonVRImage.deleteAllVRImages();

		// Replaces the texture table with a new one instead of clearing the old one.
		LeptonVRImage.sharedTextures=new Hashtable<>(256);  // simply release this
		VR.shutdown();
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*   VR_Activity destroyed           *");
		Log.d(TAG, "*************************************");
	}

	public void terminate(){  // self terminate
		finish();

		Log.d(TAG, "*************************************");
		Log.d(TAG, "*   VR_Activity process killed      *");
		Log.d(TAG, "*************************************");
		// Waits 500 ms after finish before killing the process.
		SystemClock.sleep(500);
		ContentManagerQS.thisContentManager=null;
		android.os.Process.killProcess(android.os.Process.myPid());
	}	

	@Override
	public void onBackPressed() {
		Log.e(TAG,"*********************** onBackPressed ****************************");
		super.onBackPressed();
	}
	
	/**
	 * Serves both the manager and the controller. Only onUpdate does any work: it refreshes the
	 * controller state and then VR_Controller's button state.
	 */
	static class EventListener extends Controller.EventListener implements ControllerManager.EventListener {
				
		public void onApiStatusChanged(int state) {
		}

		public void onRecentered() {
		}

		public void onUpdate() {
			controller.update();
			VR_Controller.update(); // update button state
		}

		public void onConnectionStateChanged(int state) {
			Log.w(TAG, "onConnectionStateChanged " + state);
		}
	}
	
	/**
	 * Treats the request as primary.
	 */
	public static void activate(boolean activate, String mode){			
		activate(activate, mode, true);
	}
	
	/**
	 * Does nothing when the requested state already matches VR.ACTIVE or when in VR-only mode. A
	 * primary entry only flags the renderer to swap and unload. A non-primary entry launches this
	 * activity. For example, activate(true, m, false) with DaydreamApi off sets StartedFromUI and
	 * starts VR_Activity with CLEAR_TOP. An exit with a loaded model flags a swap back; without a
	 * model it resets the VR state and leaves VR.
	 */
	public static void activate(boolean activate, String mode, boolean primary){
		Log.w(TAG, "*****************************************");
		Log.w(TAG, "*   VR_Activity.activate "+activate+" "+VR.ACTIVE+" "+VR_ONLY_MODE+" *");
		Log.w(TAG, "*****************************************");
		if(VR.ACTIVE!=activate){
			if(VR_ONLY_MODE){ // ignore 
				Log.e(TAG,"***** Ignore activateVR when CALL_ONCREATE");
			}else{	
				if(activate){ // enter VR
					if(primary){
						VR.REQUEST_VR_SWAP_TO=true;
						LeptonRenderer.MODEL_TO_UNLOAD=true;
						Log.w(TAG, "***** 4 MODEL_TO_UNLOAD = "+LeptonRenderer.MODEL_TO_UNLOAD);
					}else{  // intermediate
						LeptonRenderer.RENDERING_PAUSED=false;
						VR.PRODUCT_MODE=true;
						VR.RELOAD_SHADERS=true;
						if(USE_DAYDREAMAPI){
							StartedFromUI=true;
							Lepton.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The DaydreamApi instance is created once and then reused.
									if(daydream==null){ // Get an instance of DaydreamApi
										daydream=DaydreamApi.create(Lepton.activity);
									}
									// Enter a vr mode using a custom app component
									daydream.launchInVr(new ComponentName("com.brivorio.android.lepton","VR_Activity"));
								}
							});
						}else{
							StartedFromUI=true;
							Intent intent=new Intent(Lepton.activity.getApplicationContext(), VR_Activity.class);
				            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					
				    		Lepton.activity.startActivity(intent);
						}
					}
				}else{
					if(Lepton.MODEL!=null){
						VR.REQUEST_VR_SWAP_BACK=true;						
						LeptonRenderer.MODEL_TO_UNLOAD=true;
						Log.w(TAG, "***** 5 MODEL_TO_UNLOAD = "+LeptonRenderer.MODEL_TO_UNLOAD);
					}else{
						LeptonRenderer.RENDERING_PAUSED=false;
						VR.REQUEST_VR_SWAP_BACK=false;						
						LeptonRenderer.MODEL_TO_LOAD=LeptonRenderer.MODEL_LOADED;
						VR.RELOAD_SHADERS=true;
						VR.ACTIVE=false;
						VR.shadersLoaded=false;
						VR.stereoPass=-1;
						Gradient.release();
						if(USE_DAYDREAMAPI){
							Lepton.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									daydream.exitFromVr(Lepton.activity, 0, null);
								}
							});
						}else{
							// Needs a live activity instance.
							activity.finish();
						}
					}
				}
			}
		}
	}
}
