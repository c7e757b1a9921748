package com.brivorio.android.lepton;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stands in for the device's GL driver, which Robolectric's GLES20 lacks: compiles and links
 * with empty info logs, and names the buffers and render buffers asked for (Robolectric's own
 * shadow names textures, framebuffers, shaders and programs). Registered for all tests in
 * robolectric.properties.
 */
@Implements(GLES20.class)
public class GlesDriver extends ShadowGLES20
{
	/**
	 * One counter serves buffers and render buffers alike. It starts names at 1, since 0 means no
	 * object in GL, and keeps counting across tests.
	 */
	private static int names;

	@Implementation
	protected static String glGetShaderInfoLog(int shader) { return ""; }

	@Implementation
	protected static String glGetProgramInfoLog(int program) { return ""; }

	@Implementation
	protected static void glGenBuffers(int n, int[] buffers, int offset) { name(n, buffers, offset); }

	@Implementation
	protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) { name(n, renderbuffers, offset); }

	/**
	 * Fills n names from offset with fresh numbers; none is ever given twice.
	 */
	private static void name(int n, int[] ids, int offset)
	{
		for (int j = 0; j < n; j++)
			ids[offset + j] = ++names;
	}
}
