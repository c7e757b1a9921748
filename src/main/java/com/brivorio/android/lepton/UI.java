/*
 * Bridges a JavaScript UI running in a WebView and the native 3D renderer, in both directions.
 * Page script calls JSInterface.exec with space-separated text commands. exec either queues them
 * in postponedCommands, which execPostponed drains up to 64 per call, or dispatches them at once
 * by their first word to the renderer, script, audio, AR and VR classes. Native code answers
 * through execute, fireEvent and related helpers, which post JavaScript to the UI thread or, in
 * SINGLE_INTERACTION mode, buffer it in uiCommands until getCommands hands it over in one call
 * that also collects the page's queued commands. Link clicks are routed here too: known document
 * types are copied to a temp file for an external viewer, other URLs may open in another app, and
 * a temporary browser view can stand in until a URL matches a pattern.
 */
package com.brivorio.android.lepton;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UI
{
	private static final String TAG = "Lepton";
	private Context context;
	
	/**
	 * Shared page view, created only by the first UI constructor and replaced by recreateWebView;
	 * Command.run and load always work through whichever instance is current.
	 */
	public static LeptonWebViewInt webView;
	public static LeptonWebView temporaryView;

	/**
	 * When set, setSize injects replacementExec so that page commands travel over a WebSocket
	 * instead of the JavaScript interface.
	 */
	static private boolean USE_WEBSOCKET = false;
	/**
	 * Selects the batched exchange: execute buffers JavaScript in uiCommands, and the page's own
	 * queued commands come back only when getCommands is called.
	 */
	public static boolean SINGLE_INTERACTION = false;
	private static boolean LOG_INTERACTIONS = false;

	/**
	 * JavaScript waiting for the next getCommands call in SINGLE_INTERACTION mode; each script is
	 * followed by ';' and the buffer is emptied after every hand-over.
	 */
	private static String uiCommands = "";

	public static boolean USE_SCALED_DENSITY = true;
	/**
	 * Copied from SINGLE_INTERACTION once at class initialisation, so later changes to
	 * SINGLE_INTERACTION do not reach it. When set, exec(String) treats text starting with a
	 * newline as a batch of commands.
	 */
	public static boolean COMMAND_QUEUE_ON_REQUEST = SINGLE_INTERACTION;
	/**
	 * When set, commands arriving from the page through exec(String) are queued for execPostponed
	 * instead of running on the calling thread.
	 */
	public static boolean USE_COMMAND_QUEUE = true;
	/**
	 * Enables the apiMap lookup that sends the names in apiMapList to a switch before the long
	 * if-else chain; the static block that fills apiMap also reads it.
	 */
	public static boolean USE_API_MAP = true;

	/**
	 * Most recently created instance; static code such as the temporaryBrowser, loadHTML and
	 * displayPDF commands and execPostponed's lock go through it.
	 */
	public static UI thisUI;
	/**
	 * Latest JSInterface, set by its constructor; execPostponed and Command.onReceiveValue
	 * dispatch through it.
	 */
	private static JSInterface thisJSInterface;

	/**
	 * Set together with AUTH_PORTAL by the liveAuth command and then persisted through
	 * ContentManagerQS.saveAuth.
	 */
	public static String AUTH_TOKEN;
	public static String AUTH_PORTAL;

	/**
	 * Scene variables recorded by setGlobalVar; emptied by clearGlobalVar.
	 */
	public static Hashtable<String, String> GLOBAL_VAR = new Hashtable<String, String>();

	/**
	 * Target resolved by load before its UI-thread runnable reads it.
	 */
	private static String urlToLoad;
	/**
	 * Size last sent to the page by setSize, in density-independent units when USE_SCALED_DENSITY
	 * is set.
	 */
	private static int closestW, closestH;
	/**
	 * Last state reported by setSceneStable, which fires events only when the state changes.
	 */
	public static boolean sceneStable = true;
	private static boolean globalVarsNotify;
	public static boolean loading = false;
	private static long getCommandsTime;
	/**
	 * Native time in microseconds written by the send command and printed by echo to time a round
	 * trip through the page.
	 */
	private static long sendEchoTime;
    /**
     * Counts documents opened by the one viewer package tested in startCollateralViewer; the
     * second such opening shows a warning.
     */
    private static int polarisViewerUseCount = 0;

	// Adjust touch coordinates after using scaledDensity
	public static float scaleX = 1, scaleY = 1;

	public static String STYLE_SHEET = null;

	private static Vector<Integer> availableResolutions = null;

	/**
	 * Key/value properties from the setproperties and setproperty commands; the get*Prop helpers
	 * read them and fall back to a default when a key is absent.
	 */
	public static Hashtable<String ,String> GLOBAL_PROPERTIES = new Hashtable <String ,String >();

	/**
	 * Page storage text saved by the saveLocal command and written to LOCAL_STORAGE_FILE.
	 */
	public static String WINDOW_LOCAL_STORAGE = null;
	public static String DOCUMENT_BASE_URI = null;
	/**
	 * Set only after saveLocal has written the file; load clears it and waits for it when the page
	 * changes domain.
	 */
	private static boolean LOCAL_STORAGE_SAVED = false;
	/**
	 * Set by load when the page moves between a file: URL and a web URL, so that local storage has
	 * to be carried across.
	 */
	public static boolean RESTORE_LOCAL_STORAGE = false;

	/**
	 * Set by the trackVRCamera command from 'off', 'on' or 'once', compared case-insensitively.
	 */
	public static Tracking_VR_Camera TRACK_VR_CAMERA = Tracking_VR_Camera.OFF;

	/**
	 * Object exposed to page JavaScript; its annotated exec is the entry point for every text
	 * command the page sends.
	 */
	public static class JSInterface
	{
		private Context context;
		/**
		 * Guards the one-time lepton.QA assignment, so it is pushed to the page only on the first
		 * command this instance handles.
		 */
		private boolean leptonQAFlagSet = false;

		public JSInterface (Context c)
		{
			context = c;
			// Registering here lets static code such as execPostponed reach the newest interface.
			thisJSInterface = this;
		}

		/**
		 * Called by page JavaScript through the WebView bridge, on a thread other than the UI
		 * thread. In batched mode a text that starts with a newline carries several commands: a
		 * newline, 'touchstart 1 2', a newline, 'touchmove 3 4' splits into an empty first element
		 * and two commands, and both run at once with postpone false. Any other text goes through
		 * exec(command, true) and is queued when USE_COMMAND_QUEUE is set.
		 */
		@JavascriptInterface
		public void exec (String command)
		{
			if (Lepton.TEST_CASE == 8) Lepton.views.removeView(UI.webView.getWebView());

			// Turnaround is measured from getCommandsTime, and both lines log only when single
			// interaction and interaction logging are both on.
			if ( UI.SINGLE_INTERACTION && UI.LOG_INTERACTIONS ) Log.w(TAG,"Turnaround time ="+(Lepton.getTimeMicros()-UI.getCommandsTime));
			if ( UI.SINGLE_INTERACTION && UI.LOG_INTERACTIONS ) Log.w(TAG, "UI.exec:\n"+command);
			if ( UI.COMMAND_QUEUE_ON_REQUEST && command.startsWith("\n") )
			{
				String[] commands = command.split("\n");
				// String.split drops trailing empty strings, so a final newline adds no empty
				// command.
				for ( int jj=1; jj<commands.length; jj++ )    // 0 is empty
				{
					exec(commands[jj], false);
				}
			}
			else
			{
				exec(command, true);
			}
		}
		
		/**
		 * Runs or queues one command, and does nothing unless Lepton.PRODUCTION is set or
		 * WEBGL_URL is null. The first word selects the action and the rest are its arguments.
		 * Missing words throw ArrayIndexOutOfBoundsException, and any exception inside the
		 * dispatch is printed to the page console as 'Exception in' plus the command name.
		 * Dispatched commands run on the caller's thread: the bridge thread for batches, or
		 * whichever thread calls execPostponed.
		 */
		public void exec (String command, boolean postpone)
		{
			// Start time for the 'time' command, which logs how long dispatch took.
			long t0  = Lepton.getTimeMicros();
			if (Lepton.PRODUCTION || Lepton.WEBGL_URL==null)
			{
				if ( !leptonQAFlagSet )
				{
					boolean qa = false;
					// QA is reported true when the QA flag is set or the content base URL differs
					// from the cloud URL.
					if ( Lepton.isLeptonQA() || !ContentManagerQS.BASE_URL.equals(ContentManagerQS.BASE_CLOUD_URL) ) qa = true;
					UI.execute( "lepton.QA="+qa+";" );
					Log.e(TAG, "lepton.QA="+qa+";");
					leptonQAFlagSet = true;
				}

				// Queued commands come back later through execPostponed with postpone false, which
				// takes the else branch.
				if ( USE_COMMAND_QUEUE && postpone ) synchronized (postponedCommands) { postponedCommands.add(command); }
				else
				{
					if (!Lepton.PRODUCTION) Log.d(TAG, "Command from UI: "+command + " postpone="+postpone);
					
					// Listed commands go back to the queue while the model loads, skipping exact
					// duplicates, and a later execPostponed retries them. Unlisted commands fall
					// through and run now.
					if ( LeptonRenderer.MODEL_LOADING )	// Some commands should not be executed before the content is loaded
					{
						String[] args = command.split(" "); 
						if ( potentiallyPostponedCommands.contains(args[0]) )
						{
							synchronized (postponedCommands) { if ( !postponedCommands.contains(command) ) postponedCommands.add(command); }
							return;
						}
					}
					
					String[] args = command.split(" "); 
					// An empty first word, as produced by a leading space, dispatches nothing.
					if ( !args[0].equals("") ) try
					{
						if ( USE_API_MAP )
						{
							// The index is the position in apiMapList, so the case numbers must
							// follow that array's order. The VR image commands mapped here run
							// without the VR_ENABLED test that the matching branches further down
							// apply.
							Integer index = apiMap.get(args[0]);
							if ( index != null )    // Commands missing from the map are handled below
							{
								switch ( index )
								{
									case 0:
										TouchController.touchMove(args);
										return;
									case 1:
										TouchController.touchStart(args);
										return;
									case 2:
										TouchController.touchEnd(args);
										return;
									case 3:
										LeptonVRImage.setVRImagePosition(args);
										return;
									case 4:
										LeptonVRImage.setVRImageOrientation(args);
										return;
									case 5:
										LeptonVRImage.setVRImageScale(args);
										return;
									case 6:
										LeptonVRImage.setVRImageAlpha(args);
										return;
									case 7:
										LeptonVRImage.setVRImageLayer(args);
										return;
									case 8:
										LeptonVRImage.setVRImageUV(args);
										return;
									// setVRImageSheet, playVRImageSheet and the digger commands
									// have no branch in the chain below, so they work only while
									// USE_API_MAP is set.
									case 9:
										LeptonVRImageSheet.setVRImageSheet(args);
										return;
									case 10:
										LeptonVRImageSheet.playVRImageSheet(args);
										return;
									case 11:
										Digger.createDigger(args[1],args[2],args[3],args[4]);
										return;
									case 12:
										Digger.setDigger(args[1],args[2]);
										return;
									case 13:
										Digger.pauseDigger(args[1],args[2]);
										return;
									case 14:
										Digger.resetDigger(args[1]);
										return;
								}
							}
						}
						
						// Fallback chain, reached when USE_API_MAP is off or the name is not in
						// apiMap; a name that matches no branch ends in the 'not implemented'
						// console error.
						if ( args[0].equals("touchmove") )
						{
							TouchController.touchMove(args);
						}
						else if ( args[0].equals("touchstart") )
						{
							TouchController.touchStart(args);
						}
						else if ( args[0].equals("touchend") )
						{
							TouchController.touchEnd(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImagePosition") )
						{
							LeptonVRImage.setVRImagePosition(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImageOrientation") )
						{
							LeptonVRImage.setVRImageOrientation(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImageScale") )
						{
							LeptonVRImage.setVRImageScale(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImageAlpha") )
						{
							LeptonVRImage.setVRImageAlpha(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImageLayer") )
						{
							LeptonVRImage.setVRImageLayer(args);
						}
						else if ( args[0].equals("setVRImageUV") )
						{
							LeptonVRImage.setVRImageUV(args);
						}

						else if ( args[0].equals("requestSize") )
						{
							// setSize calls into the page and runs on the UI thread.
							Lepton.activity.runOnUiThread(
									new Runnable() { public void run() { setSize(); } } );
						}
						else if ( args[0].equals("bgcolor") )
						{
							Log.w("Lepton", command);
							// Trailing commas are stripped from the three colour words, so
							// 'bgcolor 0.1, 0.2, 0.3' gives 0.1, 0.2 and 0.3. Fewer than three
							// words throws before the inner try and lands in the outer catch.
							for ( int j=1; j<=3; j++) if ( args[j].endsWith(",")) args[j] = args[j].substring(0,args[j].length()-1);
							try
							{
								if ( Lepton.renderer!=null ) Lepton.renderer.setBGColor(Float.parseFloat(args[1]),Float.parseFloat(args[2]),Float.parseFloat(args[3]));
							}
							catch(Exception e)
							{
								printError("Invalid parameter of lepton.bgcolor");
							}
						}
						else if ( args[0].equals("settoolbarheight") )
						{
							if ( Lepton.renderer!=null )
							{
								// Stored only when a renderer exists; non-numeric input reaches
								// the outer catch.
								LeptonRenderer.TOOLBAR_HEIGHT = Integer.parseInt(args[1]);
								Log.e(TAG, "TOOLBAR_HEIGHT="+LeptonRenderer.TOOLBAR_HEIGHT);
							}
						}
						else if ( args[0].equals("load") )
						{
							if ( Lepton.INSTART_MODE )
							{
								// In INSTART mode the stored base URI is cleared and the page is
								// asked to log its document.baseURI before the model loads.
								DOCUMENT_BASE_URI = null;
								UI.execute("console.log('document.baseURI='+document.baseURI)");
							}
							if ( Lepton.renderer!=null )
							{
								Log.w("Lepton", "***** Load 3D Model from UI: "+args[1]);
								LeptonRenderer.load3DModel(args[1]);
							}
						}
						else if ( args[0].equals("unload") )
						{
							if ( Lepton.renderer!=null )
							{
								if ( Lepton.ARMode() )
									Lepton.tango.deactivate(false,true);
								Log.w("Lepton", "***** Unload 3D Model from UI");
								LeptonRenderer.unload3DModel();
							}
						}
						else if ( args[0].equals("playScript") )
						{
							Log.d(TAG, command);
							
							boolean snap = false;
							boolean loop = false;
							// The optional third and fourth words turn on snap and loop only when
							// they read exactly 'true'.
							if ( args.length>2 ) snap = args[2].equals("true");
							if ( args.length>3 ) loop = args[3].equals("true");

							LeptonScript.playScript(args[1],snap,loop);
						}
						else if ( args[0].equals("reset") )
						{
							// reset replays the initial script with snap and loop off, and with VR
							// enabled also interrupts speech.
							LeptonScript.playScript(Lepton.INIT_SCRIPT_NAME,false,false);
							if ( Lepton.VR_ENABLED ) LeptonTTS.interrupt();
						}
						else if ( args[0].equals("bggrad") )
						{
							// Ten numeric gradient parameters follow the command name
							if ( Lepton.USE_GRADIENT )
							{
								// Index 0 stays unused so that a[j] lines up with args[j]. A bad
								// or missing value logs, stops parsing and leaves the remaining
								// entries at zero.
								float[] a = new float[11];
								for ( int j=1; j<11; j++ ) try { a[j] = Float.parseFloat(args[j]); } catch (Exception e) { Log.e(TAG, "bggrad invalid parameter"); break; }
								if ( Lepton.USE_GRADIENT ) Gradient.setGradientPars(a);
							}
						}
						else if ( args[0].equals("setSequenceP") )
						{
							LeptonSequence.setSequenceP(args[1], args[2]);
						}
						else if ( args[0].equals("setSequenceID") )
						{
							String wpID = "_";
							// The waypoint ID defaults to '_' when there is no third word.
							if ( args.length>2 ) wpID = args[2];
							LeptonSequence.setSequenceID(args[1], wpID);
						}
						else if ( args[0].equals("jumpToTime") )
						{
							LeptonScript.jumpToTime( args[1], args[2], args[3], args[4] );
						}
						else if ( args[0].equals("playInstantly") )
						{
							LeptonScript.playInstantly(args[1]);
						}
						else if ( args[0].equals("updateContent") )
						{
							if ( ContentManagerQS.thisContentManager.isUpdateAvailable() )
								ContentManagerQS.initiateUpdate();
						}
						
						else if ( args[0].equals("modes") )
						{
							TouchController.setModes(args);
						}
						else if ( args[0].equals("trackhotspot") )
						{
							if ( args.length>1 )
							{
								Log.e(TAG, "trackhotspot " + args[1]);
								LeptonHotspot.trackHotspot(args[1]);
							}
							else LeptonHotspot.trackHotspot(null);
						}
						else if ( args[0].equals("trackcamera") )
						{
							if ( args.length>1 ) LeptonView.trackCamera(args[1]);
						}
						else if ( args[0].equals("hotspot") )
						{
							int count = LeptonHotspot.hotspotCount;
							LeptonHotspot hotspot = new LeptonHotspot(args);
							if ( LeptonHotspot.hotspotCount > count ) Lepton.hotspots.add(hotspot);		// left out if its constructor failed
						}
						else if ( args[0].equals("mapcamerainput") )
						{
						}
						else if ( args[0].equals("playvideotexture") )
						{
							// The third word counts as true only when it reads 'true'; the fourth
							// argument is always false here.
							VideoTexture.playVideoTexture(args[1],args[2],args[3].equals("true"),false);
						}
						else if ( args[0].equals("reflection") )
						{
							LeptonRenderer.setReflectionFromUI( args[1], args[2], args[3] );
						}
						else if ( args[0].equals("alpha") )
						{
						}
						else if ( args[0].equals("showimagetexture") )
						{
							Log.d(TAG, command);
							LeptonMaterial.showImageTexture(args);
						}
						else if ( args[0].equals("setsystemback") )
						{
							// Only the exact text 'true' sets the flag; any other word clears it.
							Lepton.handleBackButtonInUI = args[1].equals("true");
						}
						else if ( args[0].equals("audiocreate") )
						{
							// ID, file URL
							AudioPlayers.audioCreate(args[1],args[2]);
						}
						else if ( args[0].equals("audioplay") )
						{
							boolean loop = false;
							if ( args.length>2 ) loop = args[2].equals("true");
							AudioPlayers.audioPlay(args[1],loop);
						}
						else if ( args[0].equals("audiopause") )
						{
							AudioPlayers.audioPause(args[1]);
						}
						else if ( args[0].equals("audioseek") )
						{
							AudioPlayers.audioSeek(args[1],Float.parseFloat(args[2]),args[3].equals("true"));
						}
						else if ( args[0].equals("audiovolume") )
						{
							AudioPlayers.audioVolume(args[1],Float.parseFloat(args[2]),Float.parseFloat(args[3]));
						}
						else if ( args[0].equals("audiodispose") )
						{
							AudioPlayers.audioDispose(args[1]);
						}
						else if ( args[0].equals("liveCheck") )
						{
							// Fire event indicating Lepton version
							Log.e(TAG, "******* liveCheck accepted by UI");
							// liveCheck answers with a version event even when no content manager
							// exists.
							if ( ContentManagerQS.thisContentManager!=null ) ContentManagerQS.thisContentManager.liveCheck();
							UI.fireEvent("version("+Version.VERSION+")");
						}
						else if ( args[0].equals("liveStop") )
						{
							Log.e(TAG, "******* liveStop called");
							if ( ContentManagerQS.thisContentManager!=null ) ContentManagerQS.thisContentManager.liveStop();
						}
						else if ( args[0].equals("livePriority") )
						{
							Log.e(TAG, "******* livePriority "+args[1]);
							if ( ContentManagerQS.thisContentManager!=null ) ContentManagerQS.thisContentManager.livePriority(args[1]);
						}
						else if ( args[0].equals("setPosition") )
						{
							try
							{
								String objID = args[1];
								float x = Float.parseFloat(args[2]);
								float y = Float.parseFloat(args[3]);
								float z = Float.parseFloat(args[4]);
								LeptonObject.setPosition(objID,x,y,z);
							}
							catch(Exception e)
							{
								Log.e(TAG, "Exception "+e);
								e.printStackTrace(System.err);
							}
						}
						else if ( args[0].equals("setOrientation") )
						{
							try
							{
								String objID = args[1];
								float theta = Float.parseFloat(args[2]);
								float phi = Float.parseFloat(args[3]);
								float psi = Float.parseFloat(args[4]);
								LeptonObject.setOrientation(objID,theta,phi,psi);
							}
							catch(Exception e)
							{
								Log.e(TAG, "Exception "+e);
								e.printStackTrace(System.err);
							}
						}
						else if ( args[0].equals("setAlpha") )
						{
							try
							{
								String objID = args[1];
								float a = Float.parseFloat(args[2]);
								Log.w(TAG,"***** setAlpha "+objID+" "+a);
								LeptonObject.setAlpha(objID,a);
							}
							catch(Exception e)
							{
								Log.e(TAG, "Exception "+e);
								e.printStackTrace(System.err);
							}
						}
						else if ( args[0].equals("copyObject") )
						{
							try
							{
								String objID = args[1];
								String newObjID = args[2];
								LeptonObject.copyObject(objID,newObjID);
							}
							catch(Exception e)
							{
								Log.e(TAG, "Exception "+e);
								e.printStackTrace(System.err);
							}
						}
						else if ( args[0].equals("boxObject") )
						{
							try
							{
								String objID = args[1];
								int w = Integer.parseInt(args[2]);
								int d = Integer.parseInt(args[3]);
								float r = Float.parseFloat(args[4]);
								float g = Float.parseFloat(args[5]);
								float b = Float.parseFloat(args[6]);
								float textR = Float.parseFloat(args[7]);
								float textG = Float.parseFloat(args[8]);
								float textB = Float.parseFloat(args[9]);
								String text = args[10];
								String font = args[11];
								int fontSize = Integer.parseInt(args[12]);
								LeptonObject.boxObject(objID,w,d,r,g,b,textR,textG,textB,text,font,fontSize);
							}
							catch(Exception e)
							{
								Log.e(TAG, "Exception "+e);
								e.printStackTrace(System.err);
							}
						}
						else if ( args[0].equals("boxObjectTex") )
						{
							Log.w(TAG,"Command: "+command);
							LeptonObject.boxObjectTex(args);
						}
						else if ( args[0].equals("setCamera") )
						{
							LeptonView.CAMERA.setCameraFromUI(args);
						}
						else if ( args[0].equals("pause") )
						{
							try
							{
								// The word 'undefined' maps to a fixed large pause value; other
								// text is parsed as a float, and parse errors are only logged.
								if ( args[1].equals("undefined") ) LeptonRenderer.pause(1E6f);
								else LeptonRenderer.pause(Float.parseFloat(args[1]));
							}
							catch(Exception e)
							{
								Log.e(TAG, "Exception "+e);
							}
						}
						else if ( args[0].equals("resume") ) LeptonRenderer.resume();
						
						else if ( args[0].equals("social") )
						{
							String service = args[1];
							String url = args[2];
							String text = args[3];
							social( service , url , text );
						}
						
						else if ( args[0].equals("setproperties") )
						{
							Log.w("Lepton", command);
							try
							{
								// Offset 14 skips 'setproperties' (13 characters) and the space
								// after it, leaving the JSON text. Each value is stored as a
								// string and overwrites an earlier value for the same key.
								String s = command.substring(14);
								JSONObject properties = new JSONObject(s);
								Iterator<?> keys = properties.keys();
								while( keys.hasNext() )
								    {
								        String key = (String)keys.next();
								        GLOBAL_PROPERTIES.put(key, properties.getString(key));
								    }
							}
							catch( Exception e )
							{
								Log.e(TAG, "JSON Exception: "+e);
								printError(e.toString());
							}
							// Defaults are re-read even when the JSON fails, with args[1] being
							// the first word of that JSON.
							getDefaultProperties(args);
						}
						else if ( args[0].equals("setproperty") )
						{
							Log.w("Lepton", command);
							// Only the second and third words are stored, so a value with spaces
							// is cut at the first space.
							GLOBAL_PROPERTIES.put(args[1], args[2]);
							getDefaultProperties(args);
						}
						
						else if ( Lepton.POST_PROC_SHADERS && (args[0].equals("applyShader") || args[0].equals("revertShader")) )
						{
							ShaderPostProc.addCommand(args);
						}
						else if ( Lepton.POST_PROC_SHADERS && args[0].equals("setUniform") )
						{
							String[] a = new String[2];
							a[0] = args[0];
							// Offset 11 skips 'setUniform ', so the whole remainder, spaces
							// included, reaches ShaderPostProc as one argument.
							a[1] = command.substring(11);
							ShaderPostProc.addCommand(a);
						}
						else if (args[0].equals("setBackground"))
						{
							Gradient.setBackground(args);
						}
						else if ( args[0].equals("liveDelete") )
						{
							if (Lepton.LEPTON_VIEWER)
                            {
                                TerminalError.showNonTerminal("Warning!", "Lepton Viewer doesn't support dynamic content");
                            }
                            else
                            {
                                LiveSegments.liveDelete(args[1]);
                            }
						}
						else if ( args[0].equals("liveRestore") )
						{
							if (Lepton.LEPTON_VIEWER)
                            {
                                TerminalError.showNonTerminal("Warning!", "Lepton Viewer doesn't support dynamic content");
                            }
                            else
                            {
                                LiveSegments.liveRestore(args[1]);
                            }
						}
						else if ( args[0].equals("liveAuth") )
						{
							// Token and portal are persisted right after being stored.
							AUTH_TOKEN = args[1];
							AUTH_PORTAL = args[2];
							Log.d(TAG, "***** AUTH_TOKEN="+AUTH_TOKEN+" AUTH_PORTAL="+AUTH_PORTAL);
							ContentManagerQS.saveAuth();
						}
						else if ( args[0].equals("setRangeTheta") )
						{
							float min = Float.parseFloat(args[1]);
							float max = Float.parseFloat(args[2]);
							LeptonView.setRangeTheta(min,max);
						}
						else if ( args[0].equals("setScaleTheta") )
						{
							LeptonView.setScaleTheta(Float.parseFloat(args[1]));
						}
						else if ( args[0].equals("setScalePhi") )
						{
							LeptonView.setScalePhi(Float.parseFloat(args[1]));
						}
						else if ( args[0].equals("printContent") )
						{
							ContentManagerQS.printContent();
						}
						else if ( args[0].equals("setAlphaSort") )
						{
							LeptonAlphaSort.setAlphaSortMode(Integer.parseInt(args[1]));
						}
						else if ( args[0].equals("addScript") )
						{
							// Offset 10 skips 'addScript ', so the JSON may contain spaces.
							String json = command.substring(10);
							Log.d(TAG, "addScript " + json);
							LeptonScript.addScriptFromUI(json);
						}
						else if ( args[0].equals("addSequence") )
						{
							// Offset 12 skips 'addSequence ', so the JSON may contain spaces.
							String json = command.substring(12);
							Log.d(TAG, "addSequence " + json);
							LeptonSequence.addSequenceFromUI(json);
						}
						else if ( args[0].equals("snapCamera") )
						{
							LeptonView.CAMERA.snapCamera();
						}
						else if ( args[0].equals("interruptScript") )
						{
							// With no ID, interruptScript receives the literal text 'undefined'.
							if ( args.length==1 ) LeptonScript.interruptScript("undefined");
							else LeptonScript.interruptScript(args[1]);
						}
						else if ( args[0].equals("pauseScript") )
						{
							LeptonScript.pauseScript(false);
						}
						else if ( args[0].equals("continueScript") )
						{
							LeptonScript.continueScript(false);
						}
						else if ( args[0].equals("setCameraMode") )
						{
							// Non-numeric text falls back to mode 0; a missing word still throws
							// an index exception into the outer catch.
							int mode = 0;
							try { mode = Integer.parseInt(args[1]);
							}
							catch (NumberFormatException e) { }
							LeptonView.setCameraMode(mode);
						}
						else if (args[0].equals("setCameraNearPlane"))
						{
							// Non-numeric text sends a near plane of 0.
							float inNearPlane = 0;
							try { inNearPlane = Float.parseFloat(args[1]);
							}
							catch (NumberFormatException e) { }

							LeptonRenderer.setCameraNearPlane(inNearPlane);
						}
						else if (args[0].equals("checkURIHandled"))
						{
							checkURIHandled(args[1]);
						}
						else if (args[0].equals("persist"))
						{
							Log.w(TAG, "********** Called persist " + args[1]);
							// Ignored once page transitions have been enabled by the UI. Otherwise
							// the mode becomes crossfade, and each of the last four words that
							// reads 'undefined' keeps its current setting; all four words must be
							// present.
							if (!ScreenImageView.PAGE_TRANSITIONS_ENABLED_BY_UI)
							{
								ScreenImageView.PAGE_TRANSITIONS = args[1].equals("true");
								ScreenImageView.mode = ScreenImageView.PAGE_TRANSITIONS_MODE.CROSSFADE;

								if (!args[2].equals("undefined"))
									ScreenImageView.PAGE_TRANSITIONS_WAIT_INDICATOR_SIZE = Float.parseFloat(args[2]);
								if (!args[3].equals("undefined"))
									ScreenImageView.PAGE_TRANSITIONS_ALPHA = Float.parseFloat(args[3]);
								if (!args[4].equals("undefined"))
									ScreenImageView.PAGE_TRANSITIONS_DURATION = Float.parseFloat(args[4]);
								if (!args[5].equals("undefined"))
									ScreenImageView.PAGE_TRANSITIONS_DELAY_TIME = Float.parseFloat(args[5]);
							}
						}
						else if (args[0].equals("pageTransition"))
						{
							Log.w(TAG, "********** Called pageTransition " + args[1] + " " + args[0]);
							ScreenImageView.PAGE_TRANSITIONS = args[1].equals("true");
							ScreenImageView.PAGE_TRANSITIONS_REVERSIBLE = args[2].equals("true");
							// Switching transitions off also hides the screen image view, on the
							// UI thread.
							if (!ScreenImageView.PAGE_TRANSITIONS && ScreenImageView.screenImageView!=null)
							{
								Lepton.activity.runOnUiThread( new Runnable() { public void run() { ScreenImageView.screenImageView.setVisibility(View.INVISIBLE); } } );
							}
						}
						else if (args[0].equals("pageTransitionMode"))
						{
							Log.w(TAG, "********** Called pageTransitionMode");
							ScreenImageView.setMode(args[1], args[2], args[3], args[4], args[5]);
						}
						else if (args[0].equals("pageTransitionTouch"))
						{
							Log.w(TAG,"********** Called pageTransitionTouch");
							ScreenImageView.setTouch(args[1], args[2]);
						}
						else if (args[0].equals("pageTransitionStart"))
						{
							Log.w(TAG,"********** Called pageTransitionStart");
							ScreenImageView.interruptDelay();
						}
						else if (args[0].equals("shadow"))
						{
							// Visibility follows the enabled flag, so disabling the shadow also
							// hides it.
							Lepton.SHADOW_ENABLED = args[1].equals("true");
							Lepton.SHADOW_VISIBLE = Lepton.SHADOW_ENABLED;
							if (!Lepton.SHADOW_ENABLED) Log.d(TAG,"***** Floor shadow is disabled from the UI");
						}
						else if (args[0].equals("disablefloorcheck"))
						{
							LeptonRenderer.FLOOR_CHECK_DISABLED = args[1].equals("true");
						}
						else if (args[0].equals("setScale"))
						{
							String objID = args[1];
							float sx = Float.parseFloat(args[2]);
							float sy = Float.parseFloat(args[3]);
							float sz = Float.parseFloat(args[4]);
							LeptonObject.setScale(objID,sx,sy,sz);
						}
						else if (args[0].equals("temporaryBrowser"))
						{
							String url = args[1];
							String pattern = args[2];
							thisUI.temporaryBrowser(url,pattern);
						}
						else if (args[0].equals("saveLocal"))
						{
							// Offset 10 skips 'saveLocal ', so the stored text keeps its spaces.
							// LOCAL_STORAGE_SAVED is set only after the write succeeds, and load
							// waits for that.
							WINDOW_LOCAL_STORAGE = command.substring(10);
							try {
								ContentManagerQS.write(ContentManagerQS.LOCAL_STORAGE_FILE, WINDOW_LOCAL_STORAGE.getBytes());
								LOCAL_STORAGE_SAVED = true;
							}
							catch (Exception e) { System.err.println(e); }
						}
						else if (args[0].equals("getLocal"))
						{
							Log.d(TAG, "******************************** getLocal");
							// Storage goes back to the page as JavaScript calls. A missing file
							// sends leptonLocalStorage(null); otherwise the text is escaped into
							// single-quoted chunks sent with 'keep', and the last chunk is sent
							// with 'parse'.
							byte[] b = ContentManagerQS.loadFileBytes(ContentManagerQS.LOCAL_STORAGE_FILE);
							String cmnd;
							if ( b==null ) {
								cmnd = "leptonLocalStorage(null);";
								UI.execute(cmnd);
								Log.d(TAG, "getLocal exec:" + cmnd);
							}
							else
							{
								// Chunks count source characters, not escaped ones. With a limit
								// of 8000000, a 20000000-character file flushes after indices
								// 8000000 and 16000000 and sends the remaining 3999999 characters
								// with 'parse'.
								int limit = 8000000;
								int currLim = limit;
								StringBuffer sb = new StringBuffer();
								String s = new String(b);
								for (int j = 0; j < s.length(); j++) {
									appendJsChar(sb, s.charAt(j));
									if (j >= currLim) {
										UI.execute("leptonLocalStorage('" + sb + "','keep');");
										Log.d(TAG, "getLocal exec:leptonLocalStorage(keep)");
										currLim += limit;
										sb = new StringBuffer();
									}
								}
								cmnd = "leptonLocalStorage('" + sb + "','parse');";
							}
							UI.execute(cmnd);
							Log.d(TAG, "getLocal exec:leptonLocalStorage(parse)");
						}
						else if (args[0].equals("loadHTML"))
						{
							thisUI.load(args[1]);
						}
						else if (args[0].equals("enableAR"))
						{
							if ( Lepton.TANGO_DEVICE )
							{
								// The AR helper for this device type is created lazily on the
								// first enableAR.
								if ( Lepton.tango==null ) Lepton.tango = new LeptonTango2();
								Lepton.tango.enable( args[1].equals("true") );
							}
							else if ( Lepton.ARCORE_DEVICE )
							{
								Lepton.arcore.enable( args[1].equals("true") );
							}
						}
						else if (args[0].equals("repositionAR"))
						{
							if ( Lepton.TANGO_DEVICE ) Lepton.tango.reposition();
							if ( Lepton.ARCORE_DEVICE ) Lepton.arcore.reposition();
						}
						else if (args[0].equals("setScaleAR"))
						{
							float duration = 0;
							// The scale word is required; a missing or bad duration leaves the
							// duration at 0.
							float scale = Float.parseFloat(args[1]);
							try { duration = Float.parseFloat(args[2]); } catch (Exception e ) { System.err.println(e); }
                            if ( Lepton.TANGO_DEVICE ) LeptonTango2.setScaleAR( scale , duration );
                            if ( Lepton.ARCORE_DEVICE ) Lepton.arcore.setScaleAR( scale , duration );
						}
						else if (args[0].equals("screenshot"))
						{
							LeptonRenderer.CAPTURE_SCREENSHOT = 2;
						}
						else if (args[0].equals("screenVideo"))
						{
							// One recorder is created lazily and reused. 'true' starts capture
							// with the integer in the third word; any other word stops it.
							if ( videoRecorder==null ) videoRecorder = new VideoRecorder();
							if ( args[1].equals("true") ) videoRecorder.startVideoCapture( Integer.parseInt(args[2]) );
							else videoRecorder.stopVideoCapture();
						}
						else if (args[0].equals("displayPDF"))
						{
							thisUI.displayPDF(args[1]);
						}
						else if (args[0].equals("gotoGallery"))
						{
							VideoRecorder.gotoGallery();
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("enableVR"))
						{
							// Only the third word is read: 'product' sets the product tour mode,
							// and anything else clears it.
							VR.PRODUCT_TOUR_MODE = args[2].equals("product");
							Log.w(TAG,"***** enableVR called VR.PRODUCT_TOUR_MODE="+VR.PRODUCT_TOUR_MODE);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("activateVR"))
						{
							Log.w(TAG,"***** activateVR from UI");
							// Ignored in AR mode; the optional third word is passed on, or null
							// when absent.
							if ( !Lepton.ARMode() ) VR_Activity.activate( args[1].equals("true") , args.length>2 ? args[2] : null );
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("createVRImage"))
						{
							LeptonVRImage.createVRImage(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("deleteVRImage"))
						{
							LeptonVRImage.deleteVRImage(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImageAnchor"))
						{
							LeptonVRImage.setVRImageAnchor(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImageSensor"))
						{
							LeptonVRImage.setVRImageSensor(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImageActivity"))
						{
							LeptonVRImage.setVRImageActivity(args);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImageSizeDeg"))
						{
							LeptonVRImage.setVRImageSizeDeg(args);
						}
						else if ( args[0].equals("setVRImageEquiRect"))
						{
							LeptonVRImage.setVRImageEquiRect(args);
						}
						else if ( args[0].equals("setFog"))
						{
							// All four words are required, and only 'true' in the first enables
							// fog.
							boolean enable = args[1].equals("true");
							float near = Float.parseFloat(args[2]);
							float far = Float.parseFloat(args[3]);
							float time = Float.parseFloat(args[4]);
							Fog.setFog(enable,near,far,time);
						}
						else if ( Lepton.VR_ENABLED && args[0].equals("setVRImageDepthTest"))
						{
							LeptonVRImage.setVRImageDepthTest(args);
						}
						else if ( args[0].equals("createVRImageER"))
						{
							LeptonVRImage.createVRImageER(args);
						}
						else if ( args[0].equals("setVRImageMaterial"))
						{
							LeptonVRImage.setVRImageMaterial(args);
						}
						else if ( args[0].equals("pauseVideoTexture"))
						{
							VideoTexture.pauseVideoTexture(args[1],args[2]);
						}
						else if ( args[0].equals("setImageBG"))
						{
							ImageBG.setImageBG(args[1],args[2]);
						}
						else if ( args[0].equals("setImageBGUV"))
						{
							ImageBG.setImageBGUV(args);
						}
						else if ( args[0].equals("setVideoVolume"))
						{
							VideoTexture.setVideoVolume(args[1],args[2]);
						}
						else if ( args[0].equals("trackVRCamera"))
						{
							// Compared case-insensitively; any other word prints a console error
							// and keeps the current mode.
							if ( args[1].equalsIgnoreCase("off") ) TRACK_VR_CAMERA = Tracking_VR_Camera.OFF;
							else if ( args[1].equalsIgnoreCase("on") ) TRACK_VR_CAMERA = Tracking_VR_Camera.ON;
							else if ( args[1].equalsIgnoreCase("once") ) TRACK_VR_CAMERA = Tracking_VR_Camera.ONCE;
							else printError("Invalid argument of lepton.trackVRCamera: "+args[1]);
						}
						else if ( args[0].equals("setVRCameraPosition"))
						{
							StereoRenderer.setVRCameraPosition(args);
						}
						else if ( args[0].equals("getColladaTranslate"))
						{
							LeptonObject.getColladaTranslate(args[1],args[2]);
						}
						else if ( args[0].equals("getColladaRotate"))
						{
							LeptonObject.getColladaRotate(args[1],args[2]);
						}
						else if ( args[0].equals("getColladaScale"))
						{
							LeptonObject.getColladaScale(args[1],args[2]);
						}
						else if ( args[0].equals("setColladaTranslate"))
						{
							LeptonObject.setColladaTranslate(args);
						}
						else if ( args[0].equals("incrColladaTranslate"))
						{
							LeptonObject.incrColladaTranslate(args);
						}
						else if ( args[0].equals("setColladaRotate"))
						{
							LeptonObject.setColladaRotate(args);
						}
						else if ( args[0].equals("incrColladaRotate"))
						{
							LeptonObject.incrColladaRotate(args);
						}
						else if ( args[0].equals("setColladaScale"))
						{
							LeptonObject.setColladaScale(args);
						}
						else if ( args[0].equals("multColladaScale"))
						{
							LeptonObject.multColladaScale(args);
						}
						else if ( args[0].equals("resetColladaTransforms"))
						{
							LeptonObject.resetColladaTransforms(args[1]);
						}
						else if ( args[0].equals("stopColladaAnimations"))
						{
							LeptonObject.stopColladaAnimations(args[1]);
						}
						else if ( args[0].equals("pauseColladaAnimations"))
						{
							LeptonObject.pauseColladaAnimations(args[1]);
						}
						else if ( args[0].equals("resumeColladaAnimations"))
						{
							LeptonObject.resumeColladaAnimations(args[1]);
						}
						
						else if ( args[0].equals("test") ) Lepton.TEST_CASE = Integer.parseInt(args[1]);
						else if ( args[0].equals("trace") )
						{
							Log.w("Lepton", "Trace called");
							Lepton.trace();
						}
						else if ( args[0].equals("time") )
						{
							Log.d("Lepton", "UI.exec time="+(Lepton.getTimeMicros()-t0));
						}
						else if ( args[0].equals("send") )
						{
							// send and echo time a round trip: send records the native time and
							// has the page call exec with 'echo' plus performance.now(), and echo
							// logs that send time, the page's time and the arrival time.
							sendEchoTime = Lepton.getTimeMicros();
							UI.execute("var msg = 'echo '+performance.now(); lepton.exec(msg)");
							Log.w(TAG, "Echo request sent at "+sendEchoTime);
						}
						else if ( args[0].equals("echo") )
						{
							long t = Lepton.getTimeMicros();
							Log.w(TAG, "Echo "+sendEchoTime+" "+args[1]+" "+t);
						}
						
						else printError("API function "+args[0]+" is not implemented");
					}
					catch(Exception e) { e.printStackTrace(System.out); printError("Exception in "+args[0]); }
				}
			}
		}
	}

	public enum Tracking_VR_Camera { OFF, ON, ONCE };

	/**
	 * Reuses the shared webView when one exists, so only the first instance creates it; each new
	 * instance becomes thisUI.
	 */
	public UI (Context context)
	{
		if ( webView==null ) webView = new LeptonWebView(context);
		thisUI = this;
		this.context = context;
		Log.d(TAG,"New UI view created");
	}

	/**
	 * Does nothing while Lepton.views is null; otherwise the old view is removed before the new
	 * one is added.
	 */
	public void recreateWebView()
	{
		// Replace the WebView attached to Lepton.views with a new one
		Log.w("Lepton", "******* recreateWebView() called");
		if ( Lepton.views!=null )
		{
			if ( webView!=null ) Lepton.views.removeView(webView.getWebView());
			webView = new LeptonWebView( context );
			if ( webView!=null ) Lepton.views.addView(webView.getWebView());
			Log.w("Lepton", "******* recreateWebView() done");
		}
		else Log.w("Lepton", "******* recreateWebView() skipped");
	}

	/**
	 * Decides whether a navigation is handled natively (true) or left to the WebView (false). With
	 * no temporary-browser pattern, production builds send some URLs to another app: any non-file:
	 * URL normally, or any URL outside ContentManagerQS.BASE_URL in viewer or INSTART mode. Links
	 * to known document types open in an external viewer on a worker thread. With a pattern set,
	 * only a full regex match is handled, by closing the temporary browser.
	 */
	public boolean shouldOverrideUrlLoading(View view, String url)
	{
		Log.d(TAG, "shouldOverrideUrlLoading "+url);
		if ( pattern==null )
		{
			if ( !Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE )
			{
				if ( !url.startsWith("file:") && Lepton.PRODUCTION )
				{
					viewInSeparateApp(url);
					return true;
				}
			}
			else
			{
				if (!url.startsWith(ContentManagerQS.BASE_URL) && Lepton.PRODUCTION)
				{
					viewInSeparateApp(url);
					return true;
				}
			}
			String title = null;
			// Get title to name the document to read
			int qm = url.lastIndexOf("?");
			// The title is the text after the last 'title=' and the query is dropped, so
			// 'file:/a/b.pdf?title=Q3%20Plan' gives url 'file:/a/b.pdf' and title 'Q3 Plan'. A
			// query without 'title=' is simply dropped.
			if (qm != -1) {
				int t = url.lastIndexOf("title=");
				if (t != -1) {
					title = url.substring(t + 6);
					try {
						title = URLDecoder.decode(title, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				url = url.substring(0, qm);
			}
			Log.d(TAG, "url=" + url + " title=" + title);

			// Extensions sit at even indices with their MIME type at the next odd index; the first
			// suffix that matches the lower-cased URL wins.
			for (int j = 0; j < collateralExtensions.length; j += 2) {
				if (url.toLowerCase().endsWith(collateralExtensions[j])) {
					String type = collateralExtensions[j + 1];
					// The worker thread reads its target from these static fields.
					collateralViewerURL = url;
					collateralViewerTitle = title;
					collateralViewerType = type;

					// Load the document on a worker thread
					new Thread(new Runnable() {
						public void run() {
							startCollateralViewer(collateralViewerURL, collateralViewerTitle, collateralViewerType);
						}
					}).start();

					return true;
				}
			}
			// Any other link captures the screen first when page transitions are on, then loads in
			// the WebView.
			if (ScreenImageView.PAGE_TRANSITIONS) ScreenImageView.captureScreen();
		}
		else
		{
			// Pattern.matches needs the whole URL to match, not just a part of it.
			boolean res = Pattern.matches(pattern, url);
			if ( res )
			{
				// The URL is reported in a temporaryBrowserDone event, and clearing the pattern
				// returns later links to the normal rules.
				String e = "temporaryBrowserDone("+url+");";
				temporaryBrowserHide(e);
				pattern = null;
				return true;
			}
		}

		// Default behaviour:
		return false;
	}

	/**
	 * Hand-off from shouldOverrideUrlLoading to its worker thread.
	 */
	private static String collateralViewerURL;
	private static String collateralViewerTitle;
	private static String collateralViewerType;

	/**
	 * Copies a document into BASE_DIR/temp under a readable name and opens it with ACTION_VIEW
	 * through a FileProvider URI that grants read access. It can block: in INSTART mode it waits
	 * for the content manager to finish downloading the file, polling every 500 ms.
	 */
	private void startCollateralViewer(String path, String title, String type)
	{
		if ( Lepton.LEPTON_VIEWER )
		{
			TerminalError.showNonTerminal("Warning!", "Lepton Viewer doesn't support collateral viewing");
		}
		else
		{
			String fp;
			// Try to load file from content manager before creating a temp document
            if (Lepton.INSTART_MODE)
            {
				String filepath = ContentManagerQS.urlToFilename(path);
                Log.d(TAG, "Collateral viewer filepath=" + filepath + " type=" + type);
                ContentManagerFile cmfile = ContentManagerQS.thisContentManager.manifestHashtable.get(filepath);
                // A file missing from the manifest is logged and nothing opens.
                if (cmfile == null)
                {
                    Log.e(TAG, "CollateralViewer file not found: " + filepath);
                    return;
                }
                if (!cmfile.loaded)
                {
                    // Download priority is raised only when no download is already running. The
                    // loop then refreshes the progress bar, e.g. 250000 of 1000000 bytes shows 25
                    // percent.
                    if (!cmfile.loading) ContentManagerQS.thisContentManager.setHighPriority(filepath);
                    InstartProgressbar.showLoading();
                    TerminalError.showNonTerminal("Loading, please wait...", "");
                    while (!cmfile.loaded)
                    {
                        // Runs on a worker thread, so waiting here until the file is loaded is safe
                        float percent = (float) cmfile.fileLength / (float) cmfile.fileLengthFromManifest * 100;
                        Log.d(TAG, "Collateral loading percent=" + percent);
                        InstartProgressbar.setLoading(percent);
                        ContentManagerQS.waitms(500);
                    }
                    TerminalError.dismissWarning();
                    InstartProgressbar.hideLoading();
                }
                fp = filepath;
            }
            else
            {
                fp = path.substring(7).substring(ContentManagerQS.APP_DIR.length() + 1);
            }

			File tempdir = new File(ContentManagerQS.BASE_DIR, "temp");
			if (!tempdir.exists())
				tempdir.mkdir();

			Log.d(TAG, "Collateral viewer path=" + fp + " type=" + type);

			// Build temporary document file
			String temp = "Document";
			// The name is the sanitized title, or 'Document', plus the extension paired with type,
			// e.g. title 'Q3/Plan' with application/pdf gives 'Q3 Plan.pdf'.
			if (title != null)
				temp = sanitize(title);
			for (int j = 1; j < collateralExtensions.length; j += 2) {
				if (type.equals(collateralExtensions[j]))
					temp += "." + collateralExtensions[j - 1];
			}

			File f = new File(ContentManagerQS.APP_DIR, fp);

			// A missing source is reported through TerminalError.show, and opening it below
			// throws, which is caught and printed.
			if (!f.exists()) TerminalError.show("File not found: " + fp);

			File f2 = new File(tempdir, temp);

			// Copy file to temp
			try {
				// Copies through the shared 64 KB buffer until read returns a negative count at
				// end of file.
				FileOutputStream fos = new FileOutputStream(f2.getAbsolutePath());
				FileInputStream ios = new FileInputStream(f.getAbsolutePath());
				while (true) {
					final int n = ios.read(buffer, 0, buffer.length);
					if (n < 0) break;
					fos.write(buffer, 0, n);
				}
				fos.close();
				ios.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only a temp file that exists is handed to a viewer.
			if (!f2.exists()) Log.e(TAG, "File not created: " + f2.getAbsolutePath());
			else {
				Log.e(TAG, "File created: " + f2.getAbsolutePath());
				Uri uri = FileProvider.getUriForFile(Lepton.context, Lepton.FILE_PROVIDER, f2);
				Log.e(TAG, "CollateralViewer uri=" + uri.toString());

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setDataAndType(uri, type);
				try {
					List<ResolveInfo> l = Lepton.activity.getPackageManager().queryIntentActivities(intent, 0);
					Log.e(TAG, "list size = " + l.size());
					ResolveInfo r = l.isEmpty() ? null : l.get(0);
					Log.e(TAG, "ResolveInfo = " + (r != null ? r.activityInfo : null));
                    // When exactly one activity handles the type and its info names one particular
                    // office package, the second such opening warns the user to install another
                    // reader.
                    if (l.size()==1 && r.activityInfo.toString().indexOf("infraware.polarisoffice")!=-1)
                    {
						polarisViewerUseCount += 1;
						if ( polarisViewerUseCount==2) TerminalError.showNonTerminal("Warning", "If you have trouble viewing this document, please install Adobe Reader");
					}
					Lepton.activity.startActivity(intent);
				} catch (ActivityNotFoundException exception)
				{
					Log.e(TAG, "No collateral Viewer for file: " + uri.toString());
				}
			}
		}
	}

	/**
	 * Opens a URL in whichever app handles ACTION_VIEW for it; without a type, the data URI alone
	 * selects the handler.
	 */
	private void viewInSeparateApp(String url) { viewInSeparateApp(url,null); }
	private void viewInSeparateApp(String url, String type)
	{
		Uri uri = Uri.parse(url);
		Log.e(TAG, "View In Separate App uri=" + uri.toString() + " scheme=" + uri.getScheme());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (type != null) intent.setDataAndType(uri, type);
		else intent.setData(uri);
		try {
			Lepton.activity.startActivity(intent);
		}
		catch (ActivityNotFoundException exception)
		{
			Log.e(TAG, "No Viewer available for URL: " + uri.toString());
		}
	}

	private void mailTo(String url)
	{
		String mailedSubject = "", mailedText = "", mailedCC = "", mailedBCC = "";

		// Get the recipient, subject, body, cc and bcc from the mailto URL
		String mailURL = url.substring(7);
		String mailedRecipient;
		// Without '?', the whole remainder is the recipient.
		int j = mailURL.indexOf("?");
		if (j == -1) mailedRecipient = mailURL;
		else
		{
			mailedRecipient = mailURL.substring(0, j);

			String s = mailURL.substring(j+1);

			// Process each '&'-separated part of the query
			j = 1;
			// j starts at 1 only to enter the loop. Each pass takes the part before the next '&',
			// and the pass that finds no '&' handles the last part and ends the loop.
			while(j > 0)
			{
				j = s.indexOf("&");
				String first;
				if (j == -1)
				{
					first = s;
				}
				else
				{
					first = s.substring(0,j);
					s = s.substring(j+1);
					Log.w(TAG,"body="+s);
				}

				if ( first.startsWith("subject=") )
				{
					mailedSubject = first.substring(8);
					try { mailedSubject = URLDecoder.decode(mailedSubject, "ASCII"); }
					catch(Exception e ) { System.err.println(e); }
				}
				if ( first.startsWith("body=") )
				{
					mailedText = first.substring(5);
					try
					{
						mailedText = URLDecoder.decode(mailedText, "ASCII");
						// The second decode removes a second level of percent-encoding, turning
						// '%2520' into '%20' and then into a space.
						mailedText = URLDecoder.decode(mailedText, "ASCII");
						Log.w(TAG,"mailedText="+mailedText);
					}
					catch(Exception e ) { System.err.println(e); }
				}
				if ( first.startsWith("cc=") )
				{
					mailedCC = first.substring(3);
					try { mailedCC = URLDecoder.decode(mailedCC, "ASCII"); }
					catch(Exception e ) { System.err.println(e); }
				}
				if ( first.startsWith("bcc=") )
				{
					mailedBCC = first.substring(4);
					try { mailedBCC = URLDecoder.decode(mailedBCC, "ASCII"); }
					catch(Exception e ) { System.err.println(e); }
				}
			}
		}

		String[] to = {mailedRecipient};

		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, to);             //Email address
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailedText)); //Body
		email.putExtra(Intent.EXTRA_SUBJECT, mailedSubject);  //Subject
		// CC and BCC are attached as single strings, empty when absent.
		email.putExtra(Intent.EXTRA_CC, mailedCC);
		email.putExtra(Intent.EXTRA_BCC, mailedBCC);

		email.setType("text/html");

		Log.w(TAG,"Start e-mail activity");

		Lepton.activity.startActivity(email);
	}

	// Append a character so that it is valid inside a single-quoted JavaScript string literal
	private static void appendJsChar(StringBuffer sb, char c)
	{
		// Backslash and quote get a backslash prefix, newline and carriage return get their
		// escapes, and any other character outside printable ASCII gets a unicode escape. For
		// example, tab becomes backslash-u0009 and é becomes backslash-u00e9.
		if ( c=='\\' || c=='\'' ) sb.append('\\').append(c);
		else if ( c=='\n' ) sb.append("\\n");
		else if ( c=='\r' ) sb.append("\\r");
		else if ( c<0x20 || c>0x7e ) sb.append(String.format("\\u%04x", (int) c));
		else sb.append(c);
	}

	/**
	 * Copy buffer shared by every startCollateralViewer call.
	 */
	private static byte[] buffer = new byte[65536];
	// Replace characters that are neither letters, digits nor whitespace with spaces
	private String sanitize(String t )
	{
		// 'Q3 Report: v2/final' becomes 'Q3 Report  v2 final'; letters and digits of any script
		// are kept, as is whitespace.
		StringBuffer sb = new StringBuffer(t);
		for( int j=0; j<sb.length(); j++ )
		{
			Character c = new Character(sb.charAt(j));
			if ( !Character.isWhitespace(c) && !Character.isLetterOrDigit(c) ) sb.setCharAt(j,' ');
		}
		return sb.toString();
	}

	// JavaScript replacing lepton.exec so that commands are sent through a WebSocket
	static String replacementExec = "lepton.ws = null;\r\nconsole.warn('lepton.exec replaced');\r\n    if ( lepton.ws==null )\r\n    {\r\n\t\tlepton.ws = new WebSocket('ws://localhost:44444');\r\n\t\tlepton.ws.onopen = function processOpen( msg )\r\n\t\t{\r\n\t\t\tconsole.log('lepton.ws open');\r\n\t\t}\r\n\t\t\r\n\t\tlepton.ws.onmessage = function( event )\r\n\t\t{\r\n\t\t\tconsole.log('lepton.ws onmessage: '+event);\r\n\t\t}\r\n\t\tlepton.ws.onerror = function( event )\r\n\t\t{\r\n\t\t\tconsole.log('lepton.ws onerror: '+event);\r\n\t\t}\r\n\t};\r\nlepton.exec = function( command , quiet)\r\n{\r\n    if (lepton.trace && !quiet) console.log('Exec: '+command);\r\n    if (lepton.ws.readyState ) \r\n\t\tlepton.ws.send( command );\r\n    else\r\n\t\t{\r\n\t\t\tconsole.error( 'Use JS interface as WebSocket is not ready for command:'+command );\r\n\t\t\tjsinterface.exec(command);\r\n\t\t}\r\n}\r\nlepton.test = function()\r\n{\r\n\tconsole.time( 'test WebSocket' );\r\n    for( var j=0; j<1000; j++)\r\n\t\tlepton.ws.send( 'dummy' );\r\n\tconsole.timeEnd( 'test WebSocket' );\r\n}\r\n";

	// JavaScript queueing lepton.exec commands until lepton.getCommands is called
	static String replacementExecForSingleInteraction = "lepton.exec = function( command , quiet)\r\n{\r\n    if (lepton.trace && !quiet) console.log('Exec: '+command);\r\n\t commandQueue = commandQueue+cqDelimiter+command;\r\n}\r\nlepton.getCommands = function( ui_commands )\r\n{\r\n\tif (ui_commands!=\"\" )\r\n\t\teval(ui_commands);\r\n   var ret = commandQueue;\r\n\tcommandQueue = '';\r\n\tjsinterface.exec(ret);\r\n\treturn null;\r\n}\r\nleptonGamepadHandler = function( t, or0, or1, or2, or3, pr0, tch0, tx, ty, pr1, pr2, pr3, pr4 )\r\n{\r\n\tleptonGamepad( {\r\n\tid:'Daydream Controller',\r\n    timestamp:t,\r\n orientation:[\r\n\tor0,\r\n\tor1,\r\n\tor2,\r\n\tor3],\r\n buttons:[\r\n\t{ id:'Pad',\r\n\t\tpressed:pr0,\r\n\t\ttouched:tch0,\r\n\t\ttouchX:tx,\r\n\t\ttouchY:ty},\r\n\t{ id:'App',\r\n\tpressed:pr1},\r\n\t{ id:'Home',\r\n\tpressed:pr2},\r\n\t{ id:'Vol-',\r\n\tpressed:pr3},\r\n\t{ id:'Vol+',\r\n\tpressed:pr4}\r\n] } );\r\n}\r\n";

	/**
	 * Loads a page into the shared WebView on the UI thread and resolves filename by mode. Under
	 * TEST_WEBGL or INSTART it is appended to BASE_URL, absolute http(s) URLs pass through, and
	 * anything else becomes a file: URL under APP_DIR.
	 */
	public void load( String filename )
	{
		if ( Lepton.VR_ENABLED && VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR && filename.endsWith("/index.html") )
		{
			// Cuts the 10 characters of 'index.html' but keeps the slash, so 'app/index.html'
			// becomes 'app/vrindex.html'.
			filename = filename.substring(0,filename.length()-10)+"vrindex.html";
		}
		if ( Lepton.VR_ENABLED && VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR && filename.endsWith("vrindex.html") )
		{
			boolean exists = ContentManagerQS.fileExists(filename);
			Log.e(TAG,"Check if file exists "+filename+"  "+exists);
			(new Throwable()).printStackTrace(System.out);
			// A missing VR page shows a dialog and loads nothing.
			if ( !exists )
			{
				LeptonVRDialog.createVRDialog( 0,0,0,1,1,1,"vrindex.html file not found","Arial", 32);
				return;
			}
		}
		urlToLoad = filename;
		if ( Lepton.TEST_WEBGL ) urlToLoad = ContentManagerQS.BASE_URL + "/" + filename;
		else if ( Lepton.INSTART_MODE ) urlToLoad = ContentManagerQS.BASE_URL + "/" + filename;
		else if ( filename.startsWith("http://") || filename.startsWith("https://") ) urlToLoad = filename;
		else urlToLoad = "file:"+ContentManagerQS.APP_DIR+"/"+filename;

		Lepton.activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				double t = Lepton.getTime();
				final String loadedURL = webView.getUrl();
				RESTORE_LOCAL_STORAGE = false;
				// A move between local files and the web server changes the page's origin. The
				// page is first asked to save its storage, which returns through the saveLocal
				// command, and RESTORE_LOCAL_STORAGE records the switch.
				if ((Lepton.INSTART_MODE && loadedURL!=null && loadedURL.startsWith("file:")) || (!Lepton.INSTART_MODE && loadedURL!=null && loadedURL.startsWith("http:")))
				{
					RESTORE_LOCAL_STORAGE = true;
					LOCAL_STORAGE_SAVED = false;
				}
				Log.d(TAG, "Load HTML: " + urlToLoad + " Switch Domain=" + RESTORE_LOCAL_STORAGE);

				loading = true;
				if ( RESTORE_LOCAL_STORAGE )
				{
					Log.d(TAG, "***** Send request to save local storage locally");
					UI.execute("likeLocalStorage.saveLepton()");
				}
				// Sleeps in 100 ms steps until saveLocal reports the write or Lepton.getTime has
				// advanced by 0.5, whichever comes first.
				while ( RESTORE_LOCAL_STORAGE && !LOCAL_STORAGE_SAVED && Lepton.getTime() - t<0.5 )
				{
					try { Thread.sleep(100); } catch ( Exception e ) {}
				}

				// Replace the WebView with a fresh one when requested
				if (Lepton.RECREATE_WEBVIEW && VR_Activity.STARTED_FROM!=VR_Activity.StartedFrom.VR)
				{
					// Recreation is a one-shot request that is cleared once done; it is skipped
					// when the app was started from VR.
					recreateWebView();
					Lepton.RECREATE_WEBVIEW = false;
				}
				webView.loadUrl(urlToLoad);
			}
		});
	}

	/**
	 * Not immediate, so in SINGLE_INTERACTION mode the script waits for getCommands.
	 */
	public static void execute( String js) { execute(js,false); };
	/**
	 * Sends JavaScript to the page. In SINGLE_INTERACTION mode with immediate false it is only
	 * appended to uiCommands; otherwise a Command is posted to the UI thread. Nothing is sent
	 * while Lepton.activity is null, or unless PRODUCTION is set or WEBGL_URL is null.
	 */
	public static void execute( String js, boolean immediate )
	{
		if ( Lepton.PRODUCTION || Lepton.WEBGL_URL==null )
		{
			if (SINGLE_INTERACTION && !immediate)
			{
				if (Lepton.activity != null) uiCommands += js + ";";
			}
			else
			{
				if ( Lepton.activity!=null ) Lepton.activity.runOnUiThread(new UI.Command(js));
			}
		}
	}
	
	/**
	 * Hands the buffered JavaScript to the page in one lepton.getCommands call. The injected
	 * script evaluates it, then passes the page's own queued commands to jsinterface.exec. The
	 * call is queued for commandExecutor on the UI thread, and uiCommands is emptied.
	 */
	public static void getCommands()
	{
		if ( Lepton.TEST_CASE==4 ) uiCommands = "";
		else
		{
			// uiCommands is placed between double quotes as it stands, so buffered scripts must
			// avoid double quotes; fireEvent converts them in this mode.
			String getCmnds = "lepton.getCommands(\"" + uiCommands + "\");";

			if (LOG_INTERACTIONS) Log.w(TAG, "********** getCommands executes " + getCmnds);

            commandQueue.add(getCmnds);
            Lepton.activity.runOnUiThread(commandExecutor);

			uiCommands = "";
		}
	}
	
	/**
	 * Reports the drawing size and a device label to the page. A 1080x1920 framebuffer with
	 * scaledDensity 3 gives (int)(360+0.5)=360 and 640. The label is Build.MODEL plus a suffix for
	 * each AR or VR capability found. The page then receives sizeChanged and version events and
	 * any replacement lepton.exec.
	 */
	public static void setSize()
    	{
		closestW = LeptonRenderer.framebufferWidth;
		closestH = LeptonRenderer.framebufferHeight;
		if ( USE_SCALED_DENSITY )
		{
			closestW = (int)(closestW/Lepton.scaledDensity + 0.5f);
			closestH = (int)(closestH/Lepton.scaledDensity + 0.5f);
		}

		String BuildMODEL =  Build.MODEL;
		if ( Lepton.TANGO_DEVICE || Lepton.ARCORE_DEVICE ) BuildMODEL += " Tango";
		if ( Lepton.VR_ENABLED && Lepton.DAYDREAM_DEVICE && (Lepton.ALLOW_DAYDREAM_DEVICE||VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR) )
			BuildMODEL += " Daydream";
		if ( Lepton.ARCORE_ENABLED && Lepton.ARCORE_DEVICE ) BuildMODEL += " ARCore";

		Log.e(TAG, "**********************************************");
		Log.e(TAG, "* setSize("+closestW+","+closestH+","+Lepton.SCREEN_DIAGONAL+",'"+BuildMODEL+"') *");
		Log.e(TAG, "**********************************************");
		execute("lepton.setSize("+closestW+","+closestH+","+Lepton.SCREEN_DIAGONAL+",'"+BuildMODEL+"')");
		fireEvent("sizeChanged");
		fireEvent("version("+Version.VERSION+")");
		if ( COMMAND_QUEUE_ON_REQUEST ) execute("lepton.androidCommandQueue=true;");
		if ( USE_WEBSOCKET )
		{
			Log.w(TAG, "Replace lepton.exec with\n" + replacementExec);
			UI.execute(replacementExec);
		}
		if ( SINGLE_INTERACTION )
		{
			Log.w(TAG, "Replace lepton.exec with\n" + replacementExecForSingleInteraction);
			// Sent as immediate because this script itself defines lepton.getCommands, so
			// buffering it would wait for a getCommands call that needs it.
			UI.execute(replacementExecForSingleInteraction, true);
		}
	}
	
	/**
	 * Drains postponedCommands in order, at most MAX_COMMANDS_PER_FRAME per call, each run with
	 * postpone false on the caller's thread. It is skipped before any UI exists and, while VR is
	 * active, on every stereo pass except 0.
	 */
	public static void execPostponed()
	{
		if ( thisUI!=null && !(VR.ACTIVE&&VR.stereoPass!=0) ) synchronized (thisUI)
		{
			for ( int j=0; j<MAX_COMMANDS_PER_FRAME; j++ )
			{
				String nextCommand;
				// The queue lock is held only to take the head, so the bridge thread can keep
				// adding while a command runs.
				synchronized (postponedCommands)
				{
					if ( postponedCommands.size()==0 ) break;
					nextCommand = postponedCommands.remove(0);
				}
				if ( nextCommand==null ) break;
				thisJSInterface.exec(nextCommand,false);
			}
		}
	}
	
	private static final int MAX_COMMANDS_PER_FRAME = 64;
	
	/**
	 * FIFO shared between the bridge thread and execPostponed, always locked on itself.
	 */
	public static ArrayList<String> postponedCommands = new ArrayList<String>(100);
	/**
	 * Commands that exec(String, boolean) holds back while LeptonRenderer.MODEL_LOADING is set.
	 */
	private static HashSet<String> potentiallyPostponedCommands = new HashSet<String>();
	static
	{
		potentiallyPostponedCommands.add("addScript");
		potentiallyPostponedCommands.add("addSequence");
		potentiallyPostponedCommands.add("playScript");
		potentiallyPostponedCommands.add("reset");
		potentiallyPostponedCommands.add("setSequenceP");
		potentiallyPostponedCommands.add("setSequenceID");
		potentiallyPostponedCommands.add("jumpToTime");
		potentiallyPostponedCommands.add("playInstantly");
		potentiallyPostponedCommands.add("trackhotspot");
		potentiallyPostponedCommands.add("trackcamera");
		potentiallyPostponedCommands.add("playvideotexture");
		potentiallyPostponedCommands.add("setPosition");
		potentiallyPostponedCommands.add("setOrientation");
		potentiallyPostponedCommands.add("setAlpha");
		potentiallyPostponedCommands.add("copyObject");
		potentiallyPostponedCommands.add("boxObject");
		potentiallyPostponedCommands.add("boxObjectTex");
		potentiallyPostponedCommands.add("setCamera");
		potentiallyPostponedCommands.add("pause");
		potentiallyPostponedCommands.add("resume");
		potentiallyPostponedCommands.add("snapCamera");
		potentiallyPostponedCommands.add("interruptScript");
		potentiallyPostponedCommands.add("setCameraNearPlane");
		potentiallyPostponedCommands.add("setScale");
		potentiallyPostponedCommands.add("createVRImage");
		potentiallyPostponedCommands.add("deleteVRImage");
		potentiallyPostponedCommands.add("setVRImageAnchor");
		potentiallyPostponedCommands.add("setVRImageSensor");
	}

	public static VideoRecorder videoRecorder = null;
	/**
	 * Pairs of file extension and MIME type, used both to spot documents in links and to name the
	 * temp copy.
	 */
	private static String[] collateralExtensions = { "pdf","application/pdf", "mp4","video/mp4", "mov","video/quicktime", "jpeg","image/jpeg", "jpg","image/jpeg", "gif","image/gif", "tif","image/tiff", "tiff", "image/tiff", "png", "image/png", "doc", "application/msword", "ppt", "application/mspowerpoint", "txt", "text/plain" };

	/**
	 * Decodes base64 PDF data with default flags, writes it to TempPDF.pdf and opens it like a
	 * clicked document. A failed write is only logged, and the viewer is still started.
	 */
	private void displayPDF(String base64)
	{
		byte[] data = Base64.decode(base64,0);
		try
		{
			ContentManagerQS.write("TempPDF.pdf", data);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception "+e);
		}
		String url = "file://"+ContentManagerQS.APP_DIR+"/TempPDF.pdf";
		startCollateralViewer(url, null, "application/pdf");
	}
	
	/**
	 * Maps command name to case index for the fast switch in exec.
	 */
	private static Hashtable<String,Integer> apiMap = new Hashtable<String,Integer>();
	private static String[] apiMapList =
			{
					"touchmove", "touchstart", "touchend",
					"setVRImagePosition", "setVRImageOrientation", "setVRImageScale", "setVRImageAlpha", "setVRImageLayer", "setVRImageUV",
					"setVRImageSheet", "playVRImageSheet",
					"createDigger", "setDigger", "pauseDigger", "resetDigger"
			};
	static
	{
		// Map each command name to its index in apiMapList
		if ( USE_API_MAP )
		{
			for ( int j=0; j<apiMapList.length; j++ ) apiMap.put(apiMapList[j], j);
		}
	}
	
	/**
	 * Re-reads rendering and script flags from GLOBAL_PROPERTIES after each property change,
	 * restoring defaults for absent keys. With VR on, a VR property group reloads only when
	 * args[1] contains its key, e.g. 'setproperty vr-gradient-top 1' reloads the gradient
	 * properties.
	 */
	public static void getDefaultProperties(String[] args)
	{
		LeptonMaterial.SCENE_UNLIT = getBooleanProp("scene-unlit",LeptonRenderer.DEFAULT_SCENE_UNLIT);
		Log.w(TAG, "LeptonMaterial.SCENE_UNLIT="+LeptonMaterial.SCENE_UNLIT);
		
		LeptonScript.MULTI_SCRIPT = getBooleanProp("multi-script",false);
		TouchController.HANDLE_TOUCH_ON_ANIMATION = getBooleanProp("handle-touch-on-animation",false);
		LeptonScript.VIEW_TRANSITION_FROM_CURRENT = getBooleanProp("view-transition-from-current",false);
		Lepton.CONSISTENT_Z = getBooleanProp("consistent-z",false);
		LeptonScript.TRACE_CURRENT_TIME_MODE = getBooleanProp("get-current-script-time",false);
		LeptonObject.RENDER_FADED_AS_ALPHA = getBooleanProp("render-fading-as-alpha",false);
		if ( Lepton.MODEL!=null )
		{
			// Both flags default to true unless Lepton.MODEL.COLLADA is set, and stay unchanged
			// while no model exists.
			LeptonScript.TRACE_PRECONDITIONS = getBooleanProp("get-preconditions",!Lepton.MODEL.COLLADA);
			LeptonScript.TRACE_SCENE_STATE = getBooleanProp("get-scene-state",!Lepton.MODEL.COLLADA);
		}
		
		LeptonView.getViewProperties();
		if ( Lepton.VR_ENABLED && args!=null )
		{
			if ( args[1].indexOf("vr-hotspot")!=-1 ) LeptonHotspot.getHotspotsProperties();
			if ( args[1].indexOf("vr-gradient")!=-1 ) Gradient.getGradientProperties();
			if ( args[1].indexOf("laserbeam")!=-1 ) VR_Controller.getLaserBeamProperties();
		}
	}
	
	/**
	 * Only the exact text 'true' gives true, so 'TRUE' or '1' give false; an absent key returns
	 * the default.
	 */
	public static boolean getBooleanProp( String p, boolean defaultValue )
	{
		// use UI.GLOBAL_PROPERTIES to retrieve global variables defined by app properties
		String v = GLOBAL_PROPERTIES.get(p);
		if ( v!=null ) defaultValue = v.equals("true");
		return defaultValue;
	}

	/**
	 * A value that fails to parse returns the default instead of throwing.
	 */
	public static float getFloatProp( String p, float defaultValue )
	{
		try
		{
			String v = GLOBAL_PROPERTIES.get(p);
			if ( v!=null ) defaultValue = Float.parseFloat(v);
		}
		catch( Exception e ) { }
		return defaultValue;
	}
	
	/**
	 * Same rule as getFloatProp, for integers: '2.5' returns the default.
	 */
	public static int getIntProp( String p, int defaultValue )
	{
		try
		{
			String v = GLOBAL_PROPERTIES.get(p);
			if ( v!=null ) defaultValue = Integer.parseInt(v);
		}
		catch( Exception e ) { }
		return defaultValue;
	}
	public static String getStringProp( String p, String defaultValue )
	{
		String v = GLOBAL_PROPERTIES.get(p);
		if ( v!=null ) return v;
		else return defaultValue;
	}
	
	/**
	 * Tells the page which of the two share services checked here are installed by firing
	 * social('...'): both names joined by '|', one name, or an empty string.
	 */
	public static void sendSocial()
	{
		String command = "";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
			
		List<ResolveInfo> activityList = Lepton.activity.getPackageManager().queryIntentActivities(shareIntent, 0);
		boolean twitter = false;
		boolean facebook = false;
		for (final ResolveInfo app : activityList) {
	        if ("com.twitter.android.PostActivity".equals(app.activityInfo.name))
	        {
	            twitter = true;
	     	}
	        if (app.activityInfo.name.contains("facebook"))
	        {
	            facebook = true;
	     	}
		}
		if ( twitter && facebook ) command = "facebook|twitter";
		else if ( twitter ) command = "twitter";
		else if ( facebook ) command = "facebook";
		fireEvent("social('"+command+"')");
	}
	
	/**
	 * Shares 'text url' as plain text straight to the first installed activity that matches the
	 * requested service. An unknown service or a missing app opens nothing.
	 */
	private static void social( String service , String url , String text )
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text + " " + url);

		List<ResolveInfo> activityList = Lepton.activity.getPackageManager().queryIntentActivities(shareIntent, 0);
		for (final ResolveInfo app : activityList) 
		{
			Log.e(TAG, app.activityInfo.name);
			if ( service.equals("twitter") && "com.twitter.android.PostActivity".equals(app.activityInfo.name) )
			{
			     final ActivityInfo activity = app.activityInfo;
			     final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
			     shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			     shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			     shareIntent.setComponent(name);
			     Lepton.activity.startActivity(shareIntent);
			     break;
			}
			else if ( (service.equals("facebook") && app.activityInfo.name.contains("facebook")) )
			{
			     final ActivityInfo activity = app.activityInfo;
			     final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
			     shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			     shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			     shareIntent.setComponent(name);
			     Lepton.activity.startActivity(shareIntent);
			     break;
			}
	       }		
	}
	
	/**
	 * Calls lepton.fireEvent in the page, and is skipped under TEST_WEBGL. In SINGLE_INTERACTION
	 * mode double quotes become single quotes and the event goes in single quotes, because the
	 * text ends up inside the double-quoted getCommands argument.
	 */
	public static void fireEvent(String event)
	{
		if ( Lepton.TEST_WEBGL ) Log.w(TAG, "fireEvent "+event+" ignored");
		else
		{
			if (SINGLE_INTERACTION) execute("lepton.fireEvent('" + event.replace("\"", "'") + "');");
			else execute("lepton.fireEvent(\"" + event + "\");");
		}
	}
	
	public static void jsError(String msg)
	{
		Log.w(TAG, "jsError("+msg+")");
		execute( "console.error(\""+msg+"\");");
	}
	
	/**
	 * Records a scene variable in GLOBAL_VAR. With TRACE_SCENE_STATE on, it also queues a
	 * sceneState assignment for postGlobalVar; clearGlobalVar must have run first, because
	 * globalVarsString starts null.
	 */
	public static void setGlobalVar( String variable, String value, boolean notify )
	{

		String command = null;
		if ( LeptonScript.TRACE_SCENE_STATE ) command = "void(lepton.sceneState['"+variable+"']='"+value+"');";
		if ( LeptonScript.TRACE_SCENE_STATE ) globalVarsString.append( command );
		globalVarsNotify = true;
		GLOBAL_VAR.put(variable, value);
	}

	private static StringBuffer globalVarsString = null;
	public static void postGlobalVar()
	{
		// Sends all queued assignments in one execute, fires sceneStateChange if any variable was
		// set since the last clearGlobalVar, and empties the buffer; the notify flag stays set
		// until clearGlobalVar.
		if ( LeptonScript.TRACE_SCENE_STATE && !globalVarsString.toString().equals("") )
		{
			execute(globalVarsString.toString());
			if ( globalVarsNotify ) UI.fireEvent("sceneStateChange");
			globalVarsString.delete(0,globalVarsString.length());
		}
	}
	
	/**
	 * Starts a fresh scene state: empties GLOBAL_VAR, allocates the assignment buffer and clears
	 * the notify flag.
	 */
	public static void clearGlobalVar()
	{
		GLOBAL_VAR.clear();
		globalVarsString = new StringBuffer(1024);
		globalVarsNotify = false;
	}
	
	private static StringBuffer precondBuffer = new StringBuffer(1000);
	/**
	 * Writes each script's precondition result into lepton.preconditions and fires scriptDone in
	 * one script. MULTI_SCRIPT selects scriptsArray; otherwise the scripts of Lepton.MODEL are
	 * used. The shared buffer is emptied after sending, so the next call starts clean.
	 */
	public static void passPreconditions()
	{
		double t0 = Lepton.getTime();
		
		if ( LeptonScript.MULTI_SCRIPT )
		{
			int nscr = LeptonScript.scriptsArray.length;
			for ( int j=0; j<nscr; j++ )
			{
				LeptonScript script = LeptonScript.scriptsArray[j];
				precondBuffer.append("lepton.preconditions['"+script.scriptID+"'] = "+script.testPreconditions()+";");
			}
		}
		else
		{
			Enumeration<String> e = Lepton.MODEL.scripts.keys();
			while(e.hasMoreElements())
			{
				String scriptID = e.nextElement();
				LeptonScript script = Lepton.MODEL.scripts.get(scriptID);
				precondBuffer.append("lepton.preconditions['"+scriptID+"'] = "+script.testPreconditions()+";");
			}
		}
		precondBuffer.append("lepton.fireEvent('scriptDone');");
		execute(precondBuffer.toString());
		precondBuffer.delete(0,precondBuffer.length());
		
		Log.w(TAG, "passPreconditions time="+(Lepton.getTime()-t0));
	}
	
	public static void postSceneChange()
	{
		fireEvent("sceneStateChange");
	}
	
	/**
	 * Converts hotspot screen positions to page units and updates each hotspot in one script, e.g.
	 * screenX 300 with scaledDensity 3 reports 100; hidden hotspots get zeros and false. It then
	 * marks the scene stable.
	 */
	public static void reportVisibleHotspots()
	{
		String c = "";

		// scaleX and scaleY start at 1 and keep their last value when scaled density is off.
		if ( USE_SCALED_DENSITY )
		{
			scaleX = Lepton.scaledDensity;
			scaleY = Lepton.scaledDensity;
		}
		
		for ( int j=0; j<LeptonHotspot.hotspotCount; j++ )
		{
			LeptonHotspot h = Lepton.hotspots.get(j);
			if ( h.visible ) c += "lepton.updateHotspot('"+h.hotspotID+"',"+h.screenX/scaleX+","+h.screenY/scaleY+","+h.screenRadius/scaleX+",true);\n";
			else c += "lepton.updateHotspot('"+h.hotspotID+"',0,0,0,false);\n";
		}

		Log.d(TAG, c);
		UI.execute(c);
		UI.setSceneStable(true);
	}
	
	/**
	 * Acts only on a change: becoming stable fires sceneStable, and becoming unstable hides the
	 * hotspots and fires sceneChanging.
	 */
	public static void setSceneStable( boolean stable )
	{
		if ( stable!=sceneStable )
		{
			if ( stable ) fireEvent("sceneStable");
			else execute("lepton.updateHotspots(false); lepton.fireEvent('sceneChanging');");
			sceneStable = stable;
		}
	}

	/**
	 * Tests each comma-separated scheme by resolving an ACTION_VIEW on '<scheme>://index.html',
	 * then fires handledURIs with the resolvable schemes separated by spaces. For example,
	 * 'foo,bar' with only foo handled gives handledURIs(foo).
	 */
	private static void checkURIHandled(String list)
	{
		String[] array = list.split(",");
		String res = "";
		for (int j=0; j<array.length; j++) {
			String uri = array[j] + "://index.html";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			ComponentName component = intent.resolveActivity(Lepton.activity.getPackageManager());
			if (component !=null)
			{
				if (res.equals("")) res = array[j];
				else res += " "+array[j];
			}
		}
		String command = "handledURIs(" + res + ")";
		Log.w(TAG, list+"\n"+command);
		UI.fireEvent(command);
	}

	/**
	 * Hand-off from postLiveSegment to its UI-thread runnable.
	 */
	private static String postLiveSegment;
	private static float postPercent;
	
	/**
	 * Publishes a segment's progress to the page and blocks, polling every 16 ms, until the UI
	 * thread has sent it; the runnable signals this by clearing postLiveSegment. It must not run
	 * on the UI thread, where the posted runnable could never execute. synchronized stops a second
	 * caller from overwriting the values before they are sent.
	 */
	public static synchronized void postLiveSegment( String name, float percent )
	{
		postLiveSegment = name;
		postPercent = percent;
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run()
			{
				String command = "lepton.liveSegmentStatus['" + postLiveSegment + "']=" + postPercent + ";";
				UI.execute(command);
				UI.fireEvent("liveUpdate(" + postLiveSegment + ")");
				postLiveSegment = null;
			}
		});
		while ( postLiveSegment!=null )
		{
			// Wait until command reaches the UI
			ContentManagerQS.waitms(16);
		}
	}
	
	/**
	 * Regex that closes the temporary browser; null means normal link handling in
	 * shouldOverrideUrlLoading.
	 */
	private static String pattern = null;
	/**
	 * Replaces the activity's content with a separate web view showing url, and keeps ptrn so that
	 * shouldOverrideUrlLoading can close the view when a link fully matches.
	 */
	private void temporaryBrowser( String url, String ptrn )
	{
		pattern = ptrn;
		Lepton.activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if ( temporaryView==null )
				{
					temporaryView = new LeptonWebView( Lepton.views.getContext() );
					Log.d(TAG,"temporaryView created");
				}
				Lepton.activity.setContentView(temporaryView);
				Log.d(TAG,"Lepton.activity.setContentView called");
				Log.d(TAG,"temporaryView brought to front load url="+url);
				temporaryView.loadUrl(url);
				temporaryView.setVisibility(View.VISIBLE);
			}
		} );
	}
	
	/**
	 * Restores Lepton.views as the content, reports e to the page and drops the temporary view.
	 */
	private void temporaryBrowserHide( final String e )
	{
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run()
			{
				Lepton.activity.setContentView(Lepton.views);
				UI.fireEvent(e);
				temporaryView = null;
			}
		} );
	}

	/**
	 * Runnable posted to the UI thread that evaluates one script in webView; the shared
	 * commandExecutor instance drains commandQueue instead.
	 */
	private static class Command implements Runnable,
					      ValueCallback<String>
	{
		static String cmnd;
		private String command;
		public Command (String command)
		{
			this.command = command;
		}

		public void run()
		{
			// Identity check: only commandExecutor drains the queue, in order, and it stops if
			// webView is null.
			if ( this==commandExecutor )
			{
				while ( !commandQueue.isEmpty() && webView!=null ) webView.evaluateJavascript( commandQueue.remove(0), null );
				return;
			}
			if ( command!=null && webView!=null )
				webView.evaluateJavascript( command, null );
		}
		
		/**
		 * Treats a JSON-encoded JavaScript result as a command. null or an empty string is
		 * ignored; otherwise the surrounding quotes are stripped and escaped newlines and quotes
		 * are restored, so a quoted touchend 1 becomes the command touchend 1.
		 */
		public void onReceiveValue( String val )
		{
			if ( val.equals("null") || val.equals("\"\"") ) return;
			// execute returned value as a JS command
			if ( val.startsWith("\"") ) val = val.substring(1,val.length()-1);
			val = val.replace("\\n", "\n").replace("\\\""  ,  "\"");
			thisJSInterface.exec(val);
		}
	}
	
	/**
	 * The one instance that run recognises as the queue drainer; its own command text is empty.
	 */
	private static Command commandExecutor = new Command("");
    /**
     * Scripts waiting for commandExecutor; being a Vector lets getCommands add while the UI thread
     * removes.
     */
    private static Vector<String> commandQueue = new Vector<String>();
    private static int nnn = 0;

	/**
	 * Defines lepton.setVRImageLayer in the page so that it sends 'setVRImageLayer <imageID>
	 * <layer>' through lepton.exec, matching the apiMap entry.
	 */
	public static void makeAPatch()
	{
		String patch =
				"    if ( lepton ) lepton.setVRImageLayer = function( imageID, layer )\n" +
				"    {\n" +
				"        var command = \"setVRImageLayer \"+imageID+\" \"+layer;\n" +
				"        lepton.exec(command);\n" +
				"    }\n\n";

		Log.w(TAG, patch);
		UI.execute(patch);
	}

	/**
	 * Logs the message and shows it in the page console. It is sent immediately so it is not held
	 * in the SINGLE_INTERACTION buffer, and the message sits inside single quotes.
	 */
	public static void printError(String msg)
	{
		Log.e("Lepton",msg);
		execute("console.error('"+msg+"')", true);
	}
	
}
