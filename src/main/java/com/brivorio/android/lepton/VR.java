/*
 * Wraps a GvrView set up for stereo rendering with a StereoRenderer, and holds static flags that
 * other classes read and set to request VR entry, exit and shader reloads. Building a VR stores it
 * in thisVR, creates the view and configures it. The static setViewport and shutdown methods then
 * work through that shared state.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.opengl.GLES20;

import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.Viewport;

@SuppressWarnings("unused")
public class VR {
	public static VR thisVR;
	
	private static boolean INTERPOLATE_MOTION=false;
	public static boolean AUTO_RECENTER=false;
	public static boolean PRODUCT_TOUR_MODE=true; 
	public static boolean PRODUCT_MODE=false;
	public static boolean NEVER_SHUTDOWN=false;
	
	private static String TAG="VR";
	public static boolean ACTIVE=false;
	public static boolean FINISHED=false;
	public static boolean REQUEST_VR_SWAP_TO=false; // request process to enter VR
	public static boolean REQUEST_VR_SWAP_BACK=false;
	public static boolean REQUEST_VR_CATALOG=false;
	public static boolean RELOAD_SHADERS=false;
	public static int stereoPass=-1;
	public static boolean shadersLoaded=false;
	public static float [] EYE_TRANSFORM_MATRIX=new float [16];
	private static float [] temp=new float [16];

	private Context context;
	private GvrView gvrView;

	public VR(Context context_){
		context=context_;
		// Each construction overwrites thisVR, so shutdown acts on the view created most recently.
		thisVR=this;
		gvrView=new GvrView(context);
		initializeGvrView();
	}
	
	public GvrView getGvrView(){
		return gvrView;
	}

	public void initializeGvrView() {
		// Requests 8 bits for each RGBA channel, a 24-bit depth buffer and an 8-bit stencil
		// buffer.
		gvrView.setEGLConfigChooser(8, 8, 8, 8, 24, 8);
		gvrView.setMultisampling(2);
		gvrView.setDistortionCorrectionEnabled(true);
		gvrView.setRenderTargetScale(1.0f);
		gvrView.setNeckModelEnabled(true);
		gvrView.setRenderer(new StereoRenderer());
		gvrView.setTransitionViewEnabled(true);

		// Sustained performance mode is requested only when this call returns true.
		if (gvrView.setAsyncReprojectionEnabled(true)) {
			// Async reprojection decouples the app framerate from the display framerate,
			// allowing immersive interaction even at the throttled clockrates set by
			// sustained performance mode.
			AndroidCompat.setSustainedPerformanceMode(VR_Activity.activity, true);
		}

		gvrView.setBackgroundColor(0xFF000000);
	}

	/**
	 * Applies the viewport of StereoRenderer.eye, which is the current eye. It does nothing while
	 * VR is inactive or before an eye is set. In VR-only mode the eye's viewport size also becomes
	 * LeptonRenderer's framebuffer size.
	 */
	public static void setViewport(){
		// Set the viewport for the current eye.
		if(ACTIVE){
			if(StereoRenderer.eye!=null){
				Viewport viewport = StereoRenderer.eye.getViewport();
				GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
				if(VR_Activity.VR_ONLY_MODE){
					LeptonRenderer.framebufferWidth=viewport.width;
					LeptonRenderer.framebufferHeight=viewport.height;
				}
			}
		}
	}
	
	/**
	 * Needs a VR to have been constructed first. When NEVER_SHUTDOWN is set the view is kept
	 * alive, and VR_Activity.onCreate then reuses it instead of building a new one.
	 */
	public static void shutdown(){
		if(!NEVER_SHUTDOWN) thisVR.gvrView.shutdown();
	}	
}
