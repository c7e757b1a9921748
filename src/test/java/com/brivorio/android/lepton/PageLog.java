package com.brivorio.android.lepton;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Every script the app evaluates on the page, in order (Robolectric's WebView keeps only the last). */
@Implements(WebView.class)
public class PageLog extends ShadowWebView
{
	/**
	 * Static and shared by every test; tests clear it before looking for a script.
	 */
	public static final List<String> scripts = new ArrayList<String>();

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback)
	{
		scripts.add(script);
		// The script is recorded, then passed on, so getLastEvaluatedJavascript keeps working.
		super.evaluateJavascript(script, callback);
	}
}
