package com.brivorio.android.lepton;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import org.xml.sax.Attributes;

/**
 * The 3D view and its frame loop. Model loading and unloading are requested from any thread
 * (load3DModel, unload3DModel, MODEL_TO_LOAD, MODEL_TO_UNLOAD) and done here, on the GL thread.
 * A frame runs the UI commands and the animation once, then draws: the hotspot and measure
 * passes (with the previous frame's matrices, so that they see what is on the screen), the
 * background, the shadow map and the reflection, the scene, its fading and sorted translucent
 * parts, and the images. In VR, StereoRenderer calls onDrawFrame once per eye (VR.stereoPass 0
 * and 1); the once-a-frame work is done on the first eye.
 */
public class LeptonRenderer extends GLSurfaceView implements GLSurfaceView.Renderer
{
	private static final String TAG = "Lepton";

	// model load / unload requests and state
	public static volatile String MODEL_TO_LOAD = null;
	public static volatile boolean MODEL_TO_UNLOAD = false;
	public static volatile boolean MODEL_LOADING = false;
	public static String MODEL_LOADED = null;                 // the last model loaded, kept for the VR swap
	public static Hashtable<String, LeptonModel> modelsInMemory = null;
	public static boolean ALLOWED_TO_UNLOAD = false;         // a page transition lets the old model go

	// passes
	public static boolean REFLECTION_PASS = false;
	public static boolean RENDER_SHADOW = false;
	public static boolean RENDER_DEPTH = false;
	public static boolean INIT_RENDER_DEPTH = false;         // a measure asks for a depth pass

	public static int framebufferWidth = 1, framebufferHeight = 1;
	public static int TOOLBAR_HEIGHT = 0;                    // pixels at the top not covered by 3D

	public static int[] PIXEL_BUFFER = null;
	public static volatile boolean CAPTURE_SCREEN = false;   // ScreenImageView waits for the 3D frame
	public static int CAPTURE_SCREENSHOT = 0;                // frames to go before the screenshot

	public static volatile boolean RENDERING_PAUSED = false;
	public static boolean CHECK_GL_ERROR = false;
	public static int currentVBO = -1;

	public static float[] tempMatr = new float[16];
	public static float[] tempMatr1 = new float[16];
	public static float[] TEMP_MATRIX = new float[16];

	// hotspots
	public static StringBuilder trackedHotspotsList = null;
	public static int trackCount = 0;
	public static boolean TRACKED_HOTSPOT_Z = false;
	public static int DETECT_HOTSPOTS_ON_FRAME = 0;          // counts down, detection at 0
	public static boolean ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT = false;

	public static float FADE_ALL_ALPHA = 1;

	// floor reflection: alpha = clamp(x*h + y, 0, z)^2 over the relative height h
	public static float[] REFLECTION_PAR = { -2.5f, 1f, 0.4f, 0f };
	public static float zoomReflectionFade = 1;
	public static float GLOBAL_MIN_Y, GLOBAL_MAX_Y;
	public static boolean FLOOR_CHECK_DISABLED = false;
	public static float FOG_ZFAR = 10000;

	public static boolean INITIATE_DOUBLE_TAP_ZOOM = false;
	public static boolean INIT_SCRIPT_RUNNING = false;
	public static double FRAME_START_TIME;
	public static int frameNo = 0;
	public static boolean firstDraw = true;
	public static int touchEventCount = 0;
	public static boolean DEFAULT_SCENE_UNLIT = false;

	// VR
	public static int VR_FPS = 0;
	public static boolean RENDERING_FOR_VR = false;
	public static volatile boolean WAITING_FOR_CONNECTIVITY_VR = false;
	public static volatile boolean WAITING_FOR_UPDATE_VR = false;

	/** A triangle run of one object and material, drawn after the opaque scene. */
	public static class AlphaBatch
	{
		public LeptonObject object;
		public LeptonMaterial mat;
		public int offset, length;                           // in vertices of the object's VBO
		public float effectiveAlpha;
		public boolean isEHL, culled, reflectionCulled;
		public float[] projectionModelViewMatrix = new float[16];   // snapshot for the sort thread
	}

	private static ArrayList<AlphaBatch> alphaBatches = new ArrayList<AlphaBatch>();
	private static ArrayList<AlphaBatch> fadingBatches = new ArrayList<AlphaBatch>();

	private static float[] bgColor = { 1, 1, 1 };
	private static double pauseEndTime = 0;
	private static float cameraNearPlane = 0;               // 0: from the scene depth
	private static float zNear = 1, zFar = 10000;
	private static float[] cameraMatrix = new float[16];     // the camera view of this frame
	private static float[] lastCameraMatrix = new float[16];
	private static int modelFrames = 0;                      // frames drawn since the model loaded
	private static int screenshotCount = 0;
	private static boolean shaderGradient, shaderFog, shaderUnlit;

	// shadow map seen from straight above, and the floor quad that receives it
	private static final int SHADOW_SIZE = 512;
	private static final int SHADOW_UNIT = 4;
	private static int[] shadowFBO = { 0 }, shadowTex = { 0 };
	private static float[] shadowMatrix = new float[16];
	private static float[] shadowTransform = new float[16];
	private static FloatBuffer floorQuad = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	private boolean stopped = false;

	public LeptonRenderer(Context context)
	{
		super(context);
		setEGLContextClientVersion(2);
		setPreserveEGLContextOnPause(true);
		// With multisampling off, the config has 8 bits per channel, a 16-bit depth buffer and no
		// stencil.
		if (Lepton.MULTISAMPLING)
			setEGLConfigChooser(new MultisampleConfigChooser());
		else
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(this);
		setRenderMode(Lepton.RENDERMODE);
	}

	/** 4x multisampling where the device has it, else a plain RGBA config. */
	private static class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			// EGL10 has no constant for the ES 2 renderable type.
			final int EGL_OPENGL_ES2_BIT = 4;
			int[][] specs = {
				{ EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
				  EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4, EGL10.EGL_NONE },
				{ EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
				  EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE } };
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			// The first spec asks for 4 samples. If none is found, the second takes any ES 2
			// config.
			for (int[] spec : specs) {
				if (egl.eglChooseConfig(display, spec, configs, 1, count) && count[0] > 0)
					return configs[0];
			}
			throw new IllegalArgumentException("No EGL config for OpenGL ES 2");
		}
	}

	//=================================== model load / unload ===================================

	public static void load3DModel(String name)
	{
		Log.w(TAG, "load3DModel " + name);
		MODEL_TO_LOAD = name;
		MODEL_LOADING = true;
	}

	/** Also cancels a load still waiting for its frame. */
	public static void unload3DModel()
	{
		Log.w(TAG, "unload3DModel " + MODEL_LOADED);
		if (MODEL_LOADING)
			MODEL_TO_LOAD = null;   // cancels a requested load; a reload set directly (leaving VR) stays
		MODEL_LOADING = false;
		MODEL_TO_UNLOAD = true;
	}

	private void loadModel(String name)
	{
		MODEL_LOADING = true;
		double t0 = Lepton.getTime();
		// CAMERA is cleared so that the model's View_0 makes a new camera while parsing.
		LeptonView.CAMERA = null;
		Lepton.INIT_SCRIPT_NAME = null;
		LeptonScript.resetScripts();
		UI.clearGlobalVar();
		// The model sets itself up as Lepton.MODEL and Lepton.SCENE; a failure leaves them null.
		Lepton.MODEL = new LeptonModel();
		Lepton.MODEL.load(name);
		// load can leave MODEL null as well as SCENE. Both are cleared so that nothing half-loaded
		// is drawn.
		if (Lepton.MODEL == null || Lepton.SCENE == null) {
			Log.e(TAG, "Model " + name + " not loaded");
			Lepton.MODEL = null;
			Lepton.SCENE = null;
			MODEL_LOADING = false;
			return;
		}
		MODEL_LOADED = name;
		Lepton.SCENE.createChildrenArrays();

		// View_0 made the camera while parsing; its targets and zoom origin come from that view.
		if (LeptonView.CAMERA == null)
			LeptonView.CAMERA = new LeptonView((Attributes) null);
		LeptonView view0 = Lepton.MODEL.views.get("View_0");
		if (view0 != null)
			LeptonView.CAMERA.setCurrent(view0, false);

		loadShaders();
		// Passes that read the screen back wait until this model has drawn one frame.
		modelFrames = 0;
		Arrays.fill(lastCameraMatrix, 0);             // the scene's depth range is measured anew
		MODEL_LOADING = false;
		Log.w(TAG, "Model " + name + " loaded, " + LeptonObject.sceneTriangleCount() + " triangles, time=" + (Lepton.getTime() - t0));

		UI.setSceneStable(false);         // hotspots are looked for once the camera is still
		if (Lepton.INIT_SCRIPT_NAME != null && LeptonScript.playScript(Lepton.INIT_SCRIPT_NAME, false, false)) {
			INIT_SCRIPT_RUNNING = true;   // the script fires renderingStarted when it ends
		} else {
			// Commands queued during the load run before renderingStarted fires.
			UI.execPostponed();
			UI.fireEvent("renderingStarted");
		}
	}

	private static void unloadModel()
	{
		Log.w(TAG, "Unload model " + MODEL_LOADED);
		// The sort thread is stopped before its buffers and the model it reads are released.
		LeptonAlphaSort.stop();
		LeptonAlphaSort.release();
		if (Lepton.MODEL != null)
			Lepton.MODEL.unload();
		Lepton.MODEL = null;
		Lepton.SCENE = null;
		Lepton.RUNNING = null;
		Lepton.TRACK_HOTSPOT = null;
		trackedHotspotsList = null;
		Digger.releaseAll();
		VideoTexture.releaseAll();
		ShaderPostProc.release();
		if (Lepton.imageBG != null) {
			ImageBG.hide();
			Lepton.imageBG = null;
		}
		alphaBatches = new ArrayList<AlphaBatch>();
		fadingBatches = new ArrayList<AlphaBatch>();
		LeptonScript.resetScripts();
		INIT_SCRIPT_RUNNING = false;
	}

	/** Rebuilds the programs when a switch compiled into them (gradient, fog, lighting) changed. */
	private static void loadShaders()
	{
		Shaders.loadProperProgram();
		// These record the switches the programs were built with. Each frame compares them, so the
		// programs are rebuilt only on a change.
		shaderGradient = Gradient.IS_SET;
		shaderFog = Fog.FOG_ENABLED;
		shaderUnlit = LeptonMaterial.SCENE_UNLIT;
	}

	//=================================== UI and callers' API ===================================

	/** Freezes the scene's time (scripts, camera, touches) for the given seconds. */
	public static void pause(float seconds)
	{
		// The first eye of a frame resumes rendering once this time is reached.
		pauseEndTime = Lepton.getTime() + seconds;
		RENDERING_PAUSED = true;
	}

	public static void resume()
	{
		RENDERING_PAUSED = false;
	}

	public void stop()
	{
		stopped = true;
		LeptonAlphaSort.stop();
	}

	public void setBGColor(float r, float g, float b)
	{
		bgColor[0] = r;
		bgColor[1] = g;
		bgColor[2] = b;
	}

	/** Each value that is not "undefined" replaces one of the reflection parameters. */
	public static void setReflectionFromUI(String x, String y, String z)
	{
		String[] v = { x, y, z };
		// Only the first three parameters can be set here; the fourth keeps its value.
		for (int j = 0; j < 3; j++) {
			if (!v[j].equals("undefined"))
				REFLECTION_PAR[j] = Float.parseFloat(v[j]);
		}
	}

	/** 0 or less lets the scene depth decide the near plane. */
	public static void setCameraNearPlane(float nearPlane)
	{
		cameraNearPlane = nearPlane;
	}

	public static void clear(boolean color)
	{
		GLES20.glClearColor(bgColor[0], bgColor[1], bgColor[2], 1);
		// glClear leaves depth alone while the depth mask is off, and a pass may have left it off.
		GLES20.glDepthMask(true);
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | (color ? GLES20.GL_COLOR_BUFFER_BIT : 0));
	}

	public static int checkGLError(String where)
	{
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
			Log.e(TAG, "GL error 0x" + Integer.toHexString(error) + " at " + where);
		return error;
	}

	/** Binds VBO slot index with the x y z u v nx ny nz layout, unless it is already bound. */
	public static void setGlobalBufferObject(int index, boolean force)
	{
		// force is needed after other code set the attribute pointers itself, since currentVBO
		// does not track that.
		if (!force && index == currentVBO)
			return;
		currentVBO = index;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[index]);
		GLES20.glEnableVertexAttribArray(0);
		// The stride is 32 bytes, or 8 floats: position at byte 0, uv at 12, normal at 20.
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, 0);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, 12);
		GLES20.glEnableVertexAttribArray(2);
		GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, 20);
	}

	/** Called by LeptonObject.render for translucent material runs of the scene pass. */
	public static void addAlphaBatch(LeptonObject object, LeptonMaterial mat, int offset, int length, float effectiveAlpha, boolean isEHL, boolean culled, boolean reflectionCulled)
	{
		addBatch(alphaBatches, object, mat, offset, length, effectiveAlpha, isEHL, culled, reflectionCulled);
	}

	/** Called by LeptonObject.render for opaque material runs of a fading object. */
	public static void addFadingBatch(LeptonObject object, LeptonMaterial mat, int offset, int length, float effectiveAlpha, boolean isEHL, boolean culled, boolean reflectionCulled)
	{
		addBatch(fadingBatches, object, mat, offset, length, effectiveAlpha, isEHL, culled, reflectionCulled);
	}

	private static void addBatch(ArrayList<AlphaBatch> list, LeptonObject object, LeptonMaterial mat, int offset, int length, float effectiveAlpha, boolean isEHL, boolean culled, boolean reflectionCulled)
	{
		// only the pass that goes to the screen collects batches
		if (RENDER_SHADOW || RENDER_DEPTH || REFLECTION_PASS || Lepton.DETECT_HOTSPOTS)
			return;
		AlphaBatch b = new AlphaBatch();
		b.object = object;
		b.mat = mat;
		b.offset = offset;
		b.length = length;
		b.effectiveAlpha = effectiveAlpha;
		b.isEHL = isEHL;
		b.culled = culled;
		b.reflectionCulled = reflectionCulled;
		list.add(b);
	}

	//=================================== GLSurfaceView.Renderer ===================================

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.w(TAG, "onSurfaceCreated");
		String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		if (extensions == null)
			extensions = "";
		if (Lepton.PRINT_EXTENSIONS)
			Log.d(TAG, "GL extensions: " + extensions);
		Lepton.DXT_SUPPORTED = extensions.contains("GL_EXT_texture_compression_s3tc") || extensions.contains("GL_EXT_texture_compression_dxt1");
		Lepton.ETC_SUPPORTED = extensions.contains("GL_OES_compressed_ETC1_RGB8_texture");
		Lepton.PVR_SUPPORTED = extensions.contains("GL_IMG_texture_compression_pvrtc");
		// The format is settled once for the process, so a new context cannot change the texture
		// format already picked.
		if (!Lepton.SUPPORTED_COMPRESSION_DETERMINED) {
			// ContentManagerQS waits for this to pick the manifest of the texture format
			Lepton.USE_COMPRESSED_TEXTURES = Lepton.DXT_SUPPORTED || Lepton.ETC_SUPPORTED;
			Lepton.USE_ETC_COMPRESSION = !Lepton.DXT_SUPPORTED && Lepton.ETC_SUPPORTED;
			Lepton.SUPPORTED_COMPRESSION_DETERMINED = true;
		}

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glFrontFace(GLES20.GL_CW);                   // the z flip of the content turns its winding
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		LeptonMaterial.isCullFaceEnabled = true;
		// Colours are blended as premultiplied by alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		Shaders.loadPrograms();
		Uniforms.init();
		Shaders.useProgram(Shaders.MAIN_SHADER);

		// Names of an earlier context are gone: everything is made again on use.
		shadowFBO[0] = 0;
		LeptonHotspot.commonVboID[0] = -1;
		LeptonVRImage.commonVBOID = -1;
		LeptonAlphaSort.releaseVBO();
		LeptonTexture.currentlyBoundTexture = -1;
		LightMap.currentlyBoundLightMapTexID = -1;
		currentVBO = -1;
		// A model that outlived its context is loaded again from MODEL_LOADED, unless another load
		// is already queued.
		if (Lepton.MODEL != null && MODEL_TO_LOAD == null && MODEL_LOADED != null)
			load3DModel(MODEL_LOADED);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.w(TAG, "onSurfaceChanged " + width + "x" + height);
		framebufferWidth = width;
		framebufferHeight = height;
		// GL's viewport starts at the bottom, so the toolbar strip at the top is left out. e.g.
		// 1080x1920 with a 120-pixel toolbar gives a 1080x1800 viewport.
		GLES20.glViewport(0, 0, width, height - TOOLBAR_HEIGHT);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (stopped || StereoRenderer.eye != null && !VR.ACTIVE)
			return;   // the VR view's frames after VR was left
		boolean vr = VR.ACTIVE && StereoRenderer.eye != null;
		// A stereoPass of 0 or less is the first eye; outside VR, every frame counts as the first
		// eye.
		boolean firstEye = !vr || VR.stereoPass <= 0;
		RENDERING_FOR_VR = VR.ACTIVE;

		if (firstEye) {
			// The time is taken once per frame, so both eyes see the same animation state.
			Lepton.CURRENT_TIME = FRAME_START_TIME = Lepton.getTime();
			if (RENDERING_PAUSED && Lepton.CURRENT_TIME >= pauseEndTime)
				resume();
			frameNo++;
			firstDraw = false;
			if (UI.SINGLE_INTERACTION && Lepton.activity != null)
				UI.getCommands();
			UI.execPostponed();
			if (Lepton.POST_PROC_SHADERS) {
				ShaderPostProc.handleCommands();
				if (ShaderPostProc.RELOAD_MAIN) {
					Shaders.reloadMain();
					ShaderPostProc.RELOAD_MAIN = false;
				}
			}
			// During a page transition, the old model stays until ALLOWED_TO_UNLOAD is set.
			if (MODEL_TO_UNLOAD && (!ScreenImageView.PAGE_TRANSITION_STARTED || ALLOWED_TO_UNLOAD)) {
				MODEL_TO_UNLOAD = false;
				ALLOWED_TO_UNLOAD = false;
				if (Lepton.MODEL != null)
					unloadModel();
				swapVR();
				// swapVR may have ended VR, in which case this eye's frame stops here.
				if (vr && !VR.ACTIVE)
					return;
			}
			String name = MODEL_TO_LOAD;
			if (name != null) {
				MODEL_TO_LOAD = null;
				MODEL_TO_UNLOAD = false;                 // the load replaces the model anyway
				if (Lepton.MODEL != null)
					unloadModel();
				loadModel(name);
			}
			// Counters are reset on the first eye only, so the second eye adds to them.
			Lepton.TRI_COUNT = Lepton.REFL_TRI_COUNT = Lepton.ALPHA_TRI_COUNT = Lepton.BATCH_COUNT = 0;
			Lepton.ALPHA_SORT_COUNT = Lepton.ALPHA_BATCH_COUNT = 0;
		}

		if (Lepton.MODEL == null || Lepton.SCENE == null) {
			if (vr)
				VR.setViewport();
			clear(true);
			if (vr) {
				// images (and the VR dialog among them) seen from the eye alone
				System.arraycopy(StereoRenderer.eye.getPerspective(0.1f, 10000f), 0, Lepton.PROJECTION_MATRIX, 0, 16);
				LeptonVRImage.renderImages(true);
			}
			// The capture runs once per frame, on the first eye.
			if (firstEye)
				capture();
			return;
		}

		if (firstEye) {
			// The programs are rebuilt when a switch compiled into them differs from its value at
			// the last build.
			if (VR.RELOAD_SHADERS || shaderGradient != Gradient.IS_SET || shaderFog != Fog.FOG_ENABLED || shaderUnlit != LeptonMaterial.SCENE_UNLIT)
				loadShaders();
			LeptonScript.performScript();
			UI.postGlobalVar();
			AudioPlayers.timer();
			LeptonTTS.checkForCompletion();
			TouchController.handleTouches();
			if (INITIATE_DOUBLE_TAP_ZOOM) {
				INITIATE_DOUBLE_TAP_ZOOM = false;
				LeptonView.CAMERA.doubleTapZoom(TouchController.touchx[0], TouchController.touchy[0]);
			}

			// Passes that read the screen back use the matrices the last frame was drawn with.
			if (!vr && modelFrames > 0) {
				if (INIT_RENDER_DEPTH) {
					INIT_RENDER_DEPTH = false;
					RENDER_DEPTH = true;
					DepthMap.renderDepthForMeasure();
				}
				// A count of 3 runs the detection on the third frame. While the scene is not
				// stable, detection also runs whenever the camera is still and no script plays.
				boolean detect = DETECT_HOTSPOTS_ON_FRAME > 0 && --DETECT_HOTSPOTS_ON_FRAME == 0;
				if (detect || !UI.sceneStable && LeptonView.CAMERA.isStable() && !LeptonScript.isRunning())
					detectHotspots();
			}
		}

		// background
		if (vr)
			VR.setViewport();
		else
			GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight - TOOLBAR_HEIGHT);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		LeptonMaterial.currentCompositeMode = LeptonMaterial.Composite.EQ;
		clear(true);
		// renderImageBG reports whether it drew; if it did not, the gradient is the background.
		if (!(Lepton.imageBG != null && Lepton.imageBG.renderImageBG()))
			Gradient.render();

		// camera (in AR its apply also draws the camera feed) and the scene's transforms
		if (vr)
			System.arraycopy(VR.EYE_TRANSFORM_MATRIX, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
		else
			MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);
		LeptonView.CAMERA.apply(0);
		if (vr && !VR.PRODUCT_TOUR_MODE) {
			StereoRenderer.getVRModelViewMatrix(tempMatr);
			MatrUtil.multiply(Lepton.MODELVIEW_MATRIX, VR.EYE_TRANSFORM_MATRIX, tempMatr);
		}
		System.arraycopy(Lepton.MODELVIEW_MATRIX, 0, cameraMatrix, 0, 16);
		// In VR the head moves, so the camera counts as changed on every eye.
		boolean cameraChanged = vr || !Arrays.equals(cameraMatrix, lastCameraMatrix);
		System.arraycopy(cameraMatrix, 0, lastCameraMatrix, 0, 16);
		// Reflection and shadow are drawn only outside VR, and only with the camera above the
		// floor.
		boolean floor = !vr && (FLOOR_CHECK_DISABLED || cameraAboveFloor());
		boolean reflection = floor && Lepton.REFLECTION_ENABLED && Lepton.REFLECTION_VISIBLE && zoomReflectionFade > 0;
		boolean shadow = floor && Lepton.SHADOW_ENABLED && Lepton.SHADOW_VISIBLE;
		Lepton.SCENE.calculateAllTransforms(true, cameraChanged);
		// Bounds are measured after the transforms that moved them.
		if (Lepton.dirtyMinY) {
			Lepton.dirtyMinY = false;
			LeptonObject.getMinMaxXYZ();
			LeptonObject.getMinMaxY();
		}

		// Diggers are drawn once per frame, on the first eye.
		if (firstEye && Digger.HAS_DIGGER && Digger.USE_DIGGER) {
			for (Digger digger : Digger.diggers.values())
				digger.renderDigger();
		}
		// The shadow map must come before setProjection, because it overwrites PROJECTION_MATRIX
		// and the viewport, which are set again just after.
		if (shadow)
			renderShadowMap();
		setProjection(vr);
		if (vr)
			VR.setViewport();
		else
			GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight - TOOLBAR_HEIGHT);

		// The reflection comes first. It clears the depth it wrote, so the floor shadow and the
		// scene draw over it.
		if (reflection)
			renderReflection();
		if (shadow)
			renderFloorShadow();

		// the scene
		Shaders.useProgram(Shaders.MAIN_SHADER);
		Uniforms.setUniform4f(Uniforms.bgcolor, bgColor[0], bgColor[1], bgColor[2], 1);
		Fog.setUniforms(zNear, zFar);
		if (Lepton.POST_PROC_SHADERS)
			ShaderPostProc.setPostShaderParams();
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(true);
		if (firstEye)
			Lepton.TRI_COUNT = Lepton.BATCH_COUNT = 0;
		// Fresh lists are made for each eye: render fills them, and renderTranslucent reads them
		// afterwards.
		alphaBatches = new ArrayList<AlphaBatch>();
		fadingBatches = new ArrayList<AlphaBatch>();
		render();
		renderTranslucent(firstEye);

		if (Lepton.VISUALIZE_HOTSPOTS)
			LeptonHotspot.renderHotspots(false);
		if (vr) {
			if (Lepton.VR_HOTSPOTS_VISIBLE && LeptonHotspot.VR_HOTSPOT_VISIBLE)
				LeptonHotspot.renderHotspotsVR();
			VR_Controller.render(VR.stereoPass);
		}
		LeptonVRImage.renderImages(vr);
		// This counts every eye, so in VR it grows by two per frame.
		modelFrames++;

		if (firstEye) {
			capture();
			if (trackedHotspotsList != null && trackedHotspotsList.length() > 0) {
				UI.fireEvent("update(" + trackedHotspotsList.toString().trim() + ")");
				trackedHotspotsList.setLength(0);
			}
			if (trackedHotspotsList != null)
				trackCount++;                               // several tracked: every 3rd frame reports, as one counts its object's renders
		}
		if (CHECK_GL_ERROR)
			checkGLError("onDrawFrame");
	}

	/** Draws the scene with the flags of the current pass. */
	public void render()
	{
		if (Lepton.SCENE != null)
			Lepton.SCENE.renderScene();
	}

	//=================================== frame parts ===================================

	/** A VR swap asked for together with an unload is carried out once the model is gone. */
	private static void swapVR()
	{
		if (VR.REQUEST_VR_SWAP_TO) {
			RENDERING_FOR_VR = true;
			VR_Activity.activate(true, null, false);   // the VR frames then load MODEL_LOADED
		} else if (VR.REQUEST_VR_SWAP_BACK) {
			VR.REQUEST_VR_SWAP_BACK = false;
			VR_Activity.activate(false, null);         // with no model it leaves VR and reloads it here
		}
	}

	/** Perspective with a horizontal FOV, the camera centre (cx, cy) moved on the screen. */
	private static void setProjection(boolean vr)
	{
		// Depths of the scene's boxes; near and far are set 4 times outside them (as the fog assumes).
		float nearest = -Lepton.GLOBAL_MAX_Z, farthest = -Lepton.GLOBAL_MIN_Z;
		// The check also catches NaN: a scene without depth falls back to twice the camera
		// distance.
		if (!(farthest > 0) || Float.isInfinite(farthest))
			farthest = 2 * LeptonView.CAMERA.dist;
		// The nearest depth is kept at no less than a thousandth of the farthest.
		if (!(nearest > farthest * 0.001f) || Float.isInfinite(nearest))
			nearest = farthest * 0.001f;
		zNear = cameraNearPlane > 0 ? cameraNearPlane : nearest * 0.25f;
		// e.g. scene depths from 2 to 10 give zNear 0.5 and zFar 40.
		zFar = farthest * 4;
		FOG_ZFAR = zFar;

		float[] p = Lepton.PROJECTION_MATRIX;
		if (vr) {
			System.arraycopy(StereoRenderer.eye.getPerspective(zNear, zFar), 0, p, 0, 16);
			return;
		}
		LeptonView camera = LeptonView.CAMERA;
		// The divisor is kept at least 1, so a toolbar as tall as the surface cannot divide by
		// zero.
		float aspectRatio = (float) framebufferWidth / Math.max(1, framebufferHeight - TOOLBAR_HEIGHT);
		// the view's aspect is the shape that must stay in sight: a wider screen shows more at the sides
		Lepton.currAspectScale = Math.min(1f, camera.aspect / aspectRatio);
		// fov is horizontal: p[0] covers it, and p[5] is the same scale times the aspect ratio.
		float sx = Lepton.currAspectScale / (float) Math.tan(camera.fov / 2 * Lepton.DEG_TO_RAD);
		Arrays.fill(p, 0);
		p[0] = sx;
		p[5] = sx * aspectRatio;
		// cx and cy of 0.5 give 0 here, which centres the view.
		p[8] = 1 - 2 * camera.cx;
		p[9] = 1 - 2 * camera.cy;
		// These are the usual GL perspective depth terms, in column-major order.
		p[10] = -(zFar + zNear) / (zFar - zNear);
		p[11] = -1;
		p[14] = -2 * zFar * zNear / (zFar - zNear);
	}

	private static boolean cameraAboveFloor()
	{
		// A view matrix that cannot be inverted counts as below the floor.
		if (!MatrUtil.inverse(tempMatr, cameraMatrix))
			return false;
		// The inverse view's translation is the camera position, and [13] is its y.
		return tempMatr[13] > Lepton.FLOOR_MIN_Y;
	}

	/** Objects drawn in their object colours, then the hotspot spheres, both read back. */
	private void detectHotspots()
	{
		if (LeptonHotspot.hotspotCount > 0) {
			Lepton.DETECT_HOTSPOTS = true;
			if (LeptonHotspot.USE_FBO)
				LeptonHotspot.setFBO();
			GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight - TOOLBAR_HEIGHT);
			// The clear colour is 0, so the background reads back as no object.
			GLES20.glClearColor(0, 0, 0, 0);
			GLES20.glDepthMask(true);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			Shaders.useProgram(Shaders.MAIN_SHADER);
			render();
			LeptonHotspot.getHotspotsObjects();
			LeptonHotspot.renderHotspots(false);
			LeptonHotspot.findVisibleHotspots();
			if (LeptonHotspot.USE_FBO)
				LeptonHotspot.resetFBO();
			Lepton.DETECT_HOTSPOTS = false;
		}
		// Hotspots are reported even when the model has none.
		UI.reportVisibleHotspots();
	}

	/** The opaque objects seen from straight above, as coverage into the shadow texture. */
	private void renderShadowMap()
	{
		// A quarter of the floor size is added on each side: a floor spanning x -2..2 gives a map
		// spanning -3..3.
		float mx = (Lepton.FLOOR_MAX_X - Lepton.FLOOR_MIN_X) * 0.25f, mz = (Lepton.FLOOR_MAX_Z - Lepton.FLOOR_MIN_Z) * 0.25f;
		// The check also catches NaN bounds and a floor without area; no map is drawn then.
		if (!(mx > 0 && mz > 0))
			return;
		// looking down -y: x stays x, -z becomes the screen's y
		MatrUtil.loadOrthographic(tempMatr1, Lepton.FLOOR_MIN_X - mx, Lepton.FLOOR_MAX_X + mx, -Lepton.FLOOR_MIN_Z + mz, -Lepton.FLOOR_MAX_Z - mz, -1e6f, 1e6f);
		MatrUtil.loadIdentity(tempMatr);
		MatrUtil.rotateXApply(tempMatr, 90);
		MatrUtil.multiply(shadowMatrix, tempMatr1, tempMatr);

		// The framebuffer is made on first use; onSurfaceCreated resets its name to 0 for a new
		// context.
		if (shadowFBO[0] == 0) {
			GLES20.glGenFramebuffers(1, shadowFBO, 0);
			GLES20.glGenTextures(1, shadowTex, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + SHADOW_UNIT);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowTex[0]);
			// null data only allocates the 512x512 storage.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, SHADOW_SIZE, SHADOW_SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, shadowFBO[0]);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, shadowTex[0], 0);
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, shadowFBO[0]);
		GLES20.glViewport(0, 0, SHADOW_SIZE, SHADOW_SIZE);
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Only coverage is drawn: there is no depth test and no depth attachment.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_BLEND);
		LeptonMaterial.enableCullFace(false);

		// the objects' world transforms hold the camera: it is taken out again
		MatrUtil.inverse(tempMatr, cameraMatrix);
		// Objects multiply their transforms, which hold the camera, by this matrix, so the result
		// is the view from above.
		MatrUtil.multiply(Lepton.PROJECTION_MATRIX, shadowMatrix, tempMatr);
		Shaders.useProgram(Shaders.SHADOW_SHADER);
		RENDER_SHADOW = true;
		render();
		RENDER_SHADOW = false;

		// This returns to the screen's framebuffer. The viewport stays 512x512 until the caller
		// sets it again.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		LeptonMaterial.enableCullFace(true);
	}

	/** The shadow texture laid on the floor plane, darkening what is drawn below it. */
	private void renderFloorShadow()
	{
		// If no map was ever made, there is nothing to lay down.
		if (shadowFBO[0] == 0)
			return;
		float mx = (Lepton.FLOOR_MAX_X - Lepton.FLOOR_MIN_X) * 0.25f, mz = (Lepton.FLOOR_MAX_Z - Lepton.FLOOR_MIN_Z) * 0.25f;
		float x0 = Lepton.FLOOR_MIN_X - mx, x1 = Lepton.FLOOR_MAX_X + mx, z0 = Lepton.FLOOR_MIN_Z - mz, z1 = Lepton.FLOOR_MAX_Z + mz, y = Lepton.FLOOR_MIN_Y;
		floorQuad.position(0);
		// Strip order is (x0,z0), (x1,z0), (x0,z1), (x1,z1), with the same quarter-size margins as
		// the map.
		floorQuad.put(new float[] { x0, y, z0, x1, y, z0, x0, y, z1, x1, y, z1 }).position(0);

		Shaders.useProgram(Shaders.FLOOR_SHADER);
		// The quad is in world coordinates, so only the camera and the projection apply.
		MatrUtil.multiply(tempMatr, Lepton.PROJECTION_MATRIX, cameraMatrix);
		Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, tempMatr);
		// clip space of the shadow map to its texture coordinates
		MatrUtil.loadTranslate(tempMatr1, 0.5f, 0.5f, 0.5f);
		MatrUtil.scaleApply(tempMatr1, 0.5f, 0.5f, 0.5f);
		MatrUtil.multiply(shadowTransform, tempMatr1, shadowMatrix);
		Uniforms.setUniformMatrix4x4(Uniforms.shadowTransformMatrix, shadowTransform);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + SHADOW_UNIT);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowTex[0]);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		Uniforms.setUniform1i(Uniforms.shadowMap, SHADOW_UNIT);
		Uniforms.setUniform1f(Uniforms.shadowFadingAlpha, 1);

		GLES20.glEnable(GLES20.GL_BLEND);
		// The shadow is blended over what is drawn, without writing depth, so the floor does not
		// hide the scene drawn after it.
		GLES20.glDepthMask(false);
		LeptonMaterial.enableCullFace(false);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, floorQuad);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glDisableVertexAttribArray(1);
		GLES20.glDisableVertexAttribArray(2);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
		LeptonMaterial.enableCullFace(true);
		// The bind is forced, since attribute 0 now points at floorQuad in client memory.
		setGlobalBufferObject(0, true);
	}

	/** The scene mirrored under the floor, fading into the background with its height. */
	private void renderReflection()
	{
		REFLECTION_PASS = true;
		Shaders.useProgram(Shaders.REFLECTION_SHADER);
		Uniforms.setUniform4f(Uniforms.bgcolor, bgColor[0], bgColor[1], bgColor[2], 1);
		Uniforms.setUniform1f(Uniforms.minY, GLOBAL_MIN_Y);
		// The range is kept above 0 for a flat scene.
		Uniforms.setUniform1f(Uniforms.rangeY, Math.max(GLOBAL_MAX_Y - GLOBAL_MIN_Y, 1e-6f));
		// Zooming fades the reflection by scaling z, its maximum alpha.
		Uniforms.setUniform4f(Uniforms.reflectionPar, REFLECTION_PAR[0], REFLECTION_PAR[1], REFLECTION_PAR[2] * zoomReflectionFade, REFLECTION_PAR[3]);
		Fog.setUniforms(zNear, zFar);
		GLES20.glFrontFace(GLES20.GL_CCW);                  // the mirror turns the winding back
		render();
		GLES20.glFrontFace(GLES20.GL_CW);
		REFLECTION_PASS = false;
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);         // the reflection is behind everything
	}

	/** Fading objects, then the translucent triangles sorted back to front (or as they come). */
	private void renderTranslucent(boolean firstEye)
	{
		if (fadingBatches.isEmpty() && alphaBatches.isEmpty())
			return;
		GLES20.glEnable(GLES20.GL_BLEND);
		// Fading objects are drawn first, then the translucent triangles over them.
		for (AlphaBatch b : fadingBatches)
			b.object.renderBatch(b, true);
		if (Lepton.USE_ALPHA_SORT && !alphaBatches.isEmpty()) {
			// The sort runs on the first eye only; the second eye draws the same order.
			if (firstEye) {
				for (AlphaBatch b : alphaBatches) {
					// length is counted in vertices, three per triangle.
					if (!b.culled && !b.isEHL)
						Lepton.ALPHA_SORT_COUNT += b.length / 3;
				}
				LeptonAlphaSort.alphaSort(alphaBatches, alphaBatches.size());
			}
			LeptonAlphaSort.renderSorted();
			// The bind is forced, as the sorted draw may leave another buffer and other attribute
			// pointers set.
			setGlobalBufferObject(0, true);
			GLES20.glEnable(GLES20.GL_BLEND);
			for (AlphaBatch b : alphaBatches) {
				if (b.isEHL && !b.culled)           // the sort leaves the tubes out
					b.object.renderBatch(b, true);
			}
		} else {
			for (AlphaBatch b : alphaBatches)
				b.object.renderBatch(b, true);
		}
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/** The frame drawn is handed to a page transition, or saved as a screenshot. */
	private void capture()
	{
		if (CAPTURE_SCREEN) {
			LeptonHotspot.readPixelBuffer();                // bottom row first, as GL reads it
			if (ScreenImageView.screenImageView != null)
				ScreenImageView.screenImageView.setBitmap3D(Bitmap.createBitmap(PIXEL_BUFFER, framebufferWidth, framebufferHeight, Bitmap.Config.ARGB_8888));
			CAPTURE_SCREEN = false;
		}
		// This counts down once per frame: a value of 2 takes the screenshot on the second frame
		// from now. Screenshots are numbered from 1.
		if (CAPTURE_SCREENSHOT > 0 && --CAPTURE_SCREENSHOT == 0)
			Screenshot.capture(++screenshotCount);
	}
}
