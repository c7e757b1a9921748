package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;

/**
 * A texture image of a TangoMesh: RGB8 pixels, three bytes each, stride pixels per row.
 */
public class TangoTexture {
    public int width;
    public int height;
    /**
     * Pixels per row in data, so row r starts at byte r * stride * 3.
     */
    public int stride;
    public ByteBuffer data;
}
