/*
 * Shows the app's modal dialogs from any thread: a terminal error that ends the app, a
 * non-terminal warning, a download progress dialog, and one- or two-button prompts. Each show
 * method stores its text in static fields, then posts the dialog build to the UI thread through
 * Lepton.activity.runOnUiThread. The calling thread may then poll a shared value until the user
 * answers or ContentManagerQS.STOP_THREADS becomes true. The uppercase flags record which dialogs
 * should be up, so rebuild() can recreate them from the stored text. When VR is enabled and the
 * activity was started from VR, most dialogs are only logged.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

public class TerminalError
{
	private static String TAG = "Lepton";
	/**
	 * Once true, show and show2 do nothing, showDialogAndWait returns false and showWarningAndWait
	 * returns at once; the Exit button and rebuild() clear it.
	 */
	public static boolean TERMINAL_ERROR = false;
	/**
	 * Second value from Lepton.getTimeSeconds() at the last posted progress update, so
	 * showProgress posts at most once per distinct second.
	 */
	private static long lastProgressTime = 0;
	/**
	 * Value of ContentManagerQS.requiredLoadedBytes at the previous progress update; reset to 0
	 * when the progress dialog is created.
	 */
	private static long lastProgressBytesLoaded = 0;
	private static AlertDialog alert;
	private static AlertDialog warningDialog;
	private static AlertDialog progressDialog;
	private static AlertDialog choiceDialog;
	private static String errorMessage;
	private static String titleMessage;
	/**
	 * Thread that last called show(); the Exit button interrupts it to cut its current sleep
	 * short.
	 */
	private static Thread thisThread;
	private static boolean PROGRESS_DIALOG = false;
	private static boolean CHOICE_DIALOG = false;
	private static boolean WARNING_DIALOG = false;
	private static String warningTitle;
	private static String warningMessage;
	/**
	 * Text and button labels of the last showDialogAndWait call, kept so rebuild() can recreate
	 * that dialog.
	 */
	private static String title;
	private static String message;
	private static String button0;
	private static String button1;

	public static void show(String error)
	{
		show(error, true);
	}
	/**
	 * Dismisses without clearing references or flags, so a later rebuild() still recreates every
	 * dialog whose flag is set.
	 */
	public static void dismissAll()
	{
		if (alert != null) {
			alert.dismiss();
		}
		if (choiceDialog != null) {
			choiceDialog.dismiss();
		}
		if (warningDialog != null) {
			warningDialog.dismiss();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public static void dismissWarning(){
		if (warningDialog != null) {
			warningDialog.dismiss();
		}
	}

	public static void show(String error, boolean wait){
		show(error,"Error",wait);
	}
	public static void show(String error, String title, boolean wait)
	{
		if (!TERMINAL_ERROR)
		{
			// Nothing is marked terminal here, so a later call outside VR can still show an error.
			if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR) {
				Log.e(TAG, "***** Intercepted dialog Title:" + title +" Message:"+message);
			}
			else {
				// Set before the dialog is posted, so further calls return early.
				TERMINAL_ERROR = true;
				// The progress flag is cleared too, so rebuild() will not bring the progress
				// dialog back behind the error.
				if (PROGRESS_DIALOG && progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					PROGRESS_DIALOG = false;
				}
				errorMessage = error;
				titleMessage = title;

				Log.e(TAG, "***** TerminalError.show() " + error);
				thisThread = Thread.currentThread();
				Lepton.activity.runOnUiThread(new Runnable() {
					public void run() {
						Log.e(TAG, "***** TerminalError.run()****");
						AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
						builder.setTitle(titleMessage).setMessage(errorMessage)
								.setCancelable(false)

								.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Stopping the content threads also ends the wait loop
										// below; then the activity is terminated and the process
										// exits with status 1.
										dismiss();
										TERMINAL_ERROR = false;
										thisThread.interrupt();
										ContentManagerQS.STOP_THREADS = true;
										ContentManagerQS.thisContentManager.stopSelf();
										Lepton.activity.terminate();
										System.exit(1);
									}
								});
						alert = builder.create();
						alert.show();
					}
				});
				// With wait false the method returns right after posting, as rebuild() needs; with
				// wait true the caller sleeps in 100 ms steps until STOP_THREADS is set.
				while (wait && ContentManagerQS.STOP_THREADS == false) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					;
					// Blocks the calling thread until threads are stopped.
				}

			}
		}
	}

	/**
	 * Unlike dismissAll, clears the progress, choice and warning references only when their flags
	 * are set; the alert reference is kept.
	 */
	public static void dismiss()
	{
		if (alert != null)
		{
			Log.e("TER", "***** TerminalError.dismissed ****");
			alert.dismiss();
		}
		if (PROGRESS_DIALOG && progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (CHOICE_DIALOG && choiceDialog != null) {
			choiceDialog.dismiss();
			choiceDialog = null;
		}
		if (WARNING_DIALOG && warningDialog != null) {
			warningDialog.dismiss();
			warningDialog = null;
		}
	}

	public static void rebuild()
	{
		// The flag is cleared first because show() ignores calls while it is true; the stored
		// title is not passed, so the rebuilt dialog is titled "Error".
		if (TERMINAL_ERROR)
		{
			Log.e("TER", "***** TerminalError.rebuild ****");
			TERMINAL_ERROR = false;
			show(errorMessage, false);
		}
		if (PROGRESS_DIALOG) {
			showProgressDialog();
		}
		if (CHOICE_DIALOG) {
			// wait is false so rebuild() never blocks; BUTTON_PRESSED is reset, so an original
			// caller still polling keeps waiting for an answer from the new dialog.
			showDialogAndWait(title, message, button0, button1,false);
		}
		if (WARNING_DIALOG) {
			showNonTerminal(warningTitle,warningMessage);
		}


	}

	/**
	 * Does not block; WARNING_DIALOG becomes true only once the dialog is shown on the UI thread,
	 * and the OK button clears it.
	 */
	public static void showNonTerminal(String title, final String message){
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR) {
			Log.e(TAG, "***** Intercepted dialog Title:" + title +" Message:"+message);
		}
		else {

			warningMessage = message;
			warningTitle = title;

			Log.e("TER", "***** TerminalError.showNonTerminal()****");
			Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					// The previous warning is hidden before its reference is replaced.
					if (warningDialog != null && warningDialog.isShowing()) {
						warningDialog.hide();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
					builder.setTitle(warningTitle).setMessage(warningMessage)
							.setCancelable(false)

							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									WARNING_DIALOG = false;
									warningDialog.hide();
									warningDialog = null;
								}
							});
					warningDialog = builder.create();
					warningDialog.show();
					WARNING_DIALOG = true;
				}
			});
		}
	}
	/**
	 * Blocks the caller until STOP_THREADS is set, sleeping 1,000,000 ms (about 16.7 minutes)
	 * between checks unless interrupted. It does not record thisThread or a title, and rebuild()
	 * re-shows it through show().
	 */
	public static void show2(String error) {
		if (!TERMINAL_ERROR)
		{
			if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR) {
				Log.e(TAG, "***** Intercepted dialog Title:" + title +" Message:"+message);
			}
			else {

				TERMINAL_ERROR = true;
				errorMessage = error;
				Lepton.activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
						builder.setTitle("Error").setMessage(errorMessage)
								.setCancelable(false)

								.setNegativeButton("Try Again Later", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Ends the content threads, which is what releases the
										// loop below, and terminates the activity without calling
										// System.exit.
										ContentManagerQS.STOP_THREADS = true;
										ContentManagerQS.thisContentManager.stopSelf();
										Lepton.activity.terminate();
									}
								})
								.setPositiveButton("Get Help", new DialogInterface.OnClickListener() {
									// Opens a mail composer holding
									// ContentManagerQS.ERROR_MAIL_TEXT; the error dialog stays up.
									public void onClick(DialogInterface dialog, int id) {
										String[] to =
												{"support@vendor.example"};
										Intent email = new Intent(Intent.ACTION_SEND);
										email.putExtra(Intent.EXTRA_EMAIL, to);
										email.putExtra(Intent.EXTRA_TEXT, ContentManagerQS.ERROR_MAIL_TEXT);
										email.putExtra(Intent.EXTRA_SUBJECT, "Please Fix ASAP");
										email.setType("message/rfc822");
										Lepton.activity.startActivity(email);

									}
								});

						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				while (ContentManagerQS.STOP_THREADS == false) {
					try {
						Thread.sleep(1000000);
					} catch (InterruptedException e) {
					}
					;
					// Blocks the calling thread until threads are stopped.
				}
			}
		}
	}

	/**
	 * Does nothing if a progress dialog is already showing; PROGRESS_DIALOG is set only after the
	 * dialog is shown on the UI thread.
	 */
	public static void showProgressDialog() {
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR) return;
		if (progressDialog == null || !progressDialog.isShowing()) {

			Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
					builder.setTitle("").setMessage(ContentManagerQS.DOWNLOAD_MESSAGE)
							.setCancelable(false);
					progressDialog = builder.create();
					progressDialog.show();
					PROGRESS_DIALOG = true;

					lastProgressBytesLoaded = 0;
				}
			});
		}
	}

	/**
	 * progressDialog is checked again on the UI thread because it may be cleared before the posted
	 * task runs.
	 */
	public static void hideProgressDialog() {
		if (progressDialog != null) {
			Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						PROGRESS_DIALOG = false;
					}
				}
			});
		}
	}

	/**
	 * synchronized guards lastProgressTime, so two threads in the same second post one update
	 * between them.
	 */
	public static synchronized void showProgress() {
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR) return;
		long t = Lepton.getTimeSeconds();
		if (t != lastProgressTime) {
			lastProgressTime = t;
			Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						// Bytes loaded since the last update, posted about a second earlier, in
						// megabits: 655,360 bytes is 0.625 MiB, times 8 gives 5.0.
						float Mbps = ((float) (ContentManagerQS.requiredLoadedBytes - lastProgressBytesLoaded) / 1024.0f / 1024.0f * 8.0f);
						// Rounds to one decimal place: 5.26 becomes (int)(52.6 + 0.5) = 53, then
						// 5.3.
						Mbps = ((int) (Mbps * 10.0f + 0.5f)) / 10.0f;
						progressDialog.setMessage(ContentManagerQS.DOWNLOAD_MESSAGE + ": " + ContentManagerQS.getTotalPercent() + "% up to date.");
						progressDialog.show();
						lastProgressBytesLoaded = ContentManagerQS.requiredLoadedBytes;
					}
				}
			});
		}
	}

	public static boolean showDialogAndWait(final String title, final String message, final String button0, final String button1){
		return showDialogAndWait(title,message,button0,button1,true);
	}
	public static boolean showDialogAndWait(final String title, final String message, final String button0,
											final String button1, boolean wait) {
		return showDialogAndWait(title,message,button0,button1,wait,true);
	}

	/**
	 * Returns true only when button1 (positive) is pressed, or when the dialog is intercepted in
	 * VR; returns false while a terminal error is up. rebuild decides whether rebuild() will
	 * recreate this dialog.
	 */
	public static boolean showDialogAndWait(final String title, final String message, final String button0,
								final String button1, boolean wait, final boolean rebuild) {
		boolean retval = true;

		if (TERMINAL_ERROR) {
			retval = false;
		}
		else if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR) {
			Log.e(TAG,"***** Intercepted showDialogAndWait Title:"+title+" Message:"+message);
		}
		else{
			Log.d(TAG, "showDialogAndWait " + message);
			// Integer.MIN_VALUE means no answer yet; the click handlers store the DialogInterface
			// button constant they receive.
			ContentManagerQS.BUTTON_PRESSED = Integer.MIN_VALUE;
			CHOICE_DIALOG = rebuild;
			TerminalError.title=title;
			TerminalError.message=message;
			TerminalError.button0 = button0;
			TerminalError.button1 = button1;

			Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
					builder.setTitle(title).setMessage(message)
							.setNegativeButton(button0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ContentManagerQS.BUTTON_PRESSED = which;
									CHOICE_DIALOG = false;
									choiceDialog.dismiss();
									choiceDialog = null;
								}
							})
							.setPositiveButton(button1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ContentManagerQS.BUTTON_PRESSED = which;
									CHOICE_DIALOG = false;
									choiceDialog.dismiss();
									choiceDialog = null;
								}
							})
							.setCancelable(false);
					// A choice dialog still showing, for example from an earlier call, is
					// dismissed before its reference is replaced.
					if (choiceDialog != null && choiceDialog.isShowing()) {
						choiceDialog.dismiss();
					}
					choiceDialog = builder.create();
					choiceDialog.show();
					Log.w(TAG, "choiceDialog shown");

				}

			});
			// With wait false the result is read straight after the reset, so it is false unless a
			// button has already been pressed.
			if (wait) {
				// Polls every 50 ms, so this must not run on the UI thread, which has to build the
				// dialog and handle the click.
				while (ContentManagerQS.BUTTON_PRESSED == Integer.MIN_VALUE) {
					ContentManagerQS.waitms(50);
				}
			}
			if (ContentManagerQS.BUTTON_PRESSED != DialogInterface.BUTTON_POSITIVE)
				retval = false;
		}
		return retval;
	}




	/**
	 * Blocks the caller until the single button is pressed, polling every 100 ms. It must not be
	 * called on the UI thread. It does not set WARNING_DIALOG, but it sets CHOICE_DIALOG until the
	 * button is pressed, so rebuild() meanwhile would recreate a choice dialog from the last stored
	 * choice fields instead of this warning.
	 */
	public static void showWarningAndWait(final String title, final String message, final String button0) {
		if (TERMINAL_ERROR) {
			return;
		}
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM == VR_Activity.StartedFrom.VR) {
			Log.e(TAG,"Intercepted showWarningAndWait Title:"+title+" Message:"+message);
			return;
		}

		// Lets rebuild() know a prompt is pending while the caller waits.
		CHOICE_DIALOG = true;

		ContentManagerQS.BUTTON_PRESSED = Integer.MIN_VALUE;
		Lepton.activity.runOnUiThread(new Runnable() {

			public void run() {
				// A dialog is hidden on the UI thread only: this method runs on a worker thread
				if (warningDialog != null && warningDialog.isShowing()) {
					warningDialog.hide();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle(title)
						.setCancelable(false)
						.setMessage(message)
						.setPositiveButton(button0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Any value other than Integer.MIN_VALUE ends the caller's wait
								// loop.
								ContentManagerQS.BUTTON_PRESSED = 1;
								CHOICE_DIALOG = false;
								warningDialog.hide();
								warningDialog = null;
							}
						});


				warningDialog = builder.create();
				warningDialog.show();
			}
		});
		while (ContentManagerQS.BUTTON_PRESSED == Integer.MIN_VALUE) {
			ContentManagerQS.waitms(100);
		}

	}

}
