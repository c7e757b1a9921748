package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Lepton as it starts from its launcher intent, with the content server stand-in serving the
 * sample product (or a changed copy of it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * Holds the modified copies and, for the missing-manifest test, an empty root.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private AppStarter app;

	@After
	public void stop() throws Exception
	{
		// Null only when the AppStarter call in the test failed.
		if (app != null)
			app.stop();
	}

	@Test
	public void launcherIntentStartsTheServiceOnTheServerItNames() throws Exception
	{
		// An empty launch argument; the server port 0 means a free loopback port.
		app = new AppStarter(AppStarter.SAMPLE, 0).launch("");
		assertTrue(app.runUntil(() -> app.pageUrl() != null, 10000));
		String url = "http://127.0.0.1:" + app.server.getPort();
		assertEquals(url, ContentManagerQS.BASE_URL);
		// The leptonqa URL file holds the same base URL the service uses.
		assertEquals(url, new String(ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE)));
		// The sample's manifest lists 4 files.
		assertEquals(4, ContentManagerQS.requiredCount);                // the server's manifest
		assertEquals(url + "/index.html", app.pageUrl());               // shown while downloading
		// The web view and the renderer must share Lepton.views as their parent.
		assertEquals(Lepton.views, UI.webView.getWebView().getParent());
		assertEquals(Lepton.views, Lepton.renderer.getParent());
	}

	@Test
	public void versionOtherThanTheSourcesStopsTheStart() throws Exception
	{
		// A manifest version that differs from the source's 13.12.4 must stop the start at a
		// dialog, with no renderer and no service started.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "13.12.3";
		app = new AppStarter(AppStarter.SAMPLE, 0).launch("");
		assertEquals("* Build error: Version in manifest:13.12.3 In source code:13.12.4 *", shadowOf(AppStarter.dialog()).getMessage());
		assertNull(Lepton.renderer);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void firstRunFetchesEverythingTheManifestLists() throws Exception
	{
		app = new AppStarter(AppStarter.SAMPLE, 0).start();
		assertEquals(4, ContentManagerQS.requiredLoaded);
		assertEquals(ContentManagerQS.requiredCount, ContentManagerQS.requiredLoaded);
		// Files are downloaded into Root0, which becomes Root1 once complete.
		assertTrue(ContentManagerQS.APP_DIR.endsWith("/Root1"));      // Root0 renamed once complete
		// Each entry is a "name md5" line followed by a "length." line. Only the first has two
		// fields, so length lines and blank lines are skipped.
		for (String line : new String(read(new File(AppStarter.SAMPLE, "manifest.txt"))).split("\n")) {
			String[] f = line.split(" ");
			if (f.length < 2)
				continue;
			// Contents are compared after un-gzipping .bin files (see stored).
			assertArrayEquals(f[0], read(new File(AppStarter.SAMPLE, f[0])), stored(f[0]));
			// A file named by md5name from the entry's name and hash must also exist.
			assertTrue(new File(ContentManagerQS.APP_DIR, ContentManagerQS.md5name(f[0], f[1])).exists());
		}
		assertEquals("file:" + ContentManagerQS.APP_DIR + "/index.html", UI.webView.getUrl());
		assertFalse(ContentManagerQS.thisContentManager.isUpdateAvailable());
	}

	@Test
	public void fileUnlikeItsManifestMd5IsReported() throws Exception
	{
		File content = copyOfSample();
		File page = new File(content, "index.html");
		// The page is changed but the manifest is not, so its MD5 no longer matches.
		Files.write(page.toPath(), new String(read(page)).replace("Sample product", "Sample-product").getBytes());
		app = new AppStarter(content, 0).launch("");
		// Waits up to 60 s for the dialog titled "Error".
		assertTrue(app.runUntil(() -> AppStarter.dialog() != null && "Error".equals(shadowOf(AppStarter.dialog()).getTitle()), 60000));
		assertEquals("A serious error occurred connecting to the content servers.", shadowOf(AppStarter.dialog()).getMessage());
		assertTrue(ContentManagerQS.ERROR_MAIL_TEXT, ContentManagerQS.ERROR_MAIL_TEXT.contains(
				"File Name: " + ContentManagerQS.BASE_URL + "/index.html\nHTTP Status Code: 200\nActual MD5 is inconsistent with MD5 in manifest"));
		// Only the mismatched file is reported; lepton.xml matches its entry.
		assertFalse(ContentManagerQS.ERROR_MAIL_TEXT.contains("lepton.xml"));
	}

	@Test
	public void missingManifestIsATerminalError() throws Exception
	{
		// An empty folder is served, so the manifest request itself fails.
		app = new AppStarter(temp.getRoot(), 0).launch("");
		assertTrue(app.runUntil(() -> AppStarter.dialog() != null, 10000));
		AlertDialog dialog = AppStarter.dialog();
		assertEquals("Data Error", shadowOf(dialog).getTitle());
		assertEquals("Can't load manifest file: manifest.txt", shadowOf(dialog).getMessage());
	}

	@Test
	public void contentChangedOnTheServerIsUpdated() throws Exception
	{
		File content = copyOfSample();
		app = new AppStarter(content, 0).start();
		String old = ContentManagerQS.APP_DIR;

		// The page changes on the server, and its manifest entry is rewritten to the new hash and
		// length. The manifest's modified time moves a minute later.
		byte[] before = read(new File(content, "index.html"));
		byte[] page = (new String(before) + "<!-- changed -->\n").getBytes();
		Files.write(new File(content, "index.html").toPath(), page);
		File manifest = new File(content, "manifest.txt");
		long modified = manifest.lastModified();
		Files.write(manifest.toPath(), new String(read(manifest)).replace(entry("index.html", before), entry("index.html", page)).getBytes());
		manifest.setLastModified(modified + 60000);
		assertTrue(ContentManagerQS.thisContentManager.isUpdateAvailable());

		// Waits for a new content thread first, so waitForContent follows the update and not the
		// finished first run.
		Thread first = app.contentThread;
		app.exec("updateContent");                   // as the page asks for it
		assertTrue(app.runUntil(() -> app.contentThread != first, 5000));
		app.waitForContent();
		// The update lands in Root2, and the earlier directory is removed. An unchanged file such
		// as lepton.xml is still present afterwards.
		assertTrue(ContentManagerQS.APP_DIR.endsWith("/Root2"));
		assertFalse(new File(old).exists());
		assertArrayEquals(page, stored("index.html"));
		assertArrayEquals(read(new File(content, "product/lepton.xml")), stored("product/lepton.xml"));
		assertFalse(ContentManagerQS.thisContentManager.isUpdateAvailable());
	}

	@Test
	public void pageLoadCommandLoadsTheModelThatFramesDraw() throws Exception
	{
		app = new AppStarter(AppStarter.SAMPLE, 0).launch("");
		// The model is loaded when the page's load command has run, then three frames draw it.
		assertTrue(app.runUntil(() -> "product".equals(LeptonRenderer.MODEL_LOADED), 10000));
		app.frames(3);
		assertEquals("Sample product", Lepton.MODEL.title);
		assertEquals(4, Lepton.MODEL.objects.size());
		assertEquals(6, Lepton.TRI_COUNT);                 // base and body
		assertEquals(4, Lepton.ALPHA_SORT_COUNT);          // the glass, sorted
		assertTrue(Lepton.REFL_TRI_COUNT > 0);             // seen from above: the floor reflects the body
		// The sample model has two hotspots.
		assertEquals(2, Lepton.hotspots.size());
		assertEquals(250, LeptonView.CAMERA.dist, 0);      // fly-in off, as the page set it
	}

	@Test
	public void productWithGeometryBinIsDrawn() throws Exception
	{
		// Replaces geometry_raw.bin with a geometry.bin, both on disk and in the manifest. The
		// same counts must come out either way.
		File content = copyOfSample(), raw = new File(content, "product/geometry_raw.bin"), manifest = new File(content, "manifest.txt");
		byte[] geometry = geometry();
		Files.write(new File(content, "product/geometry.bin").toPath(), geometry);
		Files.write(manifest.toPath(), new String(read(manifest)).replace(entry("product/geometry_raw.bin", read(raw)), entry("product/geometry.bin", geometry)).getBytes());
		raw.delete();
		app = new AppStarter(content, 0).start();
		assertEquals(6, Lepton.TRI_COUNT);
		assertEquals(4, Lepton.ALPHA_SORT_COUNT);
	}

	/**
	 * MeshDecoder's geometry.bin of the sample's base, body and glass (2, 4 and 4 faces of materials
	 * 0, 1 and 2): for each a header, then its vertices (x y z, normal) quantized to 15 bits, as
	 * squares at the bottom and the top of its box.
	 */
	private static byte[] geometry()
	{
		// Each part has an 84-byte header. The 2 + 4 + 4 faces make 30 vertices of six shorts (12
		// bytes) each.
		ByteBuffer b = ByteBuffer.allocate(3 * 84 + 30 * 12);
		// Corner pattern of two triangles covering a square: (0,0) (1,0) (1,1), then (0,0) (1,1)
		// (0,1).
		int[] qx = { 0, 1, 1, 0, 1, 0 }, qz = { 0, 0, 1, 0, 1, 1 };
		for (int o = 0; o < 3; o++) {
			// The base is a single square; the body and glass each have a bottom and a top square.
			int faces = o == 0 ? 2 : 4;
			b.putShort((short) 0xADFF).putInt(0).putInt(faces).putInt(0).putShort((short) 16).putShort((short) 15).putShort((short) 15);
			// With these ranges, a quantized 0 stands for the low end and 32767 for the high end.
			// For example, y = 32767 is the top of the 0–40 range.
			b.putFloat(-20).putFloat(20).putFloat(0).putFloat(40).putFloat(-20).putFloat(20);   // x, y, z ranges
			b.putFloat(0).putFloat(0).putFloat(0).putFloat(0);                                  // no uvs
			// The second short is the part's material: 0, 1 and 2.
			b.putShort((short) 1).putShort((short) o).putInt(faces).putInt(0).putInt(0).putInt(0).putInt(0);
			// v / 6 puts vertices 0–5 at the bottom (y 0) and 6–11 at the top (y 32767).
			for (int v = 0; v < faces * 3; v++)
				b.putShort((short) (qx[v % 6] * 32767)).putShort((short) (v / 6 * 32767)).putShort((short) (qz[v % 6] * 32767))
						.putShort((short) 16384).putShort((short) 32767).putShort((short) 16384);
		}
		return b.array();
	}

	private File copyOfSample() throws Exception
	{
		// Copies only the five files the sample's manifest lists, into the same layout.
		File copy = temp.newFolder("content");
		new File(copy, "product").mkdir();
		for (String name : new String[] { "manifest.txt", "index.html", "product/lepton.xml", "product/geometry_raw.bin", "product/body.jpg" })
			Files.copy(new File(AppStarter.SAMPLE, name).toPath(), new File(copy, name).toPath());
		return copy;
	}

	/** The manifest's lines of a file. */
	private static String entry(String name, byte[] data) throws Exception
	{
		// Name and hash on one line, then the byte length followed by a dot. Manifest text can be
		// replaced by matching this exact string.
		return name + " " + ContentManagerQS.digestString(MessageDigest.getInstance("MD5").digest(data)) + "\n" + data.length + ".";
	}

	/** A file as the app keeps it: .bin gzipped. */
	private static byte[] stored(String name) throws Exception
	{
		File f = new File(ContentManagerQS.APP_DIR, name);
		// A .bin file is stored gzipped, so it is read back through GZIPInputStream; any other
		// file is read as is.
		return name.endsWith(".bin") ? new GZIPInputStream(Files.newInputStream(f.toPath())).readAllBytes() : read(f);
	}

	private static byte[] read(File f) throws Exception
	{
		return Files.readAllBytes(f.toPath());
	}
}
