package com.brivorio.android.lepton;

import android.app.Dialog;

/**
 * The indicator shown while content loads. Lepton.onDestroy hides it so that no window of the
 * destroyed activity is left on screen.
 */
public class LoadingIndicator
{
	private static Dialog indicator = null;    // the indicator on screen, if any

	public static void hide()
	{
		if (indicator != null)
		{
			indicator.dismiss();
			// Cleared so that a second hide() does not dismiss the same dialog again.
			indicator = null;
		}
	}
}
