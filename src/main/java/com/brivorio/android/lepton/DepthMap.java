package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

public class DepthMap {

    private static String TAG = "Lepton";

    // When true, the depth map is read only for the region around the measured line,
    // otherwise for the full screen.
    private static boolean VAR_SIZE_DEPTH_MAP = true;

    // Range to measure depth, in normalized screen coordinates 0..1
    private static float initX0;
    private static float initY0;
    private static float initX1;
    private static float initY1;

    /**
     * Bounding box of the measured line in framebuffer pixels, padded by 5 on each side; dmap()
     * and the region read both depend on these.
     */
    private static int DX;
    private static int DY;
    private static int DW;
    private static int DH;


   /**
    * Coordinates are normalized 0..1. A line that is nearly vertical or horizontal (difference
    * under 0.03) is snapped to exactly vertical or horizontal by averaging, so the scan in
    * getMeasurement() stays on one pixel column or row.
    */
   public static void initMeasure(float x0, float y0, float x1, float y1) {

        initX0 = x0;
        initY0 = y0;
        initX1 = x1;
        initY1 = y1;

        // auto adjust
        float ADJUSTMENT_THRESHOLD = 0.03f;
        if (Math.abs(x0 - x1) < ADJUSTMENT_THRESHOLD) {
            initX0 = initX1 = (x0 + x1) / 2;
        } else if (Math.abs(y0 - y1) < ADJUSTMENT_THRESHOLD) {
            initY0 = initY1 = (y0 + y1) / 2;
        }

        LeptonRenderer.INIT_RENDER_DEPTH = true;

       if (VAR_SIZE_DEPTH_MAP) {

           DX = ((int) (Math.min(initX0, initX1) * LeptonRenderer.framebufferWidth)) - 5;
           if (DX < 0) {
               DX = 0;
           }

           // Width is computed from the clamped DX, so a left edge clamped at 0 widens the box.
           // For example, min x 0.1 and max x 0.3 on a 1000 px wide buffer give DX=95 and
           // DW=305-95=210. The right and bottom edges are not clamped against the framebuffer
           // size.
           DW = (((int) (Math.max(initX0, initX1) * LeptonRenderer.framebufferWidth)) + 5) - DX;

           DY = ((int) (Math.min(initY0, initY1) * LeptonRenderer.framebufferHeight)) - 5;
           if (DY < 0) {
               DY = 0;
           }

           DH = (((int) (Math.max(initY0, initY1) * LeptonRenderer.framebufferHeight)) + 5) - DY;

           Log.e(TAG, "initMeasure DX=" + DX + " DY=" + DY + " DW=" + DW +
                   " DH=" + DH);

       }
    }

    /**
     * Returns the relative depth 0..1 at screen pixel (x, y), where y counts from the top. The
     * pixel must lie inside the region that the last renderDepthForMeasure() read back, or the
     * index falls outside the pixel data.
     */
    public static float dmap(int x, int y) {

        int i = 0;

        if (VAR_SIZE_DEPTH_MAP) {

            int X = x - DX;
            int Y = y - DY;


            // glReadPixels fills rows from the bottom up, so the row is flipped. With DH=20, Y=0
            // maps to row 19 of the region.
            i = ((DH - Y) - 1) * DW + X;



        } else {
            i = (LeptonRenderer.framebufferHeight - y - 1) * LeptonRenderer.framebufferWidth + x;
        }

        float d;
        if (Lepton.ACCU_MEASURE) {
            // In accurate mode, two 8-bit channels each carry a 4-bit nibble, rounded back from
            // 0..255 to 0..15 and joined into one 8-bit depth. For example, channel values 255 and
            // 0 give b0=15 and b1=0, so b=240 and d is about 0.94.
            int b0 = (int) ((((LeptonRenderer.PIXEL_BUFFER[i] >> 8) & 0xff) / 255f) * 15 + 0.5f);
            int b1 = (int) ((((LeptonRenderer.PIXEL_BUFFER[i] >> 16) & 0xff) / 255f) * 15 + 0.5f);
            int b = (b0 << 4) | b1;
            d = b / 255f;
        } else {
            // The low-precision depth is the single byte at bits 16..23 of the packed pixel.
            d = ((LeptonRenderer.PIXEL_BUFFER[i] >> 16) & 0xff) / 255f;
        }
        return d;
    }

    /**
     * Renders the scene once with the depth shader, reads back the pixels (the measured region or
     * the full screen), runs the measurement, then returns to normal rendering. It must run on the
     * GL thread after initMeasure().
     */
    public static void renderDepthForMeasure() {
        Shaders.useProgram(Shaders.DEPTH_SHADER);

        // Uniforms
        // renderer and model uniforms doesn't change

        // Attributes
        // renderer attributes

        // use scene min/max z
        Uniforms.setUniform1f(Uniforms.minZ, Lepton.GLOBAL_MIN_Z);
        Uniforms.setUniform1f(Uniforms.maxZ, Lepton.GLOBAL_MAX_Z);

        // depth buffer needed here
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // disable transparency and blend
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
        // clear screen to nearest z
        GLES20.glClearColor(0, 0, 0, 0);
        // A clear to 0 marks empty pixels. getMeasurement() treats depth 0 as "nothing here" and
        // skips it.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // render with depth
        Lepton.renderer.render();

         if (VAR_SIZE_DEPTH_MAP) {

            int bufferSize = DW * DH;
            Log.e(TAG, "buffersize=" + bufferSize);



             // The buffer only grows and is reused between measurements, so its length can be
             // larger than the current region.
             if (LeptonRenderer.PIXEL_BUFFER == null || LeptonRenderer.PIXEL_BUFFER.length < bufferSize) {
                 LeptonRenderer.PIXEL_BUFFER = new int[bufferSize];
             }

            int dx = DX;
            // The region is converted from a top-origin box to GL's bottom-origin window
            // coordinates.
            int dy =  LeptonRenderer.framebufferHeight - (DY + DH);

            GLES20.glReadPixels(dx, dy , DW, DH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                    IntBuffer.wrap(LeptonRenderer.PIXEL_BUFFER));

        } else {

            int bufferSize = LeptonRenderer.framebufferWidth * LeptonRenderer.framebufferHeight;
            if (LeptonRenderer.PIXEL_BUFFER == null || LeptonRenderer.PIXEL_BUFFER.length < bufferSize) {
                LeptonRenderer.PIXEL_BUFFER = new int[bufferSize];
            }

            int dx = 0;
            int dy = 0;

            GLES20.glReadPixels(dx, dy, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE,
                    IntBuffer.wrap(LeptonRenderer.PIXEL_BUFFER));

        }

        getMeasurement();

        // switch back to normal render mode
        LeptonRenderer.RENDER_DEPTH = false;
        LeptonRenderer.clear(true);

        Shaders.useProgram(Shaders.MAIN_SHADER);
    }

    private static float getZ(int x, int y) {
        // get point in the depth map
        float relZ = dmap(x, y);

        // map the relative depth back into model space z
        return Lepton.GLOBAL_MIN_Z + (Lepton.GLOBAL_MAX_Z - Lepton.GLOBAL_MIN_Z) * relZ;
    }

    private static void getXYZ(int scrX, int scrY, float[] xyz) {

        // get point in the depth map
        float relZ = dmap(scrX, scrY);

        // map the relative depth back into model space z
        float z = Lepton .GLOBAL_MIN_Z + (Lepton.GLOBAL_MAX_Z - Lepton.GLOBAL_MIN_Z)
                * relZ;

        float fov = LeptonView.CAMERA.fov;

        // This is the visible width at depth z for the camera field of view. It is divided by the
        // framebuffer height below to give the world size of one pixel.
        float scrW = (float) (Math.abs(z) * 2 * Math.tan(fov / 2 * Lepton.DEG_TO_RAD));

        // NOTE: aspectScale is applied before aspectRatio
        float aspectScale = Lepton.currAspectScale;
        // Rescales y so the toolbar strip, which is excluded from the viewport, does not distort
        // vertical distances.
        float toolbarCoef = (float) LeptonRenderer.framebufferHeight
                / ((float) LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);
        float aspectRatio = (float) LeptonRenderer.framebufferWidth
                / ((float) LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);
        float pixelW = scrW / ((float) LeptonRenderer.framebufferHeight);

        xyz[0] = (float) (scrX - (LeptonRenderer.framebufferWidth / 2))
                * pixelW / aspectScale / aspectRatio;
        xyz[1] = (float) (scrY - (LeptonRenderer.framebufferHeight / 2))
                * pixelW / aspectScale / aspectRatio * toolbarCoef;
        xyz[2] = z;

    }

    static private float[] xyz0 = new float[3];
    static private float[] xyz1 = new float[3];

    /**
     * Takes screen pixel endpoints and returns the 3D distance scaled by the model's mm factor. It
     * shares the static xyz0 and xyz1 buffers, so it must not be called concurrently.
     */
    public static float getDist(int x0, int y0, int x1, int y1) {
        getXYZ(x0, y0, xyz0);
        getXYZ(x1, y1, xyz1);

        float dist = (float) Math.sqrt((xyz0[0] - xyz1[0]) * (xyz0[0] - xyz1[0])
                + (xyz0[1] - xyz1[1]) * (xyz0[1] - xyz1[1])
                + (xyz0[2] - xyz1[2]) * (xyz0[2] - xyz1[2]));

        return Lepton.MODEL.mm * dist;
    }

    private static int scrx(float x) {
        return Math.round(LeptonRenderer.framebufferWidth * x);
    }

    private static int scry(float y) {
        return Math.round(LeptonRenderer.framebufferHeight * y);
    }

    /**
     * Walks the line in steps of 0.001 from each end toward the other. On each side it keeps the
     * last point whose relative depth differs from the current one by more than 0.01, and it stops
     * after more than 3 successive low-contrast samples. An event is fired only when both ends hit
     * geometry.
     */
    private static void getMeasurement() {
        int scrX0 = 0;
        int scrY0 = 0;
        int scrX1 = 0;
        int scrY1 = 0;
        float Z0 = 0;
        float Z1 = 0;
        float relZ0 = 0;
        float relZ1 = 0;

        // start scanning the depth map in the vicinity in the drawn measurement
        float x0 = initX0;
        float y0 = initY0;
        float x1 = initX1;
        float y1 = initY1;

        boolean z0found = false;
        boolean z1found = false;

        float a;
        int skipCount = 0;

        // scan start side to end side until found the first measure point
        for (a = 0; a <= 1.0f; a += 0.001f) {

            float rx = (1 - a) * x0 + a * x1;
            float ry = (1 - a) * y0 + a * y1;
            int x = scrx(rx);
            int y = scry(ry);

            // if there's nothing in depthmap, skip, no need to check
            if (dmap(x, y) == 0) {

                continue;

            } else {

                if (!z0found) {
                    skipCount = 0;
                    scrX0 = x;
                    scrY0 = y;
                    Z0 = getZ(x, y);
                    // cache relative depth for the contrast check
                    relZ0 = dmap(x, y);
                    z0found = true;
                } else {

                    // same as first point, skip
                    if (x == scrX0 && y == scrY0)
                        continue;


                    // check relative depth against first point
                    // if not sufficient different, skip
                    float znext = dmap(x, y);
                    if (Math.abs(znext - relZ0) > 0.01) {

                        // replace z0 with new point which has better contrast
                        // new point will be first point until end side
                        scrX0 = x;
                        scrY0 = y;
                        relZ0 = znext;
                        Z0 = getZ(x, y);

                        skipCount = 0;
                    } else {
                        skipCount++;
                        // if too much continuous immediate poor contrast points found,
                        // assume we are out of range
                        if (skipCount > 3) {
                            break;
                        } else {
                            continue;
                        }
                    }
                }
            }
        }

        // again from end side to start side to find the second measure point
        for (a = 1.0f; a >= 0; a -= 0.001f) {

            float rx = (1 - a) * x0 + a * x1;
            float ry = (1 - a) * y0 + a * y1;
            int x = scrx(rx);
            int y = scry(ry);

            // if there's nothing in depthmap, skip, no need to check
            if (dmap(x, y) == 0) {

                continue;
            } else {

                if (!z1found) {
                    skipCount = 0;
                    scrX1 = x;
                    scrY1 = y;
                    Z1 = getZ(x, y);
                    // cache relative depth for contrast check
                    relZ1 = dmap(x, y);
                    z1found = true;
                } else {

                    // same as second point, skip
                    if (x == scrX1 && y == scrY1)
                        continue;


                    // check relative depth against second point
                    // if not sufficient different, skip
                    float znext = dmap(x, y);
                    if (Math.abs(znext - relZ1) > 0.01) {

                        // replace z1 with new point which has better contrast
                        // new point will be second point until start side
                        scrX1 = x;
                        scrY1 = y;
                        relZ1 = znext;
                        Z1 = getZ(x, y);
                        skipCount = 0;
                    } else {
                        skipCount++;
                        // if too much continuous immediate poor contrast points found,
                        // assume we are out of range
                        if (skipCount > 3) {
                            break;
                        } else {
                            continue;
                        }
                    }
                }
            }
        }

        // two points found
        if (z0found && z1found) {
            // The distance is computed from raw pixels before they are divided by scaled density
            // for the UI event.
            float dist = getDist(scrX0, scrY0, scrX1, scrY1);
            if (UI.USE_SCALED_DENSITY) {
                scrX0 = (int)(scrX0 / Lepton.scaledDensity);
                scrY0 = (int)(scrY0 / Lepton.scaledDensity);
                scrX1 = (int)(scrX1 / Lepton.scaledDensity);
                scrY1 = (int)(scrY1 / Lepton.scaledDensity);
            }
            String event = "measure(" + scrX0 + "," + scrY0 + "," + Math.abs(Z0)
                    + "," + scrX1 + "," + scrY1 + "," + Math.abs(Z1) + ","
                    + dist + ")";
            UI.fireEvent(event);
        }


    }

}
