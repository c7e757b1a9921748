/*
 * Runs the per-frame stereo VR rendering through the Google VR GvrView callbacks. onNewFrame
 * resets the eye-pass counter and loads shaders if needed; onDrawEye copies each eye's view matrix
 * into VR.EYE_TRANSFORM_MATRIX, rescales its translation and hands off to the shared Lepton
 * renderer. After the second eye, with tracking enabled, it works out the viewer's world position
 * and heading and reports them as a UI event. The static vrCameraCurrentPos and
 * vrCameraCurrentTheta hold a camera offset, set from a named object or from the orbit camera,
 * which getVRModelViewMatrix turns into a matrix.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

public class StereoRenderer implements GvrView.StereoRenderer
{
	private static String TAG = "LeptonVR";

	public static Eye eye = null;

	private static float[] directionOfView = new float[4];
	private static float[] tempMatr0 = new float[16];

	public static float VR_CAMERA_X, VR_CAMERA_Y, VR_CAMERA_Z, VR_CAMERA_THETA, VR_CAMERA_PHI;
	public static float[] vrCameraCurrentPos = new float[4];
	private static float vrCameraCurrentTheta;
	public static String VR_CAMERA_PARENT_ID = null;
	public static boolean VR_CAMERA_SET = false;

	/**
	 * Zero means no eye has been drawn yet; the first onDrawEye stores the left field-of-view
	 * angle, and setVRCamera does nothing until then.
	 */
	private static float VR_HALF_FOV = 0f;

	private static int frameNo = 0;

	public double t0;

	@Override
	public void onNewFrame(HeadTransform headTransform)
	{
		frameNo++;

		t0 = Lepton.getTime();

		// Starts at -1 so the increment in onDrawEye gives 0 for the first eye and 1 for the
		// second.
		VR.stereoPass = -1;

		if (!VR.shadersLoaded)
		{
			// Runs once per GL context, because the surface callbacks and onRendererShutdown clear
			// VR.shadersLoaded so the programs are rebuilt.
			Shaders.loadPrograms();
			VR.shadersLoaded = true;
			Gradient.release();
		}

		if (VR.REQUEST_VR_SWAP_TO && !VR_Activity.LOAD_ON_SECOND_RESUME)
		{
			LeptonRenderer.MODEL_TO_LOAD = LeptonRenderer.MODEL_LOADED;
			Log.d(TAG, "onNewFrame requests to load " + LeptonRenderer.MODEL_TO_LOAD);
			VR.REQUEST_VR_SWAP_TO = false;
		}

		if (Gradient.GRADIENT_360)
		{
			headTransform.getEulerAngles(angles, 0);
			// The angles arrive in radians, so pi/2 becomes 90; the second angle is negated and
			// passed before the first.
			angles[0] = (float) (angles[0] * (180 / Math.PI));	// converting to degrees
			angles[1] = (float) (angles[1] * (180 / Math.PI));
			Gradient.setAngles(-angles[1], angles[0]);
		}
	}

	private float[] angles = new float[4];
	private float prevTheta = 0f;

	private float[] tempMatr = new float[16];

	@Override
	public void onDrawEye(Eye eye)
	{
		if (VR_HALF_FOV == 0f)
		{
			VR_HALF_FOV = eye.getFov().getLeft();
		}

		StereoRenderer.eye = eye;

		VR.stereoPass++;

		if (Lepton.MODEL != null)
		{
			float[] eyeView = StereoRenderer.eye.getEyeView();
			System.arraycopy(eyeView, 0, VR.EYE_TRANSFORM_MATRIX, 0, 16);

			// Multiplies only the translation column by 1000/mm, so with mm = 10 a 0.032 offset
			// becomes 3.2, while the rotation part is left unchanged.
			VR.EYE_TRANSFORM_MATRIX[12] *= 1000f / Lepton.MODEL.mm;
			VR.EYE_TRANSFORM_MATRIX[13] *= 1000f / Lepton.MODEL.mm;
			VR.EYE_TRANSFORM_MATRIX[14] *= 1000f / Lepton.MODEL.mm;
		}

        if (Lepton.renderer != null )
        {
			LeptonRenderer.setGlobalBufferObject(0,true);
    		Lepton.renderer.onDrawFrame(null);
        }

		// Checks stereoPass == 1 so tracking runs once per frame, after the second eye, using that
		// eye's matrix.
		if (VR.stereoPass == 1 && UI.TRACK_VR_CAMERA != UI.Tracking_VR_Camera.OFF)
		{
			System.arraycopy(VR.EYE_TRANSFORM_MATRIX, 0, tempMatr0, 0, 16);
			// Clearing the translation leaves only the rotation, so the -Z vector becomes a pure
			// view direction.
			tempMatr0[12] = tempMatr0[13] = tempMatr0[14] = 0f;
			MatrUtil.multiplyByVec3XYZ(directionOfView, tempMatr0, 0f, 0f, -1f);				// Camera view is in -Z direction

			VR_CAMERA_X = VR.EYE_TRANSFORM_MATRIX[12] + vrCameraCurrentPos[0];
			VR_CAMERA_Y = VR.EYE_TRANSFORM_MATRIX[13] + vrCameraCurrentPos[1];
			VR_CAMERA_Z = VR.EYE_TRANSFORM_MATRIX[14] + vrCameraCurrentPos[2];

			// Looking straight ahead, (0,0,-1), gives theta 0; looking along +X gives 90 degrees.
			// Phi comes from asin, so it stays within -90..90.
			float theta = (float) Math.atan2(directionOfView[0], -directionOfView[2]);
			VR_CAMERA_THETA = (float) (theta / Math.PI * 180);
			VR_CAMERA_PHI = (float) (Math.asin(directionOfView[1]) / Math.PI * 180);

			trackCamera();
		}
	}

	/**
	 * Rotates about Y by the stored theta, then translates by the negated offset, which places the
	 * viewer at vrCameraCurrentPos in the world.
	 */
	public static void getVRModelViewMatrix(float[] matrix)
	{
		MatrUtil.loadIdentity(matrix);
		MatrUtil.rotateYApply(matrix, vrCameraCurrentTheta);
		MatrUtil.translateApply(matrix, -vrCameraCurrentPos[0], -vrCameraCurrentPos[1], -vrCameraCurrentPos[2]);
	}

	@Override
	public void onFinishFrame(Viewport viewport)
	{

	}

	@Override
	public void onRendererShutdown()
	{
		Log.d(TAG, "StereoRenderer.onRendererShutdown");
		eye = null;
		VR.shadersLoaded = false;
	}

	@Override
	public void onSurfaceChanged(int width, int height)
	{
		Log.d(TAG, "StereoRenderer.onSurfaceChanged " + width + "x" + height);
		// Outside VR-only mode, shaders are flagged for reloading when an activity exists;
		// otherwise they are marked loaded, so onNewFrame skips loading.
		if (!VR_Activity.VR_ONLY_MODE)
		{
			if (Lepton.activity != null)
			{
				VR.shadersLoaded = false;
			}
			else
			{
				VR.shadersLoaded = true;
			}
		}
	}

	@Override
	public void onSurfaceCreated(EGLConfig config)
	{
		Log.d(TAG, "StereoRenderer.onSurfaceCreated ");
		// Uses the same shader-flag rule as onSurfaceChanged.
		if (!VR_Activity.VR_ONLY_MODE)
		{
			if (Lepton.activity != null)
			{
				VR.shadersLoaded = false;
			}
			else
			{
				VR.shadersLoaded = true;
			}
		}
	}

	public static void trackCamera()
	{
		if (UI.TRACK_VR_CAMERA == UI.Tracking_VR_Camera.ONCE || UI.TRACK_VR_CAMERA == UI.Tracking_VR_Camera.ON)
		{
			// Z and theta are negated before they are sent. With ONCE, a single event is sent and
			// tracking then switches back to OFF.
			String event = "trackVRCamera(" + VR_CAMERA_X + "," + VR_CAMERA_Y + "," + -VR_CAMERA_Z + "," + -VR_CAMERA_THETA + "," + VR_CAMERA_PHI + ")";
			UI.fireEvent(event);

			if (UI.TRACK_VR_CAMERA == UI.Tracking_VR_Camera.ONCE)
			{
				UI.TRACK_VR_CAMERA = UI.Tracking_VR_Camera.OFF;
			}
		}
	}

	/**
	 * params[1] is "scene" or an object key; params[2..5] hold x, y, z and theta. An "undefined"
	 * value leaves x, y, z at 0 and keeps the previous theta.
	 */
	public static void setVRCameraPosition(String params[])
	{
		Log.w(TAG, "****************************************************************************************");
		Log.w(TAG, "***** setVRCameraPosition " + params[1] + " " + params[2] + " " + params[3] + " " + params[4] + " theta=" + params[5]);
		Log.w(TAG, "****************************************************************************************");

		VR_CAMERA_PARENT_ID = params[1];

		LeptonObject parent;
		if (VR_CAMERA_PARENT_ID.equals("scene"))
		{
			parent = Lepton.SCENE;
		}
		else
		{
			parent = Lepton.MODEL.objects.get(VR_CAMERA_PARENT_ID);
		}

		if (parent == null)
		{
			UI.printError("Object " + VR_CAMERA_PARENT_ID + " not found for lepton.setVRCameraPosition");
		}
		else
		{
			float x = 0f;
			float y = 0f;
			float z = 0f;

			try
			{
				// The first is ID
				if (!params[2].equals("undefined"))
				{
					x = Float.parseFloat(params[2]);
				}
				if (!params[3].equals("undefined"))
				{
					y = Float.parseFloat(params[3]);
				}
				if (!params[4].equals("undefined"))
				{
					z = Float.parseFloat(params[4]);
				}
				if (!params[5].equals("undefined"))
				{
					vrCameraCurrentTheta = Float.parseFloat(params[5]);
				}
			}
			catch (Exception e)
			{
				UI.printError("Invalid argument of lepton.setVRCameraPosition");
				// Because of this early return, a value that fails to parse leaves
				// vrCameraCurrentPos unchanged.
				return;
			}

			// Transforming the origin by the parent's world matrix gives the parent's world
			// position, and the x, y, z offsets are added to it.
			parent.recalcWorldTransform(tempMatr0);
			float[] center = new float[4];
			MatrUtil.multiplyByVec3XYZ(center, tempMatr0, 0f, 0f, 0f);		// We only want (x,y,z)

			vrCameraCurrentPos[0] = center[0] + x;
			vrCameraCurrentPos[1] = center[1] + y;
			vrCameraCurrentPos[2] = center[2] + z;

			Log.w(TAG, "***** setVRCameraPosition center " + center[0] + " " + center[1] + " " + center[2]);
			Log.w(TAG, "****************************************************************************************");

			// Subtracts the current head translation, so when onDrawEye adds it back,
			// VR_CAMERA_X/Y/Z land on the target at this moment.
			if (!VR.PRODUCT_TOUR_MODE)
			{
				vrCameraCurrentPos[0] -= VR.EYE_TRANSFORM_MATRIX[12];
				vrCameraCurrentPos[1] -= VR.EYE_TRANSFORM_MATRIX[13];
				vrCameraCurrentPos[2] -= VR.EYE_TRANSFORM_MATRIX[14];
			}

			Log.w(TAG, "***** setVRCameraPosition VR_CAMERA_X=" + VR_CAMERA_X + " VR_CAMERA_Y=" + VR_CAMERA_Y + " VR_CAMERA_Z=" + VR_CAMERA_Z);
			Log.w(TAG, "****************************************************************************************");
			Log.w(TAG, "***** setVRCameraPosition pos=" + vrCameraCurrentPos[0] + " " + vrCameraCurrentPos[1] + " " + vrCameraCurrentPos[2]);
			Log.w(TAG, "****************************************************************************************");
		}
	}
	public static void setVRCamera()
	{
		if (VR_HALF_FOV != 0f) 		// onDrawEye already happened
		{
			LeptonView camera = LeptonView.CAMERA;

			float cosphi = (float) Math.cos(camera.phi * Math.PI / 180);
			// Scales the orbit distance so the VR field of view covers the same extent as the
			// regular camera's field of view; VR_HALF_FOV is in degrees.
			float vrDist = (float) (2 * camera.dist * Math.tan(camera.fov / 2f * Math.PI / 180) / Math.tan(VR_HALF_FOV * Math.PI / 180));

			// With dist 10, fov 60 and a 45-degree half FOV, vrDist = 20·tan30/tan45 ≈ 11.55; when
			// theta and phi are both 0 the viewer sits at (x, y, z + 11.55).
			vrCameraCurrentPos[0] = (float) (camera.x + vrDist * cosphi * Math.sin(camera.theta * Math.PI / 180));
			vrCameraCurrentPos[1] = (float) (camera.y - vrDist * Math.sin(camera.phi * Math.PI / 180));
			vrCameraCurrentPos[2] = (float) (camera.z + vrDist * cosphi * Math.cos(camera.theta * Math.PI / 180));
			// Negated because getVRModelViewMatrix applies this value as a rotation of the world,
			// not of the viewer.
			vrCameraCurrentTheta = -camera.theta;

			VR_CAMERA_SET = true;
			Log.w(TAG, "********** setVRCamera called " + vrCameraCurrentPos[0] + " " + vrCameraCurrentPos[1] + " " + vrCameraCurrentPos[2]);
		}
	}
}
