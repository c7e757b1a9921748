package com.brivorio.android.lepton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): serves the sample product from the content server stand-in on a free
 * loopback port (or -Dlepton.port=PORT), launches Lepton with its leptonqa URL, lets it download
 * the content and load the page and the model, and prints what came up.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Port 0 picks a free port. Integer.getInteger gives 0 when the property is absent or not
		// a number.
		AppStarter app = new AppStarter(AppStarter.SAMPLE, Integer.getInteger("lepton.port", 0));
		try {
			app.start();
			System.out.println(app.summary());
		} finally {
			// Stops the server even when the start throws.
			app.stop();
		}
	}
}
