/*
 * Drives the page's model, live-segment, auth, update, page-loading, local-storage and transition
 * commands, mostly against a sample copy whose manifest adds a live segment "care" holding one
 * note file. Each command goes through app.exec followed by one frame. Page replies are read from
 * PageLog's full script list rather than only the last script. Teardown resets the transition flag
 * and stops whichever kind of start the test used.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's content and storage commands, on the sample product served with one live segment
 * ("care", one file) added to its manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageCommandsTest
{
	/**
	 * Gives each test a fresh folder for its served copy.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Null when the test started the app through startWithSample, so teardown unloads the sample
	 * instead.
	 */
	private AppStarter app;

	@After
	public void stop() throws Exception
	{
		// persist sets this static, and it would otherwise stay on for later tests.
		ScreenImageView.PAGE_TRANSITIONS = false;
		if (app != null)
			app.stop();
		else
			AppStarter.unloadSample();
	}

	@Test
	public void loadWithoutAModelNameKeepsTheModel() throws Exception
	{
		AppStarter.startWithSample();
		// The script list is cleared so that only the load's output is searched.
		PageLog.scripts.clear();
		AppStarter.send("load");
		AppStarter.frame();
		// A load with no model name is reported as an exception, and the loaded model stays
		// unchanged.
		assertTrue(PageLog.scripts.contains("console.error('Exception in load')"));
		assertEquals("product", LeptonRenderer.MODEL_LOADED);
		assertEquals(4, Lepton.MODEL.objects.size());
	}

	@Test
	public void contentAndStorageCommands() throws Exception
	{
		byte[] note = "Care and cleaning\n".getBytes();
		// Launched without waiting for the download, so the viewer cache can be seen while the
		// files arrive.
		app = new AppStarter(sampleWithLiveSegment(note), 0).launch("");
		// while the files download, the page's `load` takes the model from the server through the viewer cache
		byte[] geometry = Files.readAllBytes(new File(AppStarter.SAMPLE, "product/geometry_raw.bin").toPath());
		// Waits until the model's geometry has reached the cache, then checks it byte for byte.
		assertTrue(app.runUntil(() -> ContentManagerQS.viewerCache != null && ContentManagerQS.viewerCache.get("product/geometry_raw.bin") != null, 10000));
		assertArrayEquals(geometry, ContentManagerQS.viewerCache.get("product/geometry_raw.bin"));
		app.waitForContent();
		assertNull(ContentManagerQS.viewerCache.get("product/geometry_raw.bin"));      // cleared once offline
		File stored = new File(ContentManagerQS.APP_DIR, "care/note.txt");
		assertArrayEquals(note, Files.readAllBytes(stored.toPath()));
		String page = "file:" + ContentManagerQS.APP_DIR + "/index.html";

		// a second model, then none
		File second = new File(ContentManagerQS.APP_DIR, "second");
		second.mkdir();
		for (String f : new String[] { "geometry_raw.bin", "body.jpg" })
			Files.copy(new File(AppStarter.SAMPLE, "product/" + f).toPath(), new File(second, f).toPath());
		String xml = new String(Files.readAllBytes(new File(AppStarter.SAMPLE, "product/lepton.xml").toPath()));
		Files.write(new File(second, "lepton.xml").toPath(), xml.replace("Sample product", "Second product").getBytes());
		run("load second");
		assertEquals("second", LeptonRenderer.MODEL_LOADED);
		assertEquals("Second product", Lepton.MODEL.title);
		assertTrue(Lepton.hotspots.isEmpty());                 // the first model's hotspots went with it
		// unload leaves no model at all.
		run("unload");
		assertNull(Lepton.MODEL);

		// live segments
		PageLog.scripts.clear();
		run("liveCheck");
		// The segment is fully present, so liveCheck reports status 1.0 and no pending updates,
		// along with the app version.
		assertTrue(PageLog.scripts.toString(), PageLog.scripts.contains("\nlepton.liveSegmentStatus['care']=1.0;\nlepton.fireEvent(\"hasLiveUpdates(false)\");"));
		assertTrue(PageLog.scripts.contains("lepton.fireEvent(\"version(" + Version.VERSION + ")\");"));
		run("liveStop");
		run("livePriority care");                          // nothing is downloading: no file moves up
		assertFalse(ContentManagerQS.thisContentManager.manifestHashtable.get("care/note.txt").highPriority);
		PageLog.scripts.clear();
		// Deleting the segment removes its file, sets its status to -1, tells the page and records
		// the status in the live-segments file.
		run("liveDelete care");
		assertFalse(stored.exists());
		assertEquals(-1, LiveSegments.getSegmentStatus("care"), 0);
		assertTrue(PageLog.scripts.contains("lepton.fireEvent(\"liveUpdate(care)\");"));
		assertEquals("care\n-1.0\n", new String(Files.readAllBytes(new File(ContentManagerQS.APP_DIR, "$$$livesegments.txt").toPath())));
		// Restoring downloads the file again; waits up to 10 s for both the status and the file.
		run("liveRestore care");
		assertTrue(app.runUntil(() -> LiveSegments.getSegmentStatus("care") == 1 && stored.exists(), 10000));
		assertArrayEquals(note, Files.readAllBytes(stored.toPath()));
		// the status is 1 once the file is written; the restore thread tells the page it ended after that
		assertTrue(app.runUntil(() -> PageLog.scripts.contains("lepton.fireEvent(\"updateInProgress(false)\");"), 5000));
		// Gathers the status scripts in order; the page must have seen -1, then 0, then 1.
		List<String> status = new ArrayList<String>();                   // as the page was told
		for (String js : PageLog.scripts)
			if (js.startsWith("lepton.liveSegmentStatus['care']="))
				status.add(js);
		assertEquals("[lepton.liveSegmentStatus['care']=-1.0;, lepton.liveSegmentStatus['care']=0.0;, lepton.liveSegmentStatus['care']=1.0;]", status.toString());

		// The token and portal are each written to their own file.
		run("liveAuth t0k3n portal1");
		assertEquals("t0k3n", new String(ContentManagerQS.loadFileBytes("$$$authToken.txt")));
		assertEquals("portal1", new String(ContentManagerQS.loadFileBytes("$$$authPortal.txt")));

		run("updateContent");                               // the server has nothing newer
		assertNull(ContentManagerQS.thisContentManagerThread);

		// the page moves from the server to the device: its local storage goes along
		run("loadHTML " + ContentManagerQS.BASE_URL + "/index.html");
		assertTrue(app.runUntil(() -> app.pagesLoaded.get(app.pagesLoaded.size() - 1).startsWith("http:"), 5000));
		PageLog.scripts.clear();
		// Going back to the local page saves the page's storage first.
		run("loadHTML index.html");
		assertTrue(PageLog.scripts.contains("likeLocalStorage.saveLepton()"));
		// Saving the storage reloads the local page, and initLepton then restores the storage.
		run("saveLocal {\"cart\":\"2 chairs\"}");
		assertTrue(app.runUntil(() -> page.equals(app.pagesLoaded.get(app.pagesLoaded.size() - 1)), 5000));
		assertTrue(PageLog.scripts.contains("likeLocalStorage.initLepton()"));
		// getLocal hands the saved JSON back to the page to parse.
		run("getLocal");
		assertTrue(PageLog.scripts.contains("leptonLocalStorage('{\"cart\":\"2 chairs\"}','parse');"));
		run("saveLocal {\"cart\":\"Anna's chairs\"}");               // a quote stays inside the script's string
		run("getLocal");
		assertTrue(PageLog.scripts.contains("leptonLocalStorage('{\"cart\":\"Anna\\'s chairs\"}','parse');"));

		// Turns transitions on with indicator size 40, alpha 0.5 and duration 2. With the last
		// argument undefined, the mode comes out as CROSSFADE.
		run("persist true 40 0.5 2 undefined");
		assertTrue(ScreenImageView.PAGE_TRANSITIONS);
		assertEquals(ScreenImageView.PAGE_TRANSITIONS_MODE.CROSSFADE, ScreenImageView.mode);
		assertEquals(40, ScreenImageView.PAGE_TRANSITIONS_WAIT_INDICATOR_SIZE, 0);
		assertEquals(0.5f, ScreenImageView.PAGE_TRANSITIONS_ALPHA, 0);
		assertEquals(2, ScreenImageView.PAGE_TRANSITIONS_DURATION, 0);
	}

	/** A command from the page, then a frame (most commands run in the renderer's frame). */
	private void run(String command) throws Exception
	{
		app.exec(command);
		app.frames(1);
	}

	private File sampleWithLiveSegment(byte[] note) throws Exception
	{
		// Adds a "live care" line and the note's entry to the copied manifest, in the same
		// name/MD5/length format as the sample's entries.
		File copy = copyOfSample(temp);
		new File(copy, "care").mkdir();
		Files.write(new File(copy, "care/note.txt").toPath(), note);
		String md5 = ContentManagerQS.digestString(MessageDigest.getInstance("MD5").digest(note));
		File manifest = new File(copy, "manifest.txt");
		// The segment line comes before its file's entry. The entry ends with "length." and a
		// newline.
		String lines = new String(Files.readAllBytes(manifest.toPath())) + "live care\ncare/note.txt " + md5 + "\n" + note.length + ".\n";
		Files.write(manifest.toPath(), lines.getBytes());
		return copy;
	}

	/** A copy of the sample product to serve. */
	static File copyOfSample(TemporaryFolder temp) throws Exception
	{
		// Copies the whole sample tree, at any depth, into the temporary folder.
		File copy = temp.newFolder("content");
		Path from = AppStarter.SAMPLE.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// The relative path is resolved by its string form. Files.walk lists each
				// directory before its contents, so the target directory exists before any file is
				// copied into it. The root maps to the existing copy and is skipped.
				Path to = copy.toPath().resolve(from.relativize(f).toString());
				if (!Files.isDirectory(f))
					Files.copy(f, to);
				else if (!Files.exists(to))
					Files.createDirectories(to);
			}
		}
		return copy;
	}
}
