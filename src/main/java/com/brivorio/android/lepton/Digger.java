/*
 * Keeps a registry of diggers, each of which draws an object as flat gray into the alpha texture
 * of an image on a plane, through an off-screen framebuffer. createDigger registers a digger by ID
 * and records its image and plane. On its first successful call, setDigger resolves the object,
 * the plane's mesh, its UV extent and an orthographic projection onto the plane. renderDigger then
 * draws the object through that projection into the plane's UV region of the texture, and
 * afterwards restores the default framebuffer, depth state and viewport. pauseDigger, resetDigger
 * and releaseAll act on diggers by ID or on all of them at once.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * A digger is a projector of a texture into the depth axis of a given plane,
 * that changes the transparency (alpha channel) in the texture by a given
 * factor (0..1).
 *
 */
public class Digger {

    private static String TAG = "Lepton";

    public static boolean USE_DIGGER = true;

    /**
     * Set by createDigger once any digger has been registered.
     */
    public static boolean HAS_DIGGER = false;

    /**
     * When false, set() switches the plane's material to the AMP composite mode.
     */
    public static boolean DIGGER_IN_SHADER = false;



    /**
     * All diggers keyed by ID; calling createDigger again with the same ID replaces the earlier
     * entry.
     */
    public static Hashtable<String, Digger> diggers = new Hashtable<String, Digger>();

    /**
     * Image names of all created diggers; releaseAll empties it together with the other two maps.
     */
    public static HashSet<String> diggerImages = new HashSet<String>();

    /**
     * Digger image to digger plane mapping required for FBO for the image
     * attached to the plane.
     */
    public static Hashtable<String, String> diggerPlanes = new Hashtable<String, String>();

    /**
     * Becomes true only when set() passes every check, so setDigger keeps calling set() until it
     * succeeds.
     */
    private boolean isSet = false;

    private String diggerID;
    private LeptonObject object;
    private String objectID;
    private LeptonObject plane;
    private String planeID;
    private LeptonTexture texture;
    private float alpha = 0;
    /**
     * Per axis, true when the plane mesh has zero extent along it; set() rejects a plane that has
     * none.
     */
    private boolean[] perpendicular = new boolean[3];
    private float[] projectionTransform = new float[16];
    /**
     * Holds -1 until setFBO generates the framebuffer on the first unpaused render.
     */
    private int[] fbo = new int[1];
    private int alphaTextureID;
    private int alphaTextureWidth;
    private int alphaTextureHeight;
    private String imagename;
    private LeptonObject planeMeshObject;
    /**
     * Region of the alpha texture, in texels, that the plane's UV range covers; renderDigger draws
     * only into it.
     */
    private int viewportX0;
    private int viewportY0;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * U and V bounds taken from the plane mesh vertices in set(), then clamped to 0..1.
     */
    private float minU = Float.MAX_VALUE, maxU = Float.MIN_VALUE, minV = Float.MAX_VALUE, maxV = Float.MIN_VALUE;
    /**
     * Scratch matrices shared by every instance and overwritten on each render.
     */
    private static float[] tempMatrix0 = new float[16];
    private static float[] tempMatrix1 = new float[16];

    private float[] orthographicProjection = new float[16];
    /**
     * While true, renderDigger does nothing; setDigger clears it.
     */
    private boolean paused = false;
    /**
     * Makes the next render reload the image bitmap into the alpha texture and then clear the
     * flag.
     */
    private boolean reset = false;

    /**
     * Only records the IDs and image name; model lookups and GL objects are left to set() and
     * setFBO().
     */
    public Digger(String diggerID, String objectID, String planeID,
                   String imagename) {
        this.diggerID = diggerID;
        this.objectID = objectID;
        this.planeID = planeID;
        this.imagename = imagename;
        this.fbo[0] = -1;
    }

    /**
     * Registers the digger and maps its image to the plane; nothing is resolved against the model
     * until setDigger.
     */
    public static void createDigger(String diggerID, String objectID,
                                    String planeID, String imagename) {
        diggers.put(diggerID, new Digger(diggerID, objectID, planeID, imagename));
        diggerImages.add(imagename);
        diggerPlanes.put(imagename, planeID);
        HAS_DIGGER = true;
    }

    /**
     * Example: "1.5" is stored as 1 and "-2" as 0, while "abc" or "undefined" logs an error and
     * leaves the previous alpha in place.
     */
    public static void setDigger(String diggerID, String alphaString) {
        Digger digger = diggers.get(diggerID);
        if (digger == null) {
            UI.printError("Invalid diggerID " + diggerID + " in setDigger()");
        } else {
            float alpha = 0;
            boolean error = alphaString.equals("undefined");
            if (!error) {
                try {
                    alpha = Float.parseFloat(alphaString);
                } catch (final Exception e) {
                    error = true;
                }
            }
            if (error) {
                UI.printError("Invalid alpha " + alphaString + " in setDigger()");
            } else {

                if (alpha < 0) {
                    alpha = 0;
                }

                if (alpha > 1) {
                    alpha = 1;
                }

                digger.alpha = alpha;
                digger.paused = false;

                if (!digger.isSet)
                    digger.set();

            }
        }
    }

    /**
     * Both "undefined" and "true" pause the digger; any other string resumes it.
     */
    public static void pauseDigger(String diggerID, String pause) {
        Digger digger = diggers.get(diggerID);
        if (digger == null) {
            UI.printError("Invalid diggerID " + diggerID + " in pauseDigger()");
        } else {
            if (pause.equals("undefined")) {
                pause = "true";
            }

            digger.paused = pause.equals("true");
        }
    }

    public static void resetDigger(String diggerID) {
        Digger digger = diggers.get(diggerID);
        if (digger == null) {
            UI.printError("Invalid diggerID " + diggerID + " in resetDigger()");
        } else {

            // Only sets a flag; the texture reload happens on the GL thread inside the next
            // renderDigger.
            digger.reset = true;
        }

    }

    /**
     * Each failed check logs and returns with isSet still false, so a later setDigger runs the
     * whole lookup again.
     */
    private void set() {
        object = Lepton.MODEL.objects.get(objectID);
        if (object == null) {
            UI.printError("Invalid objectID " + objectID + " in setDigger()");
        } else {
            plane = Lepton.MODEL.objects.get(planeID);
            if (plane == null) {
                UI.printError("Invalid planeID " + planeID + " in setDigger()");
                return;

            }
            planeMeshObject = null;

            // A plane without its own mesh uses its first child that has one.
            if (!plane.hasMesh) {
                for (int j = 0; j < plane.children.length; j++) {
                    if (plane.children[j].hasMesh) {
                        planeMeshObject = plane.children[j];
                        break;
                    }
                }

            } else {

                planeMeshObject = plane;
            }

            planeMeshObject.isDiggerPlane = true;

            boolean nonParallel = true;
            for (int j = 0; j < 3; j++) {
                // Example: a mesh whose minXYZ[2] equals maxXYZ[2] lies in an XY plane, so
                // perpendicular[2] is true.
                perpendicular[j] = planeMeshObject.minXYZ[j] == planeMeshObject.maxXYZ[j];
                if (perpendicular[j])
                    nonParallel = false;
            }
            if (nonParallel) {
                UI.printError("Digger's plane must be perpendicular to some axes");
                return;
            }

            // find material
            // bound U and V extents

            Log.w(TAG, "**** Digger plane mesh " + planeMeshObject.vertices);

            // Vertices are laid out with a stride of 8 floats: position x, y, z at 0..2 and
            // texture u, v at 3..4.
            float[] vert = planeMeshObject.VERTEX_BUFFER;
            for (int j = 0; j < planeMeshObject.vertices; j++) {
                @SuppressWarnings("unused")
                float x = vert[j * 8 + 0];
                @SuppressWarnings("unused")
                float y = vert[j * 8 + 1];
                @SuppressWarnings("unused")
                float z = vert[j * 8 + 2];
                float u = vert[j * 8 + 3];
                float v = vert[j * 8 + 4];

                if (u < minU) {
                    minU = u;
                } else if (u > maxU) {
                    maxU = u;
                }
                if (v < minV) {
                    minV = v;
                } else if (v > maxV) {
                    maxV = v;
                }

            }

            LeptonMaterial mat = null;
            // the plane's one material (its texture is the digger image)
            if (planeMeshObject.matLen > 0) {
                int n = 0;
                for (int j = 0; j < planeMeshObject.matLen; j++) {
                    if (planeMeshObject.matCount[j] > 0) {
                        n++;
                        mat = Lepton.MODEL.materials.get(planeMeshObject.mat[j]);
                    }
                }
                if (n > 1) {
                    UI.printError("Digger's plane must have one only material");
                    return;
                }
            }

            // Clamping keeps the viewport inside the texture even when the UVs wrap beyond 0..1.
            if (minU < 0)
                minU = 0;
            if (maxU > 1)
                maxU = 1;
            if (minV < 0)
                minV = 0;
            if (maxV > 1)
                maxV = 1;

            if (mat == null) {
                UI.printError("Digger's plane must have a material");
                return;
            }

            if (!DIGGER_IN_SHADER && mat != null) mat.composite = LeptonMaterial.Composite.AMP;

            // The viewport is sized in the alpha texture's dimensions, because that texture is the
            // render target.
            int planeTextureWidth = mat.texture.alphaWidth;
            int planeTextureHeight = mat.texture.alphaHeight;

            Log.w(TAG, "this.minU=" + minU + " this.minV=" + minV + "this.maxU=" + maxU +
                    " this.maxV=" + maxV);

            // Example: minU 0.25, maxU 0.75 and a width of 512 give viewportX0 128 and
            // viewportWidth 256.
            viewportX0 = (int) Math.floor(minU * planeTextureWidth);
            viewportY0 = (int) Math.floor(minV * planeTextureHeight);
            viewportWidth = (int) ((maxU - minU) * planeTextureWidth);
            viewportHeight = (int) ((maxV - minV) * planeTextureHeight);

            float left, right, bottom, top;

            // Uses the two axes along which the plane has extent as screen X and Y and drops the
            // flat axis.
            if (perpendicular[0]) {
                // 1=X, 2=Y
                left = planeMeshObject.minXYZ[1];
                right = planeMeshObject.maxXYZ[1];
                bottom = planeMeshObject.minXYZ[2];
                top = planeMeshObject.maxXYZ[2];

            } else if (perpendicular[1]) {
                // 0=X, 2=Y
                left = planeMeshObject.minXYZ[0];
                right = planeMeshObject.maxXYZ[0];
                bottom = planeMeshObject.minXYZ[2];
                top = planeMeshObject.maxXYZ[2];

            } else {
                // 0=X, 1=Y
                left = planeMeshObject.minXYZ[0];
                right = planeMeshObject.maxXYZ[0];
                bottom = planeMeshObject.minXYZ[1];
                top = planeMeshObject.maxXYZ[1];
            }

            // Maps the plane's bounding rectangle onto the viewport; the very wide near and far
            // range keeps the object from being clipped along the plane's normal.
            MatrUtil.loadOrthographic(orthographicProjection, left, right, top, bottom, -1e6f, 100000f);

            isSet = true;
        }

    }

    public void renderDigger() {

        LeptonRenderer.checkGLError("Digger.renderDigger 0");

        // Nothing is drawn until set() has succeeded, or while the digger is paused.
        if (isSet && !paused) {

            if (reset) {

                // Texture unit 3 is used for the reload, and its previous binding is read first so
                // it can be put back afterwards.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                // save original texture
                int[] assignedTexture = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, assignedTexture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTextureID);

                LeptonTexture texture;
                texture = Lepton.MODEL.textures.get(imagename);
                // Overwrites the alpha texture with the image's bitmap, undoing earlier digging.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.bitmap, 0);

                // restore original texture
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, assignedTexture[0]);

                reset = false;

                Log.w(TAG, "***** Digger " + diggerID + " reset");
            }


            // The plane's inverse world transform expresses world coordinates in the plane's local
            // space, where the projection bounds were taken.
            MatrUtil.inverse(tempMatrix0, planeMeshObject.worldTransform);

            MatrUtil.multiply(tempMatrix1, tempMatrix0, object.worldTransform);

            // The shared projection matrix is overwritten here, so the object is projected
            // straight onto the plane rather than through the camera.
            MatrUtil.multiply(Lepton.PROJECTION_MATRIX, orthographicProjection, tempMatrix0);

            // set framebuffer to alpha texture for digging
            setFBO();
            // set uniforms ... digger specific and constant surface color

            setColor(alpha);

            // With blending off, each fragment replaces the texel instead of mixing with what is
            // already there.
            GLES20.glDisable(GLES20.GL_BLEND);

            GLES20.glColorMask(true, true, true, true);

            // no depth writes, no depth test
            GLES20.glDepthMask(false);
            // With depth off, every covered texel gets the alpha value, whatever order the
            // triangles are drawn in.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);

            LeptonMaterial.enableCullFace(true);

            LeptonRenderer.RENDER_DEPTH = true;

            // Restricts drawing to the plane's UV region of the alpha texture.
            GLES20.glViewport(viewportX0, viewportY0, viewportWidth, viewportHeight);

            object.render();

            Lepton.renderer.RENDER_DEPTH = false;

            // reset fbo to default, render in color
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // switch on color, depth
            GLES20.glColorMask(true, true, true, true);

            GLES20.glDepthMask(true);

            GLES20.glEnable(GLES20.GL_DEPTH_TEST);

            // Restores the on-screen viewport, which leaves out the toolbar height.
            GLES20.glViewport(0, 0, LeptonRenderer.framebufferWidth,
                    LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);

            LeptonRenderer.checkGLError("Digger.renderDigger 5");

        }
    }

    /**
     * Creates the framebuffer on the first call only, then binds it on every call.
     */
    private void setFBO() {
        if (fbo[0] == -1) {
            // generate a framebuffer
            GLES20.glGenFramebuffers(1, fbo, 0);
            // bind the framebuffer as the primary framebuffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);

            Log.w(TAG, "***** Get Alpha texture for FBO " + imagename);


            // The alpha texture ID and size are fetched once and kept for later resets and
            // renders.
            this.texture = Lepton.MODEL.textures.get(imagename);

            this.alphaTextureID = texture.getAlphaTexID();
            this.alphaTextureWidth = texture.alphaWidth;
            this.alphaTextureHeight = texture.alphaHeight;

            Log.w(TAG, "***** Alpha texture for FBO " + alphaTextureWidth + "x" + alphaTextureHeight);

            // attach alpha texture to framebuffer as the color attachment
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                    GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                    alphaTextureID, 0);

            // check to make sure we have a framebuffer at this stage
            int framebufferStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // An incomplete framebuffer is only logged; the FBO ID is kept and bound anyway.
            if (framebufferStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.e(TAG, "FBO ERROR = " + framebufferStatus);

                if (framebufferStatus == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT)
                    Log.e(TAG, "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");

                if (framebufferStatus == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS)
                    Log.e(TAG, "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");

                if (framebufferStatus == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT)
                    Log.e(TAG, "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");

                if (framebufferStatus == GLES20.GL_FRAMEBUFFER_UNSUPPORTED)
                    Log.e(TAG, "GL_FRAMEBUFFER_UNSUPPORTED");
                else
                    Log.e(TAG, "GL_FRAMEBUFFER_ERROR_UNKNOWN");
            }

        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);

        // Unbinds unit 3, the unit the reset step uses for the alpha texture, before that texture
        // becomes the render target.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // bind the framebuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
    }

    /**
     * Turns off texturing, lighting and filtering and sets ambient and diffuse to 1, so every
     * fragment is written as the gray (alpha, alpha, alpha, 1).
     */
    private void setColor(float alpha) {
        // flat surface color of the given alpha
        Uniforms.setUniform4f(Uniforms.color, alpha, alpha, alpha, 1);
        Uniforms.setUniform1i(Uniforms.isTextured, 0);
        Uniforms.setUniform1i(Uniforms.isLit, 0);
        Uniforms.setUniform1i(Uniforms.isFiltered, 0);

        Uniforms.setUniform1f(Uniforms.ambient, 1);

        Uniforms.setUniform1f(Uniforms.diffuse, 1);
        Uniforms.setUniform1i(Uniforms.hasAlphaTexture, 0);
        Uniforms.setUniform1i(Uniforms.impliedAlpha, 0);
    }

    /**
     * Deletes each digger's framebuffer and then empties all three registries.
     */
    public static void releaseAll() {
        Enumeration<Digger> en = diggers.elements();
        while (en.hasMoreElements()) {
            Digger dig = en.nextElement();
            dig.release();
        }

        diggers.clear();
        diggerImages.clear();
        diggerPlanes.clear();
    }

    /**
     * Frees the framebuffer; the alpha texture belongs to the image texture and is left as it is.
     */
    private void release() {
        GLES20.glDeleteFramebuffers(1, fbo, 0);
    }

}
