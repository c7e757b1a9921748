/*
 * Data holder for one reconstructed polygon: 2D vertices, a layer code matching one of the three
 * constants, whether it is closed, and its area.
 */
package com.google.atap.tango.reconstruction;

import java.util.List;

/** 3D Reconstruction Library's Data Structure for an output polygon. */
public class TangoPolygon {
    public static final int TANGO_3DR_LAYER_SPACE = 0;
    public static final int TANGO_3DR_LAYER_WALLS = 1;
    public static final int TANGO_3DR_LAYER_FURNITURE = 2;

    public List<float[]> vertices2d;
    public int layer;
    public boolean isClosed;
    public double area;

    @Override
    public String toString () {
        String ret = "TangoPolygon[";
        ret += isClosed?"closed":"open";
        ret += "," + layer + "," + area + "|";
        // vertices2d must be non-null, and each vertex is printed from its first two values.
        for(float[] vertex2d: vertices2d) {
            ret += "(" + vertex2d[0] + "," + vertex2d[1] + "),";
        }
        ret += "]";
        return ret;
    }
}
