package com.brivorio.android.lepton;

import android.webkit.JavascriptInterface;

//	Interface TTS for JavaScript

public class LeptonTTSInterface 
{
	@JavascriptInterface

	//	Say the text and call the onend function.
	
	public void sayText(String text, String onend) 
	{
		// Always overrides, so each call flushes the previous speech.
		LeptonTTS.speak(text, onend, true);
	}

	@JavascriptInterface
	
	//	Abort the previous speech.
	
	public void abortSpeech() 
	{
		//	This is aborted before next sayText() call.
	}
	

}
