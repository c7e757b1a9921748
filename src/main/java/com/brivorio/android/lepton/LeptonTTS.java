/*
 * Wraps one Android text-to-speech engine in static state and exposes it to the web view's script.
 * installTTSAPI creates the engine with this class as its init listener, then starts a thread that
 * waits one second and, if initialization succeeded, defines script functions calling the
 * leptontts bridge. speak queues text and remembers the script's onend callback.
 * checkForCompletion must be polled: it turns starting into started once speech begins, and runs
 * the callback once speech ends.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

public class LeptonTTS implements TextToSpeech.OnInitListener, Runnable 
{
	private	static String  TAG = "TTS";

	public	static TextToSpeech tts;
	public  static boolean ttsOK = false;
	public	static String onend;
	private	static LeptonTTS thisLeptonTTS;
	/**
	 * starting means speech was requested but not yet seen speaking; started means it has been
	 * seen speaking and onend is still owed.
	 */
	private static boolean	starting = false;	
	private static boolean	started = false;	

	LeptonTTS(Context a)
	{	
		Log.e(TAG, "Create LeptonTTS ttsOK=" + ttsOK);
		if (ttsOK==false) {
			tts = new TextToSpeech(a, this);
			Log.e(TAG, "LeptonTTS created");
			thisLeptonTTS = this;
		}
	}

	public void onInit(int status) 
	{
		Log.e(TAG, "LeptonTTS onInit status=" + status);
		if (status == TextToSpeech.SUCCESS) {
			ttsOK = true;
			Log.w(TAG, "LeptonTTS initialized");
		}
		else {
			Log.e(TAG, "LeptonTTS initialization failed");
			ttsOK = false;
		}
	}



	public static void installTTSAPI() {
		Log.e(TAG, "installTTSAPI called ttsOK=" + ttsOK);
		if (UI.webView == null) {
			Log.e(TAG, "installTTSAPI ignored as WebView does not exist");
		}
		else {
			if (ttsOK==false ) {
				// A new engine is only created while ttsOK is false; otherwise the thread reuses
				// the earlier instance.
				new LeptonTTS(VR_Activity.activity);
			}
			(new Thread(thisLeptonTTS)).start();
		}
	}



	public void run()
	{
		try 
		{
			// Gives onInit time to report. If the engine is still not ready after one second, the
			// script API is not installed.
			Thread.sleep(1000);
			if (!ttsOK || UI.webView == null) return;
			//	Define callable methods.
			UI.execute("function canSpeak() { return true; }");
			UI.execute("function abortSpeech() { leptontts.abortSpeech(); }");
			UI.execute("function sayText( text, onend ) { leptontts.sayText(text,onend.toString()); }");
			Log.w(TAG, "LeptonTTS API installed");
		} 
		catch (InterruptedException e) {
			System.err.println(e);
		}
	}
		
	public static void interrupt() 
	{
		if (ttsOK && tts != null && tts.isSpeaking()) 
		{
			tts.stop();
			started = false;
			Log.e(TAG, "LeptonTTS calls onend handler: " + onend);
			UI.execute(onend);
		}
	}

	//	Check current speech state.
	
	public static void checkForCompletion()
	{
		if (tts != null && ttsOK) 
		{
			
			if (starting && tts.isSpeaking()) {
				starting = false;
				started = true; 
			}
			if (started && !tts.isSpeaking()) {
				Log.e(TAG, "LeptonTTS calls onend handler: " + onend);
				UI.execute(onend);
				started = false;
			}
		}
	}
	
	public static void shutdown() 
	{
		if (tts != null) tts.shutdown();
		tts = null;
		ttsOK = false;
		Log.e(TAG, "LeptonTTS shutdown");
	}


	
	//	Speak a text now, without waiting. With override it interrupts the currently spoken text.
	
	public static void speak(String text, String onend, Boolean override) 
	{
		if (ttsOK) 
		{
			// A speech that is still playing and about to be overridden gets its onend handler run
			// before the new handler replaces it.
			if (override && started) 
				if (tts.isSpeaking()) 
					{
					Log.e(TAG, "LeptonTTS calls onend handler: " + LeptonTTS.onend);
					UI.execute(LeptonTTS.onend);
					started = false;
					}

			//	Onend in the form of  "function onend() { function reference }"
			LeptonTTS.onend = onend.substring(9);
			LeptonTTS.onend = LeptonTTS.onend.substring(0, LeptonTTS.onend.indexOf(" "));
			Log.e(TAG, "LeptonTTS speak: " + text);
			if (override)
				tts.speak(text, TextToSpeech.QUEUE_FLUSH,  null);
			else
				tts.speak(text, TextToSpeech.QUEUE_ADD,  null);
			starting = true;
		}
	}
}
