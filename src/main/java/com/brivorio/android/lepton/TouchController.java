/*
 * Turns raw touch events into camera rotation, panning, pinch zoom, double-tap zoom and a
 * two-finger-hold measure gesture. touchStart, touchMove and touchEnd parse pointer coordinates
 * into static arrays of screen-normalized positions for the first two fingers and keep a finger
 * count, all under the class lock. handleTouches later reads that shared state, decides the
 * gesture mode and drives LeptonView.CAMERA, or the AR trackers in AR modes. The prevx/prevy
 * arrays carry positions from one handleTouches call to the next, with -1 marking that no previous
 * sample exists.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class TouchController {
	private static String TAG = "Lepton";
	
	private static final int TOUCH_MODE_NONE = 0;
	private static final int TOUCH_MODE_ROTATE = 1;
	private static final int TOUCH_MODE_ZOOM = 2;
	private static final int TOUCH_MODE_MOVE = 3;
	private static final int TOUCH_MODE_MEASURE = 4;
	/**
	 * Holds one of the TOUCH_MODE_* values; handleTouches sets it and puts it back to NONE
	 * whenever no fingers remain or a gesture has been ended.
	 */
	private static int TOUCH_MODE;

	public static int touchCount;
	
	/**
	 * Compared, per finger, against |dx|+|dy| in normalized screen units.
	 */
	private static final float MEASURE_TAP_TOLERANCE=0.03f; // 3% of the screen
	/**
	 * Measured in the same units as the differences of Lepton.getTime().
	 */
	private static final float MEASURE_TAP_TIMEOUT=0.5f; // half a second of holding two fingers still
	
	/**
	 * Positions are divided by the framebuffer size, so they run from 0 to 1 across the screen,
	 * and only the first two fingers are stored; initx/inity keep the positions from touchStart,
	 * while touchx/touchy follow the latest event.
	 */
	public static float[] initx = new float[2];
	public static float[] inity = new float[2];
	public static float[] touchx = new float[2];
	public static float[] touchy = new float[2];
	private static float[] prevx = new float[2];
	private static float[] prevy = new float[2];
		
	private static final double DOUBLE_TAP_TIME = 0.4;
	/**
	 * Together with secondTapTime, holds the start times of the last two single-finger touches,
	 * shifted on each one.
	 */
	private static double firstTapTime;
	private static double secondTapTime;
	private static double startTwoFingerTapTime; // used for measure
	private static int prevTouchCount;
	private static boolean DOUBLE_TAP = false;

	private static boolean ROTATE_MODE_ENABLED = true;
	private static boolean PAN_MODE_ENABLED = true;
	private static boolean ZOOM_MODE_ENABLED = true;
	private static boolean MEASURE_MODE_ENABLED = true;
	
	private static boolean detectMeasureGestureMode=false;
	
	/**
	 * Rotation gains: at maximum FOV, a drag across the full screen width adds STEP_THETA to
	 * theta, and a drag across the full height adds STEP_PHI to phi.
	 */
	private static final float STEP_THETA = 180.0f;
	private static final float STEP_PHI = 120.0f;

	/**
	 * Set by endGesture so that the next handleTouches resets state as if every finger had lifted.
	 */
	private static boolean GESTURE_ENDED = false;
	private static boolean HIDE_MEASURE_ON_NEXT_TOUCH = false;
	
	public static boolean HANDLE_TOUCH_ON_ANIMATION = false;
	
	public static void initialize()
	{
		MEASURE_MODE_ENABLED = true;
		ZOOM_MODE_ENABLED = true;
		PAN_MODE_ENABLED = true;
		ROTATE_MODE_ENABLED = true;
		
		touchCount = 0;
	}

	public static boolean isMeasuring() {
		return TOUCH_MODE == TOUCH_MODE_MEASURE;
	}

	private static void endGesture() {
		GESTURE_ENDED = true;
	}

	/**
	 * args[0] is skipped and the rest is read as x,y pairs, so 5 entries give (5-1)/2 = 2 fingers;
	 * extra fingers are counted but not stored.
	 */
	public static synchronized void touchStart(String[] args) {
		if (LeptonRenderer.RENDERING_PAUSED) {
			return;
		}
		LeptonRenderer.touchEventCount++;
		float x, y;
		int i = 0;
		int count = (args.length-1) / 2;
		for (int p = 1; p < args.length; p += 2) {
			x = Float.parseFloat(args[p]);
			y = Float.parseFloat(args[p+1]);
			if (UI.USE_SCALED_DENSITY) {
				x *= Lepton.scaledDensity;
				y *= Lepton.scaledDensity;
			}
			if (i < 2) {
				// For example, x = 540 on a 1080-wide framebuffer gives 0.5.
				initx[i] = touchx[i] = x / LeptonRenderer.framebufferWidth;
				inity[i] = touchy[i] = y / LeptonRenderer.framebufferHeight;
			}
			i++;
		}
		touchCount = count;
		
		if (touchCount == 1) {
			firstTapTime = secondTapTime;
			secondTapTime = Lepton.getTime();
		}
		// A single touch more than DOUBLE_TAP_TIME after the previous one, or any multi-finger
		// touch, marks the scene as unstable.
		if (secondTapTime - firstTapTime > DOUBLE_TAP_TIME || touchCount > 1) {
			// not possible double tap
			UI.setSceneStable(false);
			// unlock stability
			if (LeptonView.CAMERA != null)
				LeptonView.CAMERA.resetNonStableCount();
		}
			
		if (LeptonScript.isRunning()) {
			// Touches within 5% of the left or right edge leave a running script alone; i is the
			// number of pairs parsed.
			if (touchx[0] < 0.05f || touchx[0] > 0.95f || (i > 1 && (touchx[1] < 0.05f || touchx[1] > 0.95f))) {
				// this is a touch that is probably interacting with the ui controls, quit
			} else {
				LeptonScript.pauseScript(true);
			}
		}
	}
	
	/**
	 * Only touchx/touchy are updated here, so the pinch ratio in handleTouches keeps comparing
	 * against the positions from touchStart.
	 */
	public static synchronized void touchMove(String[] args) {
		if (LeptonRenderer.RENDERING_PAUSED) {
			return;
		}
		LeptonRenderer.touchEventCount++;
		
		UI.setSceneStable(false);		
		// unlock stability
		if (LeptonView.CAMERA != null)
			LeptonView.CAMERA.resetNonStableCount();

		float x, y;
		int i = 0;
		int count = (args.length-1) / 2;
		for(int p = 1; p < args.length; p+=2) {
			x = Float.parseFloat(args[p]);
			y = Float.parseFloat(args[p+1]);
			if (UI.USE_SCALED_DENSITY) {
				x *= Lepton.scaledDensity;
				y *= Lepton.scaledDensity;
			}
			if (i < 2) {
				touchx[i] = x / LeptonRenderer.framebufferWidth;
				touchy[i] = y / LeptonRenderer.framebufferHeight;
			}
			i++;
		}
		
		// Either branch leaves touchCount equal to the pointer count of this move event.
		if (count != touchCount && count == 2 && touchCount != 2) {
			touchCount = count;
		} else {
			touchCount = count;
		}
	}

	/**
	 * Decrements the count instead of parsing args. After two quick starts, firstTapTime holds the
	 * first tap's time, so an end within DOUBLE_TAP_TIME of it flags a double tap. A running
	 * script resumes only once no fingers remain.
	 */
	public static synchronized void touchEnd(String[] args) {
		if (LeptonRenderer.RENDERING_PAUSED) {
			return;
		}
		LeptonRenderer.touchEventCount++;
		touchCount--;
		
		if (Lepton.getTime() - firstTapTime < DOUBLE_TAP_TIME) {
			// a double tap is triggered here
			DOUBLE_TAP = true;
		}
		if (LeptonScript.isRunning() && touchCount == 0) {
			LeptonScript.continueScript(true);
		}
	}
	
	public static synchronized void handleTouches() {
		if (LeptonRenderer.RENDERING_PAUSED) {
			return;
		}
		
		if(LeptonScript.isRunning() && !HANDLE_TOUCH_ON_ANIMATION) { // ignore touches while a script runs unless enabled
			return;
		}
		
    	float currDist, initDist;
    	
    	// first check for measure gesture
    	if(MEASURE_MODE_ENABLED && !Lepton.ARMode() && !Lepton.ARCoreMode())
        	if(detectMeasureGestureMode) {
        		if(touchCount==2) {
        			if(((Lepton.getTime()-startTwoFingerTapTime)>MEASURE_TAP_TIMEOUT)) {
        				float dx1, dy1, dx2, dy2;
        				dx1 = Math.abs(touchx[0] - initx[0]);
        				dy1 = Math.abs(touchy[0] - inity[0]);
        				
        				dx2 = Math.abs(touchx[1] - initx[1]);
        				dy2 = Math.abs(touchy[1] - inity[1]);

        				if(dx1+dy1<MEASURE_TAP_TOLERANCE && dx2+dy2<MEASURE_TAP_TOLERANCE) {
        					DepthMap.initMeasure(initx[0], inity[0], initx[1], inity[1]);
        					TOUCH_MODE=TOUCH_MODE_MEASURE;
        				}
        				detectMeasureGestureMode=false;
        			}
        		} else {
        			detectMeasureGestureMode=false;
        		}
        	} else {
	        	if(touchCount==2 && prevTouchCount<2) {
	        		startTwoFingerTapTime=Lepton.getTime();
	        		detectMeasureGestureMode=true;
	        	}
        	}
    	
		// A double tap resets a zoomed camera; otherwise it asks the renderer to perform a zoom.
		if (DOUBLE_TAP) {
			if (ZOOM_MODE_ENABLED) {
				if (LeptonView.CAMERA.isZoomed())
					LeptonView.CAMERA.reset();
				else // real camera zooming
					LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM=true;
			}
			DOUBLE_TAP = false;
    	}

		// The return skips rotation and panning for this call; prevTouchCount is saved so that a
		// later second finger counts as newly arrived.
		if (touchCount == 0 || GESTURE_ENDED) {
			// all fingers lifted or gesture ended: reset the previous positions
			prevx[0] = prevx[1] = prevy[0] = prevy[1] = -1.0f;
			if (TOUCH_MODE == TOUCH_MODE_ZOOM)
				LeptonView.CAMERA.stopSmoothPan();
			if (TOUCH_MODE == TOUCH_MODE_MEASURE){
				HIDE_MEASURE_ON_NEXT_TOUCH=true;
				LeptonView.CAMERA.stopSmoothPan();
			}
			TOUCH_MODE = TOUCH_MODE_NONE;				
			prevTouchCount = touchCount;
			GESTURE_ENDED = false;
			return;
		} else if (TOUCH_MODE != TOUCH_MODE_MEASURE) {
			// The first touch after a measurement has ended hides the measurement display.
			if (touchCount > 0 && HIDE_MEASURE_ON_NEXT_TOUCH) {
				UI.fireEvent("hideMeasure");
				HIDE_MEASURE_ON_NEXT_TOUCH = false;
			}
		} else
			return; // do not rotate, pan etc. when measuring

		float dX = 0, dY = 0;
		if (touchCount > 0) {
			UI.setSceneStable(false);
		}
		if (touchCount == 1) {
			GESTURE_ENDED = false;
			// Once a pinch has begun, lifting one finger does not turn into a rotation until every
			// finger is up.
			if (TOUCH_MODE == TOUCH_MODE_ZOOM) // don't allow rotation right after zooming
				return;

			boolean isAR = Lepton.ARMode();
			boolean isARCore = Lepton.ARCoreMode();

			if (touchx[0] != prevx[0]) {
				if(prevx[0] != -1) {
					if(ROTATE_MODE_ENABLED) {
						// rotation step shrinks as the camera zooms in
						float adaptRotate;
						// The gain is (fov/maxFOV)^(1/4): a ratio of 0.0625 gives 0.5, so a drag
						// of 0.1 of the width adds 0.5*180*0.1 = 9 to theta.
						float ratio = LeptonView.CAMERA.fov / LeptonView.CAMERA.maxFOV;
						adaptRotate = (float)Math.pow(ratio, 1.0f/4);
					
						currDist = adaptRotate * STEP_THETA; 
						if(!isAR) {
							LeptonView.CAMERA.addDesiredTheta(currDist*(touchx[0]-prevx[0]));
						}
					} else if(PAN_MODE_ENABLED) {
						float initialX = prevx[0];
						float currentX = touchx[0];
						if(!isAR && !isARCore)
							LeptonView.CAMERA.addDesiredCXCY(currentX-initialX, 0.0f);
					}
					// dX is recorded even when rotate and pan are disabled, because it is also
					// forwarded to the AR trackers below.
					dX = touchx[0]-prevx[0];
				}
				prevx[0] = touchx[0];
			}
			if (touchy[0] != prevy[0]) {
				if(prevy[0] != -1) {
					if (ROTATE_MODE_ENABLED) {
						// rotation step shrinks as the camera zooms in
						float adaptRotate;
						float ratio = LeptonView.CAMERA.fov / LeptonView.CAMERA.maxFOV;
						adaptRotate = (float)Math.pow(ratio, 1.0f/4);
					
						currDist = adaptRotate * STEP_PHI;
						if(!isAR && !isARCore) {
							// The sign is inverted relative to the normalized screen-y delta.
							LeptonView.CAMERA.addDesiredPhi(-currDist * (touchy[0] - prevy[0]));
						}
					} else if(PAN_MODE_ENABLED) {
						float initialY = prevy[0];
						float currentY = touchy[0];
						if(!isAR && !isARCore)
							LeptonView.CAMERA.addDesiredCXCY(0.0f, -(currentY-initialY));
					}
					dY = touchy[0]-prevy[0];
				}
				prevy[0] = touchy[0];
			}

			if(isAR && (dX != 0 || dY != 0))
				Lepton.tango.dXdY(dX, dY);
			if (isARCore && (dX != 0 || dY != 0))
				Lepton.arcore.dXdY(dX, dY);
			if(ROTATE_MODE_ENABLED)
				TOUCH_MODE = TOUCH_MODE_ROTATE;
		} else if (touchCount == 2) {
			GESTURE_ENDED = false;
			// The first call with two fingers only records positions; zooming and panning start on
			// the next call.
			if (prevx[1] != -1 && prevy[1] != -1) {
				currDist = (float) Math.sqrt((touchx[0] - touchx[1]) * (touchx[0] - touchx[1])	+ (touchy[0] - touchy[1]) * (touchy[0] - touchy[1]));
				if(ZOOM_MODE_ENABLED) {
					initDist = (float) Math.sqrt((initx[0] - initx[1]) * (initx[0] - initx[1]) + (inity[0] - inity[1]) * (inity[0] - inity[1]));
					// Zoom reacts only outside the 0.8 to 1.2 ratio band: initDist 0.3 and
					// currDist 0.4 give 1.33, which triggers it.
					if((currDist / initDist) > 1.2 || (currDist / initDist) < 0.8) {
						LeptonView.CAMERA.setDesiredFOV(currDist);
					}
				}
				
				// The midpoint of the two fingers drives panning.
				float currCX = (touchx[0] + touchx[1]) / 2.0f;
				float currCY = (touchy[0] + touchy[1]) / 2.0f;
				
				LeptonView.CAMERA.adjustDesiredCXCY(currCX, currCY, PAN_MODE_ENABLED);
			}
			prevx[0] = touchx[0];
			prevy[0] = touchy[0];
			prevx[1] = touchx[1];
			prevy[1] = touchy[1];
			if (ZOOM_MODE_ENABLED)
				TOUCH_MODE = TOUCH_MODE_ZOOM;
			if (!LeptonView.SMOOTH_PAN_MODE)
				LeptonView.CAMERA.startSmoothPan();
		}
		// Compared on the next call to spot the moment a second finger arrives.
		prevTouchCount = touchCount;
    }

	/**
	 * args[1..4] map to rotate, pan, zoom and measure; any value except the exact string "true"
	 * disables that mode.
	 */
	public static void setModes(String[] args) {
		ROTATE_MODE_ENABLED = args[1].equals("true");
		PAN_MODE_ENABLED = args[2].equals("true");
		ZOOM_MODE_ENABLED = args[3].equals("true");
		MEASURE_MODE_ENABLED = args[4].equals("true");
		
		Log.d(TAG, "Set touch modes" + 
				" ROTATE_MODE_ENABLED=" + ROTATE_MODE_ENABLED + 
				" PAN_MODE_ENABLED=" + PAN_MODE_ENABLED +
				" ZOOM_MODE_ENABLED=" + ZOOM_MODE_ENABLED + 
				" MEASURE_MODE_ENABLED=" + MEASURE_MODE_ENABLED);
	}
}
