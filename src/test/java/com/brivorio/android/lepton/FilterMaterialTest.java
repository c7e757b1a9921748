/*
 * Parses a one-sequence model from an XML string, with Lepton.MODEL as the SAX handler. It then
 * moves the sequence to its midpoint and checks the filter interpolated onto the paint material.
 * Lepton.MODEL is static, so a fresh model is set first and nulled at the end.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class FilterMaterialTest {
    private static final String XML = "<lepton><sequences><sequence id='tint' object='car' length='2'>"
            + "<waypoint wp='0' mask='16'><filter-material><select material='paint'/>"
            + "<curve channel='r' points='0 0 1 0.5'/><curve channel='gb' points='0 0.2 0.5 0.2 1 1'/></filter-material></waypoint>"
            + "<waypoint wp='1' mask='16'><filter-material><select material='paint'/></filter-material></waypoint>"
            + "</sequence></sequences></lepton>";

    @Test
    public void waypointFilterParsedFromXmlIsInterpolatedOntoItsMaterial() throws Exception {
        Lepton.MODEL = new LeptonModel();
        LeptonMaterial paint = new LeptonMaterial("paint");
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(XML)), Lepton.MODEL);
        assertEquals(1, Lepton.MODEL.hasFilterMaterials);

        LeptonSequence seq = Lepton.MODEL.sequences.get("tint");
        seq.setCurrentP(0.5f);
        FilterMaterial f = paint.filterMaterial;
        assertSame(seq.currentFilterMaterial, f);
        // half way from the parsed curves to the identity of the second waypoint
        assertEquals((0.5f + 1f) / 2, f.curve[0][255], 1e-6f);
        // At 64/255, about 0.25, the gb curve is flat at 0.2 and the identity is 0.25, so the mean
        // is about 0.225.
        assertEquals((0.2f + 0.25f) / 2, f.curve[1][64], 0.01f);
        // At 191/255, about 0.75, the gb curve is 0.2 + 0.5 * 0.8 = 0.6 and the identity is 0.75,
        // so the mean is about 0.675.
        assertEquals((0.6f + 0.75f) / 2, f.curve[2][191], 0.01f);
        assertEquals(true, f.colorCurveSet);
        Lepton.MODEL = null;
    }
}
