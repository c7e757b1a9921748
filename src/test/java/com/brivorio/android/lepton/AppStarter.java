package com.brivorio.android.lepton;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import contentserver.ContentServer;

/**
 * Starts Lepton as the launcher does, with the content server stand-in serving a folder, and
 * plays the parts that Robolectric leaves out: the device on Wi-Fi, the system starting the
 * ContentManagerQS service the activity asks for, GLSurfaceView's thread (surface calls and
 * frames), the web engine (page started and finished), the page (the commands its onload sends
 * through jsinterface) and the user (OK on "Ready"). Everything runs on the test thread, between
 * turns of the main looper; the service's threads run on their own.
 */
public class AppStarter
{
	/** The sample product that stubs/ holds. */
	public static final File SAMPLE = new File("stubs/content");
	/**
	 * This captures the body of start() up to its first '}', so a nested brace ends the match
	 * early.
	 */
	private static final Pattern ONLOAD = Pattern.compile("function start\\(\\)\\s*\\{([^}]*)\\}");
	/**
	 * A command may not contain a double quote, escaped or not.
	 */
	private static final Pattern EXEC = Pattern.compile("lepton\\.exec\\(\"([^\"]*)\"\\)");

	public final File folder;
	public final ContentServer server;
	public ActivityController<Lepton> activity;
	public Thread contentThread;                          // the service's download thread
	public final List<String> pagesLoaded = new ArrayList<String>();
	private LeptonWebView page;
	private String pageUrl;
	private int pageStep;                                 // 0 started, 1 finished, 2 onload run

	public AppStarter(File folder, int port) throws Exception
	{
		this.folder = folder;
		server = new ContentServer(folder, port);
		server.start();
	}

	/**
	 * Lepton started from its launcher as after a first run: the sample product is on the device
	 * and the page's `load` command has loaded its model.
	 */
	public static ActivityController<Lepton> startWithSample() throws Exception
	{
		// setup() creates, starts, resumes and shows the activity in one call.
		ActivityController<Lepton> app = Robolectric.buildActivity(Lepton.class).setup();
		Path content = SAMPLE.toPath();
		try (Stream<Path> files = Files.walk(content)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// Each path is relativized and resolved again, so stubs/content is mirrored into
				// APP_DIR.
				Path to = new File(ContentManagerQS.APP_DIR).toPath().resolve(content.relativize(f).toString());
				if (Files.isDirectory(f)) Files.createDirectories(to);
				else Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		send("load product");
		// This waits at most 20 frames, stopping once the model is loaded and no script runs.
		for (int j = 0; j < 20 && (Lepton.MODEL == null || LeptonRenderer.MODEL_LOADING || LeptonScript.isRunning()); j++)
			frame();
		return app;
	}

	/** Unloads the model of startWithSample: a later start in the same sandbox would reload it. */
	public static void unloadSample() throws Exception
	{
		if (Lepton.renderer == null)
			return;
		LeptonRenderer.unload3DModel();
		frame();
		// Cleared after the unloading frame, so a later load of the same model is not skipped.
		LeptonRenderer.MODEL_LOADED = null;
	}

	/** A command as the page sends it through UI's JSInterface. */
	public static void send(String command)
	{
		new UI.JSInterface(Lepton.activity).exec(command, false);
	}

	/** One frame: in VR a stereo frame of the GvrView, else one of the app's renderer; then the main looper's turn. */
	public static void frame()
	{
		// In VR, frames are drawn through the GvrView, not the app's renderer.
		if (VR.ACTIVE && VR.thisVR != null) VR.thisVR.getGvrView().drawFrame();
		else Lepton.renderer.onDrawFrame(null);
		ShadowLooper.idleMainLooper();
	}

	/** The launcher's intent: leptonqa://127.0.0.1:PORT/path. */
	public Intent intent(String path)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("leptonqa://127.0.0.1:" + server.getPort() + path));
	}

	/** Creates, starts and resumes Lepton, then creates its GL surface and starts the service it asked for. */
	public AppStarter launch(String path)
	{
		Application app = RuntimeEnvironment.getApplication();
		// on Wi-Fi: Robolectric's default network is mobile data, where the app asks before downloading
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity = Robolectric.buildActivity(Lepton.class, intent(path)).create().start().resume().visible();
		if (Lepton.renderer != null) {
			Lepton.renderer.onSurfaceCreated(null, null);
			// The surface takes the canvas size, so framebuffer values match the activity's.
			Lepton.renderer.onSurfaceChanged(null, (int) Lepton.canvasWidth, (int) Lepton.canvasHeight);
		}
		// Robolectric only records the service start; here the service is built and started with
		// startId 1.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null)
			Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
		return this;
	}

	/** Launches and waits for the content. */
	public AppStarter start() throws Exception
	{
		launch("");
		waitForContent();
		return this;
	}

	/** Runs until the service's download thread has ended and the offline page it left has run its onload. */
	public void waitForContent() throws Exception
	{
		// Content is ready only when the download thread has ended and a file: page has run its
		// onload.
		if (!runUntil(() -> contentThread != null && !contentThread.isAlive() && pageStep == 2 && pageUrl.startsWith("file:"), 60000))
			throw new IllegalStateException("content not ready: " + ContentManagerQS.requiredLoaded + "/" + ContentManagerQS.requiredCount + " files, page " + pageUrl);
		frames(3);
	}

	/** The dialog showing, if any. */
	public static AlertDialog dialog()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed; only one still showing counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Turns the main looper, answers the dialogs, loads pages and draws frames until done or timeout. */
	public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			step();
			if (done.getAsBoolean())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	public void frames(int n) throws Exception
	{
		for (int j = 0; j < n; j++) {
			step();
			Thread.sleep(10);
		}
	}

	/** A page command, as the page sends it through jsinterface. */
	public void exec(String command)
	{
		((UI.JSInterface) shadowOf(page).getJavascriptInterface("jsinterface")).exec(command);
	}

	private void step() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		if (ContentManagerQS.thisContentManagerThread != null)
			contentThread = ContentManagerQS.thisContentManagerThread;
		AlertDialog dialog = dialog();
		// Only "Ready" is confirmed; other dialogs stay up for the tests to read.
		if (dialog != null && "Ready".equals(shadowOf(dialog).getTitle()))
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		loadPage();
		if (Lepton.renderer != null)
			Lepton.renderer.onDrawFrame(null);
	}

	/** The web engine: a new URL in the web view is started, then finished, then its onload runs, a frame apart. */
	private void loadPage() throws Exception
	{
		LeptonWebView view = (LeptonWebView) UI.webView;
		String url = view == null ? null : view.getUrl();
		if (url == null)
			return;
		WebViewClient client = shadowOf(view).getWebViewClient();
		// A new view or URL restarts the sequence at step 0.
		if (view != page || !url.equals(pageUrl)) {
			page = view;
			pageUrl = url;
			pageStep = 0;
			client.onPageStarted(view, url, null);
		} else if (pageStep == 0) {
			client.onPageFinished(view, url);
			pageStep = 1;
		} else if (pageStep == 1) {
			pageStep = 2;
			pagesLoaded.add(url);
			// The page is read from its URL and its start() commands are sent in order.
			Matcher onload = ONLOAD.matcher(read(url));
			if (onload.find()) {
				Matcher command = EXEC.matcher(onload.group(1));
				while (command.find())
					exec(command.group(1));
			}
		}
	}

	private static String read(String url) throws Exception
	{
		InputStream in = new URL(url).openStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}

	public String pageUrl()
	{
		return pageUrl;
	}

	/** What came up, as the start prints it. */
	public String summary()
	{
		StringBuilder s = new StringBuilder();
		s.append("Lepton ").append(Version.VERSION).append(" started from ").append(intent("").getData()).append('\n');
		s.append("Content server stand-in: http://127.0.0.1:").append(server.getPort()).append(" serving ").append(folder).append('\n');
		ContentManagerQS cm = ContentManagerQS.thisContentManager;
		s.append("Files downloaded: ").append(ContentManagerQS.requiredLoaded).append('/').append(ContentManagerQS.requiredCount)
				.append(", ").append(ContentManagerQS.requiredCountBytes).append(" bytes, into ").append(ContentManagerQS.APP_DIR).append('\n');
		if (cm != null && cm.manifestHashtable != null) {
			// The TreeMap sorts files by name for a stable listing.
			for (ContentManagerFile f : new TreeMap<String, ContentManagerFile>(cm.manifestHashtable).values())
				s.append("  ").append(f.filename).append(' ').append(f.fileLengthFromManifest).append(" bytes").append(f.loaded ? "" : " (not loaded)").append('\n');
		}
		s.append("Pages loaded: ").append(pagesLoaded).append('\n');
		s.append("Page URL: ").append(UI.webView == null ? null : UI.webView.getUrl()).append('\n');
		LeptonModel model = Lepton.MODEL;
		if (model == null) {
			s.append("Model: none\n");
		} else {
			s.append("Model loaded: ").append(LeptonRenderer.MODEL_LOADED).append(" \"").append(model.title).append("\"\n");
			s.append("Objects: ").append(model.objects.size()).append(' ').append(model.objects.keySet()).append('\n');
			s.append("Triangles drawn: ").append(Lepton.TRI_COUNT).append(" opaque, ").append(Lepton.ALPHA_SORT_COUNT)
					.append(" translucent (alpha sorted), ").append(LeptonObject.sceneTriangleCount()).append(" in the scene\n");
		}
		s.append("Hotspots: ").append(Lepton.hotspots.size());
		for (LeptonHotspot h : Lepton.hotspots)
			s.append(h == Lepton.hotspots.get(0) ? ": " : ", ").append(h.hotspotID).append(" on ").append(h.objectID).append(h.object == null ? " (no such object)" : "");
		return s.append('\n').toString();
	}

	/** Stops the service's threads and the server and resets the statics the next start depends on. */
	public void stop() throws Exception
	{
		try {
			// This is set before unloading, so the download threads see it.
			ContentManagerQS.STOP_THREADS = true;
			LeptonRenderer.unload3DModel();           // also ends a load the downloads wait for
			if (contentThread != null) {
				// a thread waiting in TerminalError ends with the process on a device
				contentThread.interrupt();
				// The download thread gets at most 30 s to end.
				long end = System.currentTimeMillis() + 30000;
				while (contentThread.isAlive() && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(10);
				}
				if (contentThread.isAlive())
					throw new IllegalStateException("download thread not stopped");
			}
			ContentManagerQS.stopThreads();
			if (Lepton.renderer != null)
				Lepton.renderer.onDrawFrame(null);
			if (activity != null)
				activity.pause().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop();
			Lepton.activity = null;
			Lepton.context = null;
			Lepton.ui = null;
			Lepton.renderer = null;
			Lepton.views = null;
			Lepton.MODEL = null;
			Lepton.SCENE = null;
			Lepton.hotspots.clear();
			Lepton.INSTART_MODE = false;
			Lepton.RECREATE_WEBVIEW = true;
			Lepton.ACTUAL_MD5 = true;
			Lepton.SUPPORTED_COMPRESSION_DETERMINED = false;
			UI.webView = null;
			UI.postponedCommands.clear();
			UI.DOCUMENT_BASE_URI = null;
			ContentManagerQS.thisContentManager = null;
			ContentManagerQS.BASE_URL = null;
			ContentManagerQS.BASE_CLOUD_URL = null;
			ContentManagerQS.MANIFEST = ContentManagerQS.MANIFEST_PRIMARY;
			ContentManagerQS.viewerCache = null;
			TerminalError.TERMINAL_ERROR = false;
			LeptonRenderer.MODEL_TO_LOAD = null;
			LeptonRenderer.MODEL_TO_UNLOAD = false;
			LeptonRenderer.MODEL_LOADING = false;
			LeptonRenderer.MODEL_LOADED = null;
			LeptonHotspot.hotspotCount = 0;
		}
	}
}
