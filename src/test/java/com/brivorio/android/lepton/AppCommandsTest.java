/*
 * Robolectric tests of page commands sent to the running app, each checked through the scripts the
 * app logs to PageLog, through statics or through the dialog shown. Most tests start the app with
 * the sample product through AppStarter.startWithSample. The failed-download test instead launches
 * the app in full against a content server that serves a corrupted copy, and keeps that launch in
 * app. reset stops or unloads whichever start was used and puts back the statics the commands
 * change.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's app commands and the back key, on the sample product; the dialog of a failed download. */
@RunWith(RobolectricTestRunner.class)
public class AppCommandsTest
{
	/**
	 * Holds the copied sample of the download test; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Set only by failedDownloadDialogSendsTheErrorsByMail; reset uses it to tell a full launch,
	 * which must be stopped, from a sample start, which only needs its model unloaded.
	 */
	private AppStarter app;

	@After
	public void reset() throws Exception
	{
		if (app != null)
			app.stop();
		else
			AppStarter.unloadSample();
		// These statics outlive a test: toolbar height, back handling and page properties go back
		// to their defaults.
		LeptonRenderer.TOOLBAR_HEIGHT = 0;
		Lepton.handleBackButtonInUI = false;
		UI.GLOBAL_PROPERTIES.clear();
		UI.getDefaultProperties(null);
	}

	private static void run(String command)
	{
		AppStarter.send(command);
		// The frame after the command lets the work it leaves for the renderer or the main looper
		// run before the checks.
		AppStarter.frame();
	}

	@Test
	public void appCommands() throws Exception
	{
		AppStarter.startWithSample();
		Lepton.hasBeenStartedByCustomURL = false;
		// Cleared so the checks below see only the scripts these commands log.
		PageLog.scripts.clear();

		run("requestSize");
		int w = LeptonRenderer.framebufferWidth, h = LeptonRenderer.framebufferHeight;
		// Size in scaled pixels, rounded by adding 0.5 before truncation: 1080 pixels at density 3
		// gives 360.
		assertTrue(PageLog.scripts.contains("lepton.setSize(" + (int) (w / Lepton.scaledDensity + 0.5f) + ","
				+ (int) (h / Lepton.scaledDensity + 0.5f) + "," + Lepton.SCREEN_DIAGONAL + ",'" + Build.MODEL + "')"));
		assertTrue(PageLog.scripts.contains("lepton.fireEvent(\"sizeChanged\");"));

		run("settoolbarheight 100");                      // the 3D view keeps clear of the page's toolbar
		// In a perspective matrix element 5 over element 0 is the aspect ratio, so with 100 pixels
		// taken off the height a 1080 by 1920 view gives 1080/1820.
		assertEquals((float) w / (h - 100), Lepton.PROJECTION_MATRIX[5] / Lepton.PROJECTION_MATRIX[0], 1e-5f);

		run("setproperties {\"consistent-z\":\"true\"}");
		run("setproperty handle-touch-on-animation true");
		assertTrue(TouchController.HANDLE_TOUCH_ON_ANIMATION);
		run("setOrientation body 30 10 5");
		LeptonObject body = Lepton.MODEL.objects.get("body");
		assertEquals(-30, body.theta, 0);                 // consistent-z turns theta round
		assertEquals(10, body.phi, 0);
		assertEquals(5, body.psi, 0);

		run("send");
		assertTrue(PageLog.scripts.contains("var msg = 'echo '+performance.now(); lepton.exec(msg)"));
		run("echo 1523.25");                              // the page's answer, logged
		run("time");
		run("trace");
		run("trace");                                     // the second ends the trace
		// The two trace commands start and end a trace that leaves an hprof file in the app
		// folder.
		assertTrue(new File(ContentManagerQS.APP_DIR, "hprof").exists());

		run("setsystemback true");
		// With system back on, the back key goes to the page as an event and the activity stays;
		// with it off, the back key finishes the activity.
		Lepton.activity.onBackPressed();
		assertTrue(PageLog.scripts.contains("lepton.fireEvent(\"systemBack()\");"));
		assertFalse(Lepton.activity.isFinishing());
		run("setsystemback false");
		Lepton.activity.onBackPressed();
		assertTrue(Lepton.activity.isFinishing());
		// No command in this run may have reported an error; the whole log is the failure message.
		assertFalse(PageLog.scripts.toString(), PageLog.scripts.toString().contains("console.error"));
	}

	@Test
	public void toolbarHeightNotANumberIsReported() throws Exception
	{
		AppStarter.startWithSample();
		run("settoolbarheight 80");
		PageLog.scripts.clear();
		// 80px is not a number: the error is logged and the earlier height of 80 stays.
		run("settoolbarheight 80px");
		assertTrue(PageLog.scripts.contains("console.error('Exception in settoolbarheight')"));
		assertEquals(80, LeptonRenderer.TOOLBAR_HEIGHT);
	}

	@Test
	public void modelThatFailsToLoadIsNamedInItsDialog() throws Exception
	{
		AppStarter.startWithSample();
		run("load nosuchmodel");
		assertEquals("Error on loading 3D model nosuchmodel", shadowOf(AppStarter.dialog()).getMessage());
	}

	@Test
	public void failedDownloadDialogSendsTheErrorsByMail() throws Exception
	{
		File content = StorageCommandsTest.copyOfSample(temp);
		// Three bytes whose md5 differs from the manifest's entry make the download of body.jpg
		// fail.
		Files.write(new File(content, "product/body.jpg").toPath(), new byte[] { 1, 2, 3 });   // unlike its manifest md5
		app = new AppStarter(content, 0).launch("");
		AppStarter.send("load nosuchmodel");               // its warning is up when the download ends
		// Waits up to 60 s for the error dialog.
		assertTrue(app.runUntil(() -> AppStarter.dialog() != null && "Error".equals(shadowOf(AppStarter.dialog()).getTitle()), 60000));
		AppStarter.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Get Help
		// Runs the work the button click posts, so the mail intent has been started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(Lepton.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(ContentManagerQS.ERROR_MAIL_TEXT, mail.getStringExtra(Intent.EXTRA_TEXT));
		// The mail text names the failed file by its URL under the content base URL.
		assertTrue(ContentManagerQS.ERROR_MAIL_TEXT.contains("File Name: " + ContentManagerQS.BASE_URL + "/product/body.jpg\n"));
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
	}
}
