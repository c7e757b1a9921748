package com.brivorio.android.lepton;

import android.graphics.Canvas;
import android.view.View;
import android.webkit.ValueCallback;

/**
 * The web view of the UI as UI.webView holds it. LeptonWebView implements it, mostly through the
 * methods it inherits from WebView.
 */
public interface LeptonWebViewInt
{
	/**
	 * The View itself. The other methods mirror WebView and View signatures, so LeptonWebView
	 * satisfies them by inheritance.
	 */
	View getWebView();
	String getFolder();
	String getUrl();
	void loadUrl(String url);
	void loadData(String data, String mimeType, String encoding);
	void evaluateJavascript(String script, ValueCallback<String> resultCallback);
	void addJavascriptInterface(Object object, String name);
	void onPause();
	void onResume();
	void draw(Canvas canvas);
	void setScaleX(float scaleX);
	void setScaleY(float scaleY);
	void setTranslationX(float translationX);
	void setTranslationY(float translationY);
}
