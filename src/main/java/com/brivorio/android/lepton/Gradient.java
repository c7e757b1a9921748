package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Radial background gradient: an inner colour at a centre point fading to an outer colour between
 * two radii. The `bggrad` UI command gives its ten parameters (inner r g b, outer r g b in 0..1,
 * centre x y as fractions of the screen, inner and outer radius in screen heights). It is kept as
 * a texture covering the screen on unit 6, where Shaders points gradientTex, so that fog and
 * reflections (the GRADIENT branch, switched by IS_SET) fade into the same background that
 * render() draws. In VR, with GRADIENT_360, setAngles keeps the centre at a fixed direction as the
 * head turns.
 */
public class Gradient
{
	private static String TAG = "Lepton";

	public static boolean IS_SET = false;
	public static boolean GRADIENT_360 = false;

	private static final int SIZE = 64;                 // texels each way; linear filtering smooths it
	private static final int TEXTURE_UNIT = 6;
	private static final float DEGREES_PER_SCREEN = 90f;   // field of view the 360 centre moves by

	/**
	 * Index 0 is never read.
	 */
	private static float[] pars = new float[11];        // as bggrad gives them, from index 1
	private static float pitch = 0, yaw = 0;
	private static boolean changed = false;             // texture to be rebuilt
	private static int builtWidth = 0, builtHeight = 0;
	private static int[] texID = { -1 };
	private static FloatBuffer quad;
	private static float[] identity = new float[16];

	/** a[1..10]: inner r g b, outer r g b, centre x y, inner radius, outer radius. */
	public static void setGradientPars(float[] a)
	{
		// a needs at least 11 entries; a[0] is ignored.
		System.arraycopy(a, 1, pars, 1, 10);
		IS_SET = true;
		changed = true;
		Log.w(TAG, "Gradient set");
		// UI commands run on the GL thread (UI.execPostponed), so the program is switched now.
		if (Lepton.MODEL != null) Shaders.loadProperProgram();
	}

	/**
	 * `setBackground none` removes the gradient; `setBackground <inner> <outer> [x y r0 r1]` sets
	 * one from two hex colours (rrggbb, with or without #), centred by default with radii 0 and 1.
	 */
	public static void setBackground(String[] args)
	{
		// Fewer than two colours, as with `none`, removes the gradient.
		if (args.length < 3)
		{
			release();
			if (Lepton.MODEL != null) Shaders.loadProperProgram();
			return;
		}
		// Defaults: black, centred at (0.5, 0.5), radii 0 and 1.
		float[] a = { 0, 0, 0, 0, 0, 0, 0, 0.5f, 0.5f, 0, 1 };
		try
		{
			for (int k = 0; k < 2; k++)
			{
				// e.g. "#ff8000" reads as 0xff8000: r = 1, g = 128/255 = 0.502, b = 0.
				int c = Integer.parseInt(args[1 + k].replace("#", ""), 16);
				a[1 + 3 * k] = ((c >> 16) & 0xff) / 255f;
				a[2 + 3 * k] = ((c >> 8) & 0xff) / 255f;
				a[3 + 3 * k] = (c & 0xff) / 255f;
			}
			// args[3..6] become centre x, centre y and the two radii, in a[7..10]; further
			// arguments are ignored.
			for (int k = 3; k < args.length && k < 7; k++) a[4 + k] = Float.parseFloat(args[k]);
		}
		catch (Exception e)
		{
			Log.e(TAG, "setBackground invalid parameter");
			return;
		}
		setGradientPars(a);
	}

	/**
	 * VR properties: vr-gradient-360, and vr-gradient with the ten bggrad numbers separated by
	 * commas.
	 */
	public static void getGradientProperties()
	{
		GRADIENT_360 = UI.getBooleanProp("vr-gradient-360", false);
		String p = UI.getStringProp("vr-gradient", null);
		if (p == null) return;
		String[] s = p.split(",");
		float[] a = new float[11];
		try
		{
			// With fewer than ten numbers, the loop runs past the end of s and lands in the catch,
			// the same as a bad number.
			for (int k = 0; k < 10; k++) a[k + 1] = Float.parseFloat(s[k].trim());
		}
		catch (Exception e)
		{
			Log.e(TAG, "vr-gradient needs ten numbers: " + p);
			return;
		}
		setGradientPars(a);
	}

	/** Head angles in degrees, for GRADIENT_360. */
	public static void setAngles(float pitch, float yaw)
	{
		// The texture is rebuilt only when an angle changed.
		if (pitch != Gradient.pitch || yaw != Gradient.yaw)
		{
			Gradient.pitch = pitch;
			Gradient.yaw = yaw;
			changed = true;
		}
	}

	public static void release()
	{
		IS_SET = false;
		if (texID[0] != -1) GLES20.glDeleteTextures(1, texID, 0);
		texID[0] = -1;
	}

	/**
	 * Draws the gradient over the whole viewport, with no depth, and leaves its texture on unit 6
	 * for the fog and reflection shaders. The renderer calls it first in a colour pass.
	 */
	public static void render()
	{
		if (!IS_SET) return;
		int w = LeptonRenderer.framebufferWidth, h = LeptonRenderer.framebufferHeight;
		// A new texture name forces an upload.
		if (texID[0] == -1)
		{
			GLES20.glGenTextures(1, texID, 0);
			changed = true;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + TEXTURE_UNIT);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
		// The screen's aspect is built into the texels, so a resize rebuilds them.
		if (changed || w != builtWidth || h != builtHeight)
		{
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, SIZE, SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texels(w, h));
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			changed = false;
			builtWidth = w;
			builtHeight = h;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// the image background program, with the gradient as both of its images
		Shaders.useProgram(Shaders.IMAGEBG_SHADER);
		if (quad == null)
		{
			// triangle strip: x, y, z then u, v per corner
			float[] v = { -1, -1, 1, 0, 0,  1, -1, 1, 1, 0,  -1, 1, 1, 0, 1,  1, 1, 1, 1, 1 };
			quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			quad.put(v).position(0);
			android.opengl.Matrix.setIdentityM(identity, 0);
		}
		// The quad lies at z = 1 with identity matrices, so it fills the viewport. No depth is
		// tested or written, so the scene draws over it.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(false);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		LeptonMaterial.enableCullFace(false);
		// Binding buffer 0 makes the attribute pointers below read quad from client memory.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		quad.position(0);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 5 * 4, quad);
		GLES20.glEnableVertexAttribArray(0);
		// Attribute 1 starts at u, 3 floats in. Both attributes use the 20-byte stride of five
		// floats.
		quad.position(3);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 5 * 4, quad);
		GLES20.glEnableVertexAttribArray(1);
		// quad has no normals.
		GLES20.glDisableVertexAttribArray(2);
		Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, identity);
		Uniforms.setUniformMatrix4x4(Uniforms.uvTransform, identity);
		Uniforms.setUniform1i(Uniforms.primaryTex, TEXTURE_UNIT);
		// Both images are the gradient, so whichever one the shader samples, it shows the
		// gradient.
		Uniforms.setUniform1i(Uniforms.secondaryTex, TEXTURE_UNIT);
		Uniforms.setUniform1f(Uniforms.alpha, 0f);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		LeptonMaterial.enableCullFace(true);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(true);
		Shaders.useProgram(Shaders.MAIN_SHADER);
		// The bind is forced because the attribute pointers now point at quad rather than at the
		// bound VBO.
		LeptonRenderer.setGlobalBufferObject(0, true);
	}

	/** RGBA texels of the gradient for a w x h screen; row 0 is the bottom, as gl_FragCoord. */
	static ByteBuffer texels(int w, int h)
	{
		// dx is scaled by the aspect, so distances are measured in screen heights and the circle
		// stays round.
		float aspect = h > 0 ? (float) w / h : 1f;
		float cx = pars[7], cy = pars[8], r0 = pars[9], r1 = pars[10];
		if (GRADIENT_360)
		{
			// the centre stays at its direction: it moves across the screen as the head turns
			cx += (((yaw + 180f) % 360f + 360f) % 360f - 180f) / DEGREES_PER_SCREEN;
			cy += pitch / DEGREES_PER_SCREEN;
		}
		ByteBuffer b = ByteBuffer.allocateDirect(SIZE * SIZE * 4);
		for (int j = 0; j < SIZE; j++)
		{
			for (int i = 0; i < SIZE; i++)
			{
				float dx = ((i + 0.5f) / SIZE - cx) * aspect;
				float dy = (j + 0.5f) / SIZE - cy;
				float d = (float) Math.sqrt(dx * dx + dy * dy);
				// When r1 is not above r0, the edge is hard at r0.
				float f = r1 > r0 ? Math.max(0f, Math.min(1f, (d - r0) / (r1 - r0))) : (d < r0 ? 0f : 1f);
				for (int c = 1; c <= 3; c++)
				{
					float v = pars[c] + (pars[c + 3] - pars[c]) * f;
					b.put((byte) Math.round(255 * Math.max(0f, Math.min(1f, v))));
				}
				b.put((byte) 255);
			}
		}
		b.position(0);
		return b;
	}
}
