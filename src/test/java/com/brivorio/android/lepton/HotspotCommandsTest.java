package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Hotspots on the sample product (a 320x470 view). Robolectric's GL reads back no pixels, so only
// a hotspot marked always visible is found on the screen; the others are reported hidden.
@RunWith(RobolectricTestRunner.class)
public class HotspotCommandsTest {

    /**
     * x 160 is half the 320 px width. The apex sits above the centre, so y is less than 235.
     */
    private static final String TIP_SEEN = "lepton.updateHotspot('tip',160.0,186.0,0.0,true);\n";

    @After
    public void clearHotspots() {
        Lepton.hotspots.clear();
        LeptonHotspot.hotspotCount = 0;
        LeptonRenderer.FLOOR_CHECK_DISABLED = false;
        LeptonRenderer.trackCount = 0;
    }

    @Before
    public void start() throws Exception {
        clearHotspots();
        AppStarter.startWithSample();
        // Drops the startup scripts, so only this test's events are matched.
        PageLog.scripts.clear();
    }

    private static void exec(String command) {
        AppStarter.send(command);
    }

    private static void frames(int n) {
        for (int j = 0; j < n; j++)
            AppStarter.frame();
    }

    /** The events "update(..)" sent to the page: the positions of the hotspots tracked together. */
    private static List<String> updates() {
        List<String> list = new ArrayList<String>();
        for (String s : PageLog.scripts)
            if (s.startsWith("lepton.fireEvent(\"update("))
                list.add(s);
        return list;
    }

    @Test
    public void hotspotsReportedAndTrackedAsTheCameraMoves() {
        exec("hotspot tip body 0 40 0 3 true false");        // the apex, above the view's centre
        exec("hotspot pane glass 0 15 30 3 false false");
        exec("snapCamera");                                  // detection two frames on
        frames(2);
        // Both hotspots come in one script, in the order they were added: tip at its place, pane
        // hidden at 0,0.
        assertTrue(PageLog.scripts.contains(TIP_SEEN + "lepton.updateHotspot('pane',0,0,0,false);\n"));

        exec("trackhotspot tip");                            // one: every 3rd render of its object reports
        frames(1);
        assertTrue(PageLog.scripts.contains("lepton.fireEvent(\"trackHotspot('tip',160.0,186.0)\");"));

        exec("trackhotspot tip,pane");                       // several: every 3rd frame, those that moved
        frames(3);
        assertEquals(1, updates().size());
        // The string is also the assert's message, so a failure shows what was sent.
        assertTrue(updates().get(0), updates().get(0).matches("lepton.fireEvent\\(\"update\\(pane [0-9.]+ [0-9.]+\\)\"\\);"));
        exec("setCamera undefined undefined undefined undefined 40 30");
        exec("snapCamera");
        frames(3);
        assertEquals(2, updates().size());
        String moved = updates().get(1);
        assertTrue(moved, moved.matches("lepton.fireEvent\\(\"update\\(tip 160.0 [0-9.]+ pane [0-9.]+ [0-9.]+\\)\"\\);"));
        // Pane's coordinates must differ after the camera turn.
        assertNotEquals(updates().get(0).replaceAll(".*pane ", ""), moved.replaceAll(".*pane ", ""));

        // the camera is below the floor (phi > 0): its reflection is drawn only without the check
        assertEquals(0, Lepton.REFL_TRI_COUNT);
        exec("disablefloorcheck true");
        frames(1);
        assertEquals(6, Lepton.REFL_TRI_COUNT);
    }

    @Test
    public void hotspotWithoutPositionIsLeftOutOfTheReports() {
        // Only one coordinate: the hotspot is not counted, so the count below stays 2.
        exec("hotspot bad body 1");                          // the constructor catches and logs it
        exec("hotspot tip body 0 40 0 3 true false");
        exec("hotspot pane glass 0 15 30 3 false false");
        exec("snapCamera");
        frames(2);
        assertEquals(2, LeptonHotspot.hotspotCount);
        assertTrue(PageLog.scripts.contains(TIP_SEEN + "lepton.updateHotspot('pane',0,0,0,false);\n"));
    }
}
