package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A model of three quads (an opaque one at the origin, a translucent red one farther from the
 * camera and a translucent green one nearer) loaded through load3DModel, as laid out under
 * ContentManagerQS.APP_DIR, and drawn by calling the renderer as GLSurfaceView's thread would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeptonRendererTest.RecordingGLES20.class)
public class LeptonRendererTest
{
	/** The driver stand-in that also remembers the colour each draw was made with. */
	@Implements(GLES20.class)
	public static class RecordingGLES20 extends GlesDriver
	{
		static int program;
		static Map<Integer, float[]> color = new HashMap<Integer, float[]>();
		static List<float[]> draws = new ArrayList<float[]>();
		static Map<Integer, ByteBuffer> images = new HashMap<Integer, ByteBuffer>();

		@Implementation
		protected static void glUseProgram(int p) { program = p; }

		@Implementation
		protected static void glUniform4f(int location, float r, float g, float b, float a) { color.put(program, new float[] { r, g, b, a }); }

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count) { draws.add(color.get(program)); }

		@Implementation
		protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels)
		{
			images.put(target, (ByteBuffer) pixels);
		}
	}

	@Rule
	public TemporaryFolder content = new TemporaryFolder();

	private LeptonRenderer renderer;

	@Before
	public void loadModel() throws Exception
	{
		ContentManagerQS.APP_DIR = content.getRoot().getAbsolutePath();
		File dir = content.newFolder("model");
		write(new File(dir, "lepton.xml"), ("<lepton title='three quads'><lights><light x='100' y='0' z='0'/></lights><materials>"
				+ "<material id='grey' color='808080'/><material id='red' color='ff0000' alpha='0.5'/><material id='green' color='00ff00' alpha='0.5'/>"
				+ "</materials><objects mm='1'><object id='scene' alpha='1'>"
				+ "<object id='box'><mesh bin='box.bin' faces='2' vertices='6'/></object>"
				+ "<object id='near' x='15' z='-10'><mesh bin='near.bin' faces='2' vertices='6'/></object>"
				+ "<object id='far' x='-15' z='10'><mesh bin='far.bin' faces='2' vertices='6'/></object>"
				+ "</object></objects><view id='View_0' dist='100'/></lepton>").getBytes());
		write(new File(dir, "geometry_raw.bin"), quads());

		for (String define : new String[] { "FILTERS", "DUDV", "GRADIENT", "FOG", "ISLIT" })
			Shaders.setPreprocessorVariable(define, 0);      // as Lepton.onCreate sets them
		renderer = new LeptonRenderer(RuntimeEnvironment.getApplication());
		Lepton.renderer = renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 400, 300);
		LeptonRenderer.load3DModel("model");
		renderer.onDrawFrame(null);
	}

	@After
	public void unloadModel()
	{
		LeptonRenderer.unload3DModel();
		renderer.onDrawFrame(null);
	}

	@Test
	public void loadedModelFrameDrawsItsPasses() throws Exception
	{
		assertNotNull(Lepton.MODEL);
		assertEquals("model", LeptonRenderer.MODEL_LOADED);
		assertFalse(LeptonRenderer.MODEL_LOADING);
		frames(1);
		assertEquals(2, Lepton.TRI_COUNT);           // the opaque quad
		assertEquals(2, Lepton.REFL_TRI_COUNT);      // and its reflection
		assertEquals(4, Lepton.ALPHA_SORT_COUNT);    // both translucent quads handed to the sort
	}

	@Test
	public void translucentQuadsAreDrawnBackToFront() throws Exception
	{
		for (int mode : new int[] { 0, 2 }) {              // sorted in a thread, or in the frame
			LeptonAlphaSort.setAlphaSortMode(mode);
			List<float[]> translucent = new ArrayList<float[]>();
			for (int j = 0; j < 100 && translucent.size() < 2; j++) {
				// a sort in its own thread is drawn on a later frame
				RecordingGLES20.draws.clear();
				frames(1);
				translucent.clear();
				for (float[] c : RecordingGLES20.draws)
					if (c != null && c[3] == 0.5f) translucent.add(c);
			}
			assertEquals(2, translucent.size());
			assertEquals(0.5f, translucent.get(0)[0], 0f);    // red, the farther quad, first
			assertEquals(0.5f, translucent.get(1)[1], 0f);    // then green
		}
	}

	@Test
	public void hotspotGetsItsScreenPosition() throws Exception
	{
		LeptonHotspot h = new LeptonHotspot(new String[] { "hotspot", "h1", "box", "0", "0", "0", "1", "true", "false" });
		Lepton.hotspots.add(h);
		LeptonView.CAMERA.snapCamera();              // detection two frames later
		frames(3);
		assertTrue(h.visible);
		assertEquals(200, h.screenX);                // the box is in the middle of 400x300
		assertEquals(151, h.screenY);
	}

	@Test
	public void pauseStopsTheSceneUntilResumedOrOver() throws Exception
	{
		frames(1);
		LeptonView.CAMERA.desiredTheta = 30;
		LeptonRenderer.pause(1000);
		frames(5);
		assertEquals(0, LeptonView.CAMERA.theta, 1e-3);
		LeptonRenderer.resume();
		frames(5);
		assertTrue(LeptonView.CAMERA.theta > 0.1f);

		LeptonRenderer.pause(0.05f);
		Thread.sleep(60);
		frames(1);
		assertFalse(LeptonRenderer.RENDERING_PAUSED);
	}

	@Test
	public void unloadFreesTheModelAndCancelsAWaitingLoad() throws Exception
	{
		Lepton.hotspots.add(new LeptonHotspot(new String[] { "hotspot", "h1", "box", "0", "0", "0", "1", "true", "false" }));
		LeptonRenderer.unload3DModel();
		frames(1);
		assertNull(Lepton.MODEL);
		assertNull(Lepton.SCENE);
		assertTrue(Lepton.hotspots.isEmpty());
		assertEquals(0, Lepton.TRI_COUNT);

		LeptonRenderer.load3DModel("model");
		LeptonRenderer.unload3DModel();
		frames(1);
		assertNull(Lepton.MODEL);
		assertFalse(LeptonRenderer.MODEL_LOADING);
	}

	@Test
	public void lightMapFaceHoldsTheLightOfItsOwnDirections() throws Exception
	{
		// the model's light travels along +x, so it lights the normals that point to -x
		new LightMap(0, 1, 0.5f, 0, 0).setLightMap();
		Map<Integer, ByteBuffer> faces = RecordingGLES20.images;
		int centre = (16 * 32 + 16) * 4;
		assertEquals(255, faces.get(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X).get(centre) & 0xff, 1);    // red, full
		assertEquals(0, faces.get(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X).get(centre));
		// the +z face runs from x = -1 in its first column to x = +1 in its last
		ByteBuffer posZ = faces.get(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z);
		assertTrue(posZ.get(16 * 32 * 4) != 0 && posZ.get((16 * 32 + 31) * 4) == 0);
	}

	private void frames(int n) throws InterruptedException
	{
		for (int j = 0; j < n; j++) {
			Thread.sleep(10);
			renderer.onDrawFrame(null);
		}
	}

	/**
	 * MeshDecoder's raw geometry of three 20 x 20 quads in the xy plane, of materials 0, 2 and 1:
	 * the headers with the material boxes, then the vertices (x y z u v nx ny nz).
	 */
	private static byte[] quads()
	{
		ByteBuffer b = ByteBuffer.allocate(2048);
		float[][] xy = { { -10, -10 }, { 10, -10 }, { 10, 10 }, { -10, -10 }, { 10, 10 }, { -10, 10 } };
		for (int material : new int[] { 0, 2, 1 }) {      // box, near, far
			b.putShort((short) 0xADFF).putInt(0).putInt(2).putInt(0).putShort((short) 16).putShort((short) 16).putShort((short) 16);
			b.putFloat(-10).putFloat(10).putFloat(-10).putFloat(10).putFloat(0).putFloat(0);   // x, y, z ranges
			b.putFloat(0).putFloat(0).putFloat(0).putFloat(0);                                  // uv ranges
			b.putShort((short) 1).putShort((short) material).putInt(2).putInt(0).putInt(0).putInt(0).putInt(0);
			for (int k = 0; k < 8; k++)
				b.putFloat((k & 1) == 0 ? -10 : 10).putFloat((k & 2) == 0 ? -10 : 10).putFloat(0);
		}
		b.order(ByteOrder.LITTLE_ENDIAN);
		for (int object = 0; object < 3; object++)
			for (float[] v : xy)
				b.putFloat(v[0]).putFloat(v[1]).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1);
		byte[] bytes = new byte[b.position()];
		System.arraycopy(b.array(), 0, bytes, 0, bytes.length);
		return bytes;
	}

	private static void write(File f, byte[] bytes) throws Exception
	{
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}
}
