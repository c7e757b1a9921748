package com.brivorio.android.lepton;

import android.util.Log;

/**
 * Depth fog of the `setFog` UI command. FOG_ENABLED switches the FOG branch of the main and
 * reflection shaders (Shaders.loadProperProgram compares it with the FOG define). fogNear and
 * fogFar are the relative depths (the shaders' relDepth, growing from 0 near the camera) where the
 * fog starts and where it hides everything behind the background. Fog switched on, or moved,
 * fades over the given time, from a fog starting beyond the scene when it was off.
 */
public class Fog
{
	private static String TAG = "Lepton";

	public static boolean FOG_ENABLED = false;

	// relDepth reaches about 5 at the far plane (when the near plane is far nearer): fog starting
	// there hides nothing
	private static final float NO_FOG_NEAR = 5f;
	private static final float NO_FOG_FAR = 6f;

	private static float near = NO_FOG_NEAR, far = NO_FOG_FAR;                // target
	private static float startNear = NO_FOG_NEAR, startFar = NO_FOG_FAR;      // at animation start
	private static double startTime = 0;
	private static double duration = 0;                                    // seconds, 0: no fading

	public static void setFog(boolean enable, float near, float far, float time)
	{
		Log.w(TAG, "setFog " + enable + " near=" + near + " far=" + far + " time=" + time);
		double t = Lepton.getTime();
		float[] current = current(t);
		// When fog was off, the fade starts beyond the scene, so the fog comes in from behind.
		startNear = FOG_ENABLED ? current[0] : NO_FOG_NEAR;
		startFar = FOG_ENABLED ? current[1] : NO_FOG_FAR;
		Fog.near = near;
		Fog.far = far;
		startTime = t;
		// A negative time is taken as no fading.
		duration = time > 0 ? time : 0;
		// Fog switched off goes at once; the time only fades fog in or from one range to another.
		FOG_ENABLED = enable;
		// UI commands run on the GL thread (UI.execPostponed), so the program is switched now.
		if (Lepton.MODEL != null) Shaders.loadProperProgram();
	}

	/** fogNear and fogFar at time t. */
	private static float[] current(double t)
	{
		// With no fading, or once the fade is over, the targets apply.
		if (duration <= 0 || t - startTime >= duration) return new float[] { near, far };
		// e.g. near fading from 5 to 1 over 2 s: at 0.5 s, a = 0.25 and fogNear = 4.
		float a = (float) ((t - startTime) / duration);
		return new float[] { startNear + (near - startNear) * a, startFar + (far - startFar) * a };
	}

	/**
	 * Sets the fog uniforms of the active program (main or reflection), for a projection with the
	 * given near and far planes. The renderer calls it on each pass that draws with fog.
	 */
	public static void setUniforms(float zNear, float zFar)
	{
		// The uniforms are set only while FOG_ENABLED selects the FOG branch that reads them.
		if (!FOG_ENABLED) return;
		float[] f = current(Lepton.getTime());
		Uniforms.setUniform1f(Uniforms.fogNearUniform, f[0]);
		Uniforms.setUniform1f(Uniforms.fogFarUniform, f[1]);
		Uniforms.setUniform1f(Uniforms.fogZNearUniform, zNear);
		Uniforms.setUniform1f(Uniforms.fogZFarUniform, zFar);
		// only the main program samples the gradient by window position
		if (Shaders.activeProgramIndex == Shaders.MAIN_SHADER)
		{
			Uniforms.setUniform1f(Uniforms.frameWidthInvUniform, 1f / LeptonRenderer.framebufferWidth);
			Uniforms.setUniform1f(Uniforms.frameHeightInvUniform, 1f / LeptonRenderer.framebufferHeight);
		}
	}
}
