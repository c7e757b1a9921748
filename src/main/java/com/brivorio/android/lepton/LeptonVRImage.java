package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Images, panels and dialogs shown in VR space. The UI's VR image commands create and change them
 * (args[0] is the command, args[1] the imageID, "undefined" keeps a value), and renderImages draws
 * them from the renderer's frame, once per eye in VR.
 * Sizes and positions are in mm (divided by MODEL.mm into model units; without a model one unit is
 * one mm), z counts forward from the mount, angles are degrees. An image is mounted on the camera
 * (it moves with the head), on the scene, or on a model object.
 */
public class LeptonVRImage {
    /**
     * Log tag shared with the rest of the app.
     */
    private static String TAG = "Lepton";

    /**
     * Keyed by imageID. Holds only live images: release removes an image, and a new image with the
     * same ID replaces the old one.
     */
    public static Hashtable<String, LeptonVRImage> images = new Hashtable<>();
    /** Textures of image files by file name, shared by every image showing the same file */
    public static Hashtable<String, Texture> sharedTextures = new Hashtable<>(256);
    /** One buffer for all flat images: each image writes its quad into it before drawing */
    public static int commonVBOID = -1;
    /** Set by newPage until the new page has finished loading: late calls of the old page are ignored */
    public static boolean IGNORE_CALLS = false;

    /**
     * Indexes into anims, one running animation per property.
     */
    private static final int POSITION = 0, ORIENTATION = 1, SCALE = 2, ALPHA = 3;
    /**
     * Creation counter; its value becomes serial, the draw order within a layer.
     */
    private static int imageCount = 0;
    // GL names freed off the GL thread, deleted by the next renderImages
    private static Vector<Integer> texturesToDelete = new Vector<>();
    private static Vector<Integer> buffersToDelete = new Vector<>();
    /**
     * One quad is 6 vertices (two triangles) of 8 floats each: x, y, z, u, v and a normal. That is
     * the 32-byte stride renderImages and render set up.
     */
    private static float[] quad = new float[6 * 8];

    /** A part of an image that reacts to the controller's pointing (sensorOver, sensorActivated) */
    public static class Sensor {
        public LeptonVRImage image;
        public String sensorID;
        /**
         * Bounds are inclusive. v grows downwards, as in pointedUV.
         */
        float left, top, right, bottom;     // 0..1 from the image's left top corner
    }

    /** A GL texture with a bitmap at its left top corner, each side rounded up to a power of two */
    public static class Texture {
        /**
         * -1 means no GL name yet. It is reset to -1 for a new GL context so that upload generates
         * a new one.
         */
        int[] texID = { -1 };
        Bitmap bitmap;                      // uploaded on the GL thread, kept for a new GL context
        int width, height, potWidth = 1, potHeight = 1;
        /**
         * The number of images using this texture. At 0 its GL name is queued for deletion and it
         * leaves sharedTextures.
         */
        int users = 0;
        boolean loaded = false;

        /**
         * Clearing loaded makes the next render upload the new bitmap. Synchronized with upload,
         * which runs on the GL thread.
         */
        synchronized void setBitmap(Bitmap b) {
            bitmap = b;
            width = b.getWidth();
            height = b.getHeight();
            potWidth = LeptonMaterial.powerOfTwo(width);
            potHeight = LeptonMaterial.powerOfTwo(height);
            loaded = false;
        }

        /**
         * Pads to a power of two. A 300x200 bitmap goes into a 512x256 texture at its left top
         * corner; the rest stays transparent.
         */
        synchronized void upload() {
            if (bitmap == null || loaded) return;
            Bitmap b = bitmap;
            if (width != potWidth || height != potHeight) {
                b = Bitmap.createBitmap(potWidth, potHeight, Bitmap.Config.ARGB_8888);
                new Canvas(b).drawBitmap(bitmap, 0, 0, null);
            }
            // A texture that is uploaded again keeps its GL name.
            if (texID[0] == -1) GLES20.glGenTextures(1, texID, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // The bind above bypassed LeptonTexture's record of the bound texture, so that record
            // is cleared to force its next bind.
            LeptonTexture.currentlyBoundTexture = -1;
            // Only the padded copy is recycled. The bitmap itself is kept so upload can run again
            // after a GL context change.
            if (b != bitmap) b.recycle();
            loaded = true;
        }
    }

    /**
     * One property animating linearly from one value to another. start already includes the delay.
     */
    private static class Anim {
        float[] from, to;
        double start, duration;
    }

    public String imageID;
    public String modelID;
    private String mount;
    /**
     * Tie-break in the draw order: within a layer, older images are drawn first, so newer ones
     * cover them.
     */
    private int serial;
    public float width, height;
    public float[] position = new float[3];
    public float[] orientation = new float[3];          // pitch, yaw, roll
    public float[] scale = { 1, 1, 1 };
    public float alpha = 1;
    public int layer = 0;
    public float anchorX = 0.5f, anchorY = 0.5f;        // the image point put at the position
    public float sizeDeg = 0;                           // > 0: width seen under this angle
    public boolean depthTest;
    public boolean active = true;
    public boolean deleted = false;
    public boolean VRDialog = false;
    public Vector<Sensor> sensors = null;
    public float[] pointedUV = new float[3];            // u, v and distance of the last pointing hit
    public LeptonMaterial material = null;
    private String materialID = null;
    private Texture texture;

    // Where the image lies in its texture, and the part of it shown (setVRImageUV)
    public float onPOT_X = 0, onPOT_Y = 0, onPOT_W = 1, onPOT_H = 1, pixelWidth = 0;
    public float texLeft = 0, texTop = 0, texW = 1, texH = 1;

    // Equirectangular sphere around the mount point, radius = width
    public boolean equiRect = false, inner = true, useDV = false;
    public float ER_X, ER_Y, ER_W, ER_H;
    private EquiRectMesh erMesh = null;
    private int[] erVBO = { -1 };

    // Image sheet (LeptonVRImageSheet): frames in cols x rows, played from startIndex to endIndex
    public boolean isSheet = false, paused = false, forward = true, skipOneUpdate = false;
    /**
     * endIndex -1: no range to play. jumpToIndex -1: no jump pending.
     */
    public int cols = 1, rows = 1, startIndex = 0, endIndex = -1, currentIndex = -1, jumpToIndex = -1, loop = 0;
    public float fps = 30;
    public double animSheetStartTime = 0;
    public String run_on_completion = "undefined";
    public Vector<LeptonVRImage> dependencies = null;

    /**
     * A new animation of a property replaces the one running for it.
     */
    private Anim[] anims = new Anim[4];
    /**
     * Time of the last update. A paused image shifts its animations by the time since then.
     */
    private double lastUpdate = Lepton.getTime();
    private boolean drawn = false;
    private float quadLeft, quadTop, quadW, quadH;
    private float[] modelView = new float[16];
    private float[] mvp = new float[16];
    private float[] pickInverse = new float[16];       // from view space into the image, first eye
    /**
     * Scratch vectors shared by all images. hit returns its result in a new array.
     */
    private static float[] rayFrom = new float[4], rayTo = new float[4], point = new float[4];

    private static String arg(String[] args, int i) {
        return i < args.length ? args[i] : "undefined";
    }

    /**
     * "undefined" or a missing argument gives value. Other text must parse as a float, or
     * parseFloat throws.
     */
    private static float number(String[] args, int i, float value) {
        String s = arg(args, i);
        return s.equals("undefined") ? value : Float.parseFloat(s);
    }

    /**
     * args[1] must be present. An unknown ID is reported and gives null.
     */
    private static LeptonVRImage find(String[] args) {
        LeptonVRImage image = images.get(args[1]);
        if (image == null) UI.printError("Invalid imageID " + args[1] + " in " + args[0]);
        return image;
    }

    /**
     * Model units per mm factor. 1 without a model, or when its mm is not positive.
     */
    private static float units() {
        return Lepton.MODEL != null && Lepton.MODEL.mm > 0 ? Lepton.MODEL.mm : 1;
    }

    /**
     * 1: coordinate system ("hud" draws over the scene, anything else is depth tested),
     * 2: modelID (image file under the app's content folder, its texture shared by images showing it),
     * 3: imageID (an image with this ID is replaced), 4, 5: width, height ("undefined" height
     * follows the image), 6: mount ("camera", "scene" or an object ID), 7-9: x, y, z,
     * 10-12: pitch, yaw, roll, 13: transToCamera (position relative to the VR camera),
     * 14: animID ("zoom" grows the image, else it fades in), 15: run_on_completion (shown after
     * that image completes), 16, 17: delay, duration of the appearance in seconds,
     * 18: "true" - the image shows a bitmap given by setVRImageBitmap instead of a file.
     */
    public static LeptonVRImage createVRImage(String[] pars) {
        // The old image goes first, even when the new one then fails to load.
        LeptonVRImage old = images.get(pars[3]);
        if (old != null) old.release();
        // A bitmap image gets its own texture, never shared or put in sharedTextures. It has no
        // bitmap until setVRImageBitmap, so render skips it until then.
        boolean bitmapTexture = arg(pars, 18).equals("true");
        Texture texture = bitmapTexture ? new Texture() : sharedTextures.get(pars[2]);
        if (texture == null) {
            byte[] data = ContentManagerQS.loadFileBytes(pars[2]);
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                UI.printError("Image " + pars[2] + " not found in " + pars[0]);
                return null;
            }
            texture = new Texture();
            texture.setBitmap(bitmap);
            sharedTextures.put(pars[2], texture);
        }
        LeptonVRImage image = new LeptonVRImage();
        image.serial = imageCount++;
        image.modelID = pars[2];
        image.imageID = pars[3];
        image.depthTest = !pars[1].equals("hud");
        image.mount = arg(pars, 6).equals("undefined") ? "camera" : pars[6];
        image.texture = texture;
        // Every image adds one user, shared texture or not. release takes it away.
        texture.users++;
        image.fitTexture();
        image.width = number(pars, 4, texture.width);
        // Without a given height, height follows the image's aspect: width 100 on a 400x200 image
        // gives height 50.
        image.height = number(pars, 5, texture.width > 0 ? image.width * texture.height / texture.width : image.width);
        for (int j = 0; j < 3; j++) {
            image.position[j] = number(pars, 7 + j, 0);
            image.orientation[j] = number(pars, 10 + j, 0);
        }
        if (arg(pars, 13).equals("true") && !image.mount.equals("camera")) {
            // The VR camera's position in mm, as transform divides position by units() again. z is
            // negated because transform negates position z.
            for (int j = 0; j < 3; j++)
                image.position[j] += (j == 2 ? -1 : 1) * StereoRenderer.vrCameraCurrentPos[j] * units();
        }
        float delay = number(pars, 16, 0);
        float duration = number(pars, 17, 0);
        // Appearing starts from scale 0 or alpha 0 and animates to 1.
        if (delay > 0 || duration > 0) {
            boolean zoom = arg(pars, 14).equals("zoom");
            float[] to = zoom ? new float[] { 1, 1, 1 } : new float[] { 1 };
            if (zoom) Arrays.fill(image.scale, 0);
            else image.alpha = 0;
            image.animate(zoom ? SCALE : ALPHA, to, delay, duration);
        }
        image.run_on_completion = arg(pars, 15);
        // The image waits for the image named by run_on_completion, if that exists. A paused image
        // is still drawn; only its animations and sheet wait, so a fade-in keeps it hidden until
        // then.
        LeptonVRImage prev = images.get(image.run_on_completion);
        if (prev != null) {
            if (prev.dependencies == null) prev.dependencies = new Vector<>();
            prev.dependencies.add(image);
            image.paused = true;
        }
        images.put(image.imageID, image);
        Log.d(TAG, "VR image " + image.imageID + " created, " + image.width + "x" + image.height + " mount=" + image.mount);
        return image;
    }

    /** createVRImage's arguments; the image is then an equirectangular sphere seen from inside, radius = width */
    public static void createVRImageER(String[] args) {
        LeptonVRImage image = createVRImage(args);
        if (image != null) image.equiRect = true;
    }

    /**
     * The part of the POT texture the bitmap covers. A 300 px wide bitmap in 512 gives onPOT_W
     * 0.586 and pixelWidth 1/512.
     */
    private void fitTexture() {
        onPOT_W = (float) texture.width / texture.potWidth;
        onPOT_H = (float) texture.height / texture.potHeight;
        pixelWidth = 1f / texture.potWidth;
    }

    /** Shows the bitmap; the image keeps its height and takes the bitmap's aspect */
    public void setVRImageBitmap(Bitmap bitmap) {
        texture.setBitmap(bitmap);
        fitTexture();
        width = height * bitmap.getWidth() / bitmap.getHeight();
        erMesh = null;
    }

    public static void deleteVRImage(String[] args) {
        LeptonVRImage image = images.get(args[1]);
        if (image != null) image.release();
    }

    public static void deleteAllVRImages() {
        for (LeptonVRImage image : images.values().toArray(new LeptonVRImage[0])) image.release();
    }

    /**
     * GL names are only queued here: they are deleted in the next renderImages.
     */
    private void release() {
        deleted = true;
        // Removes the map entry only if it still holds this image, so a replacing image with the
        // same ID stays.
        images.remove(imageID, this);
        if (--texture.users == 0) {
            if (texture.texID[0] != -1) texturesToDelete.add(texture.texID[0]);
            sharedTextures.remove(modelID, texture);
        }
        if (erVBO[0] != -1) buffersToDelete.add(erVBO[0]);
        erVBO[0] = -1;
    }

    /** A new page starts loading: the images of the page being left go, a VR dialog stays */
    public static void newPage() {
        IGNORE_CALLS = true;
        // IGNORE_CALLS stays set until installVRDialog.
        for (LeptonVRImage image : images.values().toArray(new LeptonVRImage[0]))
            if (!image.VRDialog) image.release();
    }

    /** The new page has loaded: calls are taken again, and a VR dialog is put above its images */
    public static void installVRDialog() {
        // Sets the dialog's layer one above the highest other layer. With layers 0 and 2 it gets
        // 3, so it is drawn last.
        IGNORE_CALLS = false;
        LeptonVRImage dialog = images.get(LeptonVRDialog.dialogName);
        if (dialog != null) {
            for (LeptonVRImage image : images.values().toArray(new LeptonVRImage[0]))
                if (image != dialog) dialog.layer = Math.max(dialog.layer, image.layer + 1);
        }
    }

    /** 2-4: x, y, z, 5: delay, 6: duration (seconds) */
    public static void setVRImagePosition(String[] args) {
        LeptonVRImage image = find(args);
        if (image != null) image.set(POSITION, image.position, args, 2, 3);
    }

    /** 2-4: pitch, yaw, roll, 5: delay, 6: duration */
    public static void setVRImageOrientation(String[] args) {
        LeptonVRImage image = find(args);
        if (image != null) image.set(ORIENTATION, image.orientation, args, 2, 3);
    }

    /** 2-4: scale x, y, z, 5: delay, 6: duration */
    public static void setVRImageScale(String[] args) {
        LeptonVRImage image = find(args);
        if (image != null) image.set(SCALE, image.scale, args, 2, 3);
    }

    /** 2: alpha, 3: delay, 4: duration */
    public static void setVRImageAlpha(String[] args) {
        LeptonVRImage image = find(args);
        if (image != null) image.set(ALPHA, new float[] { image.alpha }, args, 2, 1);
    }

    /**
     * Each "undefined" component keeps its current value: x "undefined", y 50 moves only y. The
     * delay and duration follow the n values.
     */
    private void set(int what, float[] value, String[] args, int first, int n) {
        float[] to = new float[n];
        for (int j = 0; j < n; j++) to[j] = number(args, first + j, value[j]);
        animate(what, to, number(args, first + n, 0), number(args, first + n + 1, 0));
    }

    /**
     * from is read now, not when the delay ends. With neither delay nor duration, the value is
     * applied at once.
     */
    private void animate(int what, float[] to, double delay, double duration) {
        Anim a = new Anim();
        // Alpha is a scalar field, so it is wrapped in an array of one.
        a.from = what == ALPHA ? new float[] { alpha } : value(what).clone();
        a.to = to;
        a.start = Lepton.getTime() + delay;
        a.duration = duration;
        anims[what] = a;
        if (delay <= 0 && duration <= 0) updateAnims(a.start);
    }

    private float[] value(int what) {
        return what == POSITION ? position : what == ORIENTATION ? orientation : scale;
    }

    /** 2: layer; images are drawn from the lowest layer up */
    public static void setVRImageLayer(String[] args) {
        LeptonVRImage image = find(args);
        // Not a number in args[2] throws from parseInt.
        if (image != null) image.layer = Integer.parseInt(args[2]);
    }

    /** 2-5: left, top, width, height of the part of the image shown, 0..1 */
    public static void setVRImageUV(String[] args) {
        LeptonVRImage image = find(args);
        if (image == null) return;
        image.texLeft = number(args, 2, image.texLeft);
        image.texTop = number(args, 3, image.texTop);
        image.texW = number(args, 4, image.texW);
        image.texH = number(args, 5, image.texH);
        // Only the sphere mesh bakes the UVs. The flat quad is rewritten every frame.
        image.erMesh = null;
    }

    /** 2: angle in degrees under which the image's width is seen from its mount, 0 = use its width */
    public static void setVRImageSizeDeg(String[] args) {
        LeptonVRImage image = find(args);
        if (image != null) image.sizeDeg = number(args, 2, 0);
    }

    /** 2: anchor x, 3: anchor y, 0..1 from the left top corner */
    public static void setVRImageAnchor(String[] args) {
        LeptonVRImage image = find(args);
        if (image == null) return;
        image.anchorX = number(args, 2, image.anchorX);
        image.anchorY = number(args, 3, image.anchorY);
    }

    /** 2: sensorID, 3-6: left, top, right, bottom 0..1 ("undefined": the whole image) */
    public static void setVRImageSensor(String[] args) {
        LeptonVRImage image = find(args);
        if (image == null) return;
        if (image.sensors == null) image.sensors = new Vector<>();
        Sensor sensor = null;
        // A sensor with the same ID is updated in place rather than added again.
        for (Sensor s : image.sensors) if (s.sensorID.equals(args[2])) sensor = s;
        if (sensor == null) {
            sensor = new Sensor();
            sensor.image = image;
            sensor.sensorID = args[2];
            image.sensors.add(sensor);
        }
        sensor.left = number(args, 3, 0);
        sensor.top = number(args, 4, 0);
        sensor.right = number(args, 5, 1);
        sensor.bottom = number(args, 6, 1);
    }

    /** 2: "true" - the image's sensors react to pointing, "false" - they don't */
    public static void setVRImageActivity(String[] args) {
        LeptonVRImage image = find(args);
        if (image != null) image.active = args[2].equals("true");
    }

    /** 2: "true" - equirectangular sphere, 3: "false" - seen from outside, 4: "true" - top/bottom stereo image */
    public static void setVRImageEquiRect(String[] args) {
        LeptonVRImage image = find(args);
        if (image == null) return;
        image.equiRect = args[2].equals("true");
        image.inner = !arg(args, 3).equals("false");
        image.useDV = arg(args, 4).equals("true");
        image.erMesh = null;
    }

    /** 2: "true" - hidden behind nearer scene parts, "false" - always drawn over them */
    public static void setVRImageDepthTest(String[] args) {
        LeptonVRImage image = find(args);
        if (image != null) image.depthTest = args[2].equals("true");
    }

    /** 2: matID - a model material showing the image, driven by the material commands (video, image texture) */
    public static void setVRImageMaterial(String[] args) {
        LeptonVRImage image = find(args);
        if (image == null) return;
        if (Lepton.MODEL == null) {
            UI.printError("setVRImageMaterial needs a loaded model");
            return;
        }
        // render creates the material on the GL thread once the model is there.
        image.materialID = args[2];         // made on the GL thread, as its texture needs GL
    }

    /** Shows frame index of a sheet */
    public void setSheetIndex(int index) {
        currentIndex = index;
    }

    /**
     * Called once per frame on the first eye. animSheetStartTime <= 0 means the sheet is not
     * playing.
     */
    private void updateSheet(double now) {
        if (skipOneUpdate) {
            skipOneUpdate = false;
            return;
        }
        if (jumpToIndex != -1) {
            // A jump stops playing and shows that frame.
            animSheetStartTime = 0;
            setSheetIndex(jumpToIndex);
            jumpToIndex = -1;
            return;
        }
        if (animSheetStartTime <= 0 || endIndex == -1 || endIndex == startIndex) return;
        int frames = Math.abs(endIndex - startIndex);
        // Frames 0 to 10 at 30 fps, 0.5 s in: step 15. The loop below turns it into step 5 going
        // back. A negative loop plays forever; a positive one counts down.
        int step = (int) ((now - animSheetStartTime) * fps);
        // Each loop plays the frames back the other way
        while (step > frames && loop != 0) {
            step -= frames;
            animSheetStartTime += frames / fps;
            forward = !forward;
            if (loop > 0) loop--;
        }
        int dir = endIndex > startIndex ? 1 : -1;
        // With no loops left, the sheet stops on the last frame in its current direction and
        // releases the images waiting for it.
        if (step >= frames && loop == 0) {
            setSheetIndex(forward ? endIndex : startIndex);
            animSheetStartTime = 0;
            completed();
            return;
        }
        int index = forward ? startIndex + dir * step : endIndex - dir * step;
        if (index != currentIndex) setSheetIndex(index);
    }

    /**
     * Linear in time. Alpha 0 to 1 over 2 s gives 0.25 after 0.5 s. Sheets complete in updateSheet
     * instead, and an instant change releases no one.
     */
    private void updateAnims(double now) {
        for (int i = 0; i < anims.length; i++) {
            Anim a = anims[i];
            if (a == null || now < a.start) continue;
            float f = a.duration > 0 ? (float) Math.min(1, (now - a.start) / a.duration) : 1;
            // For alpha a temporary array is used, as alpha is a field.
            float[] v = i == ALPHA ? new float[1] : value(i);
            for (int j = 0; j < v.length; j++) v[j] = a.from[j] + (a.to[j] - a.from[j]) * f;
            if (i == ALPHA) alpha = v[0];
            if (f >= 1) {
                anims[i] = null;
                if (!isSheet && a.duration > 0) completed();
            }
        }
    }

    /** Starts the images waiting for this one */
    private void completed() {
        if (dependencies == null) return;
        for (LeptonVRImage image : dependencies) image.paused = false;
        dependencies = null;
    }

    /**
     * While paused, animation and sheet start times move forward with the clock, so they resume
     * where they stopped.
     */
    private void update(double now) {
        if (paused) {
            // time stands still for a paused image
            double dt = now - lastUpdate;
            for (Anim a : anims) if (a != null) a.start += dt;
            if (animSheetStartTime > 0) animSheetStartTime += dt;
        } else {
            updateAnims(now);
            if (isSheet) updateSheet(now);
        }
        lastUpdate = now;
    }

    /**
     * Draws all images, called from the renderer's frame after the scene, in VR once per eye
     * (with VR.stereoPass set): vr takes the view of StereoRenderer.eye where no model gives one.
     * Animations and sheets advance once per frame, on the first eye.
     */
    public static void renderImages(boolean vr) {
        // commonVBOID -1 is taken as a fresh GL context. Textures are uploaded again from their
        // kept bitmaps, and spheres are rebuilt.
        if (commonVBOID == -1) {
            // a new GL context: names of the old one are gone with it
            texturesToDelete.clear();
            buffersToDelete.clear();
            for (LeptonVRImage image : images.values().toArray(new LeptonVRImage[0])) {
                image.texture.texID[0] = -1;
                image.texture.loaded = false;
                image.erVBO[0] = -1;
                image.erMesh = null;
            }
            int[] id = new int[1];
            GLES20.glGenBuffers(1, id, 0);
            commonVBOID = id[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVBOID);
            // Room for one quad: 6 x 8 floats, 192 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.length * 4, null, GLES20.GL_DYNAMIC_DRAW);
        }
        while (texturesToDelete.size() > 0) GLES20.glDeleteTextures(1, new int[] { texturesToDelete.remove(0) }, 0);
        while (buffersToDelete.size() > 0) GLES20.glDeleteBuffers(1, new int[] { buffersToDelete.remove(0) }, 0);

        LeptonVRImage[] list = images.values().toArray(new LeptonVRImage[0]);
        if (list.length == 0) return;
        // Drawn from the lowest layer up, and by creation within a layer. The depth mask is off,
        // so this order decides which image covers another.
        Arrays.sort(list, (a, b) -> a.layer != b.layer ? a.layer - b.layer : a.serial - b.serial);
        // stereoPass <= 0 is the first eye, or no stereo at all.
        boolean firstEye = !vr || VR.stereoPass <= 0;
        double now = Lepton.getTime();

        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is not scaled by alpha here. render scales all four channels by alpha
        // through texColor.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(false);
        // Flat images are seen from both sides, and spheres from inside.
        LeptonMaterial.enableCullFace(false);
        for (LeptonVRImage image : list) {
            if (firstEye) image.update(now);
            image.render(vr, firstEye);
        }

        // Leaves the GL state as the renderer expects it: depth test and writes on, blending off,
        // main shader and global buffer bound.
        LeptonTexture.currentlyBoundTexture = -1;
        LeptonMaterial.enableCullFace(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        LeptonRenderer.setGlobalBufferObject(0, true);
    }

    private void render(boolean vr, boolean firstEye) {
        // Cleared first so pointing ignores images not drawn this frame.
        drawn = false;
        if (deleted || alpha <= 0 || !transform(vr)) return;
        texture.upload();
        if (!texture.loaded) return;
        if (materialID != null && Lepton.MODEL != null) {
            material = new LeptonMaterial(materialID, this);
            materialID = null;
        }
        // Pointing uses the first eye's view, so only that eye sets pickInverse.
        if (firstEye) Matrix.invertM(pickInverse, 0, modelView, 0);
        Matrix.multiplyMM(mvp, 0, Lepton.PROJECTION_MATRIX, 0, modelView, 0);

        float du = 0, dv = 0;
        if (isSheet && currentIndex >= 0) {
            // Offset of one frame in the sheet. With 4 cols and 2 rows, index 5 is column 1, row
            // 1: du = onPOT_W*texW/4, dv = onPOT_H*texH/2. writeQuad spans one frame.
            du = (currentIndex % cols) * onPOT_W * texW / cols;
            dv = (currentIndex / cols) * onPOT_H * texH / rows;
        }
        // a top/bottom stereo image shows its bottom half to the right eye
        if (equiRect && useDV && vr && VR.stereoPass == 1) dv += onPOT_H * 0.5f;

        // A material draws with the main shader and ignores du and dv.
        if (material != null && Lepton.MODEL != null) {
            Shaders.useProgram(Shaders.MAIN_SHADER);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, mvp);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, modelView);
            material.setMaterialProperties(alpha, Lepton.SCENE);
        } else {
            Shaders.useProgram(Shaders.TEXTURE_SHADER);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, mvp);
            Uniforms.setUniform1i(Uniforms.textureTex, 0);
            Uniforms.setUniform1f(Uniforms.texDU, du);
            Uniforms.setUniform1f(Uniforms.texDV, dv);
            Uniforms.setUniform4f(Uniforms.texColor, alpha, alpha, alpha, alpha);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.texID[0]);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (depthTest) GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        else GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        int count;
        if (equiRect) {
            // Built once and kept in its own buffer until the UVs, bitmap or sphere settings
            // change.
            if (erMesh == null) {
                erMesh = new EquiRectMesh(this);
                if (erVBO[0] == -1) GLES20.glGenBuffers(1, erVBO, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, erVBO[0]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, erMesh.vcnt * 8 * 4, FloatBuffer.wrap(erMesh.mesh), GLES20.GL_STATIC_DRAW);
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, erVBO[0]);
            count = erMesh.vcnt;
        } else {
            writeQuad();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVBOID);
            // All flat images share commonVBOID. Each overwrites it with its own quad just before
            // its draw.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, quad.length * 4, FloatBuffer.wrap(quad));
            count = 6;
        }
        GLES20.glEnableVertexAttribArray(0);
        // Attributes: 0 position (3 floats at byte 0), 1 uv (2 at 12), 2 normal (3 at 20), stride
        // 32.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, 12);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, 20);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
        drawn = true;
    }

    /** modelView of the image from its mount and position; false if the mount object is missing */
    private boolean transform(boolean vr) {
        float u = units();
        if (mount.equals("camera")) {
            Matrix.setIdentityM(modelView, 0);
            // moves with the head, but each eye sees it from its own place: the eye's shift, metres into model units
            if (vr && StereoRenderer.eye != null) for (int j = 12; j < 15; j++) modelView[j] = StereoRenderer.eye.getEyeView()[j] * 1000 / u;
        } else if (Lepton.MODEL != null) {
            LeptonObject object = mount.equals("scene") ? Lepton.SCENE : Lepton.MODEL.objects.get(mount);
            if (object == null || object.worldTransform == null) return false;
            System.arraycopy(object.worldTransform, 0, modelView, 0, 16);
        } else if (vr && StereoRenderer.eye != null) {
            // eye view without a model: its translation from metres into mm
            System.arraycopy(StereoRenderer.eye.getEyeView(), 0, modelView, 0, 16);
            for (int j = 12; j < 15; j++) modelView[j] *= 1000;
        } else {
            Matrix.setIdentityM(modelView, 0);
        }
        // z counts forward, and the GL camera looks down -z. Rotations are applied as yaw, pitch,
        // then roll, and scale comes last.
        Matrix.translateM(modelView, 0, position[0] / u, position[1] / u, -position[2] / u);
        Matrix.rotateM(modelView, 0, orientation[1], 0, 1, 0);
        Matrix.rotateM(modelView, 0, orientation[0], 1, 0, 0);
        Matrix.rotateM(modelView, 0, orientation[2], 0, 0, 1);
        Matrix.scaleM(modelView, 0, scale[0], scale[1], scale[2]);

        quadW = width / u;
        quadH = height / u;
        // Distance from the mount origin. At 1000 mm and 30 degrees: 2 * 1000 * tan(15 degrees) =
        // 535.9 mm wide. The height keeps the aspect. At position 0 the width is 0.
        if (sizeDeg > 0) {
            float distance = Matrix.length(position[0], position[1], position[2]) / u;
            quadW = (float) (2 * distance * Math.tan(Math.toRadians(sizeDeg) / 2));
            quadH = quadW * height / width;
        }
        // A sphere is a unit mesh scaled to radius quadW.
        if (equiRect) Matrix.scaleM(modelView, 0, quadW, quadW, quadW);
        // Anchor 0.5, 0.5 centres the quad on the position. y grows upwards, so the top is at
        // anchorY*quadH.
        quadLeft = -anchorX * quadW;
        quadTop = anchorY * quadH;
        return true;
    }

    /**
     * v0 is the bitmap's top row. The uv span is one sheet frame; du and dv shift it to the
     * current frame. Normals are (0, 0, 1).
     */
    private void writeQuad() {
        float u0 = onPOT_X + texLeft * onPOT_W, u1 = u0 + texW * onPOT_W / cols;
        float v0 = onPOT_Y + texTop * onPOT_H, v1 = v0 + texH * onPOT_H / rows;
        float l = quadLeft, r = quadLeft + quadW, t = quadTop, b = quadTop - quadH;
        float[][] corners = { { l, t, u0, v0 }, { l, b, u0, v1 }, { r, b, u1, v1 }, { l, t, u0, v0 }, { r, b, u1, v1 }, { r, t, u1, v0 } };
        for (int j = 0; j < 6; j++) {
            float[] c = corners[j];
            int k = j * 8;
            quad[k] = c[0];
            quad[k + 1] = c[1];
            quad[k + 2] = 0;
            quad[k + 3] = c[2];
            quad[k + 4] = c[3];
            quad[k + 5] = 0;
            quad[k + 6] = 0;
            quad[k + 7] = 1;
        }
    }

    /**
     * The sensor of the nearest drawn flat image hit by the ray from controllerPos through
     * directionPos (view space of the first eye, model units), or null. The image's pointedUV gets
     * the hit's u, v and distance.
     */
    public static Sensor pointingToSensor(float[] controllerPos, float[] directionPos) {
        // pointedUV is set only on the image whose sensor is hit. A nearer hit outside every
        // sensor does not hide farther images.
        Sensor found = null;
        float nearest = Float.MAX_VALUE;
        for (LeptonVRImage image : images.values().toArray(new LeptonVRImage[0])) {
            if (!image.drawn || !image.active || image.sensors == null || image.equiRect) continue;
            float[] hit = image.hit(controllerPos, directionPos);
            if (hit == null || hit[2] >= nearest) continue;
            for (Sensor s : image.sensors) {
                // Where sensors overlap, the last one in the list wins.
                if (hit[0] >= s.left && hit[0] <= s.right && hit[1] >= s.top && hit[1] <= s.bottom) {
                    System.arraycopy(hit, 0, image.pointedUV, 0, 3);
                    nearest = hit[2];
                    found = s;
                }
            }
        }
        return found;
    }

    /**
     * Both points go into the image's plane, z = 0. t is the fraction of from-to: t > 1 lies
     * beyond directionPos, and t <= 0 is behind the controller.
     */
    private float[] hit(float[] from, float[] to) {
        point[0] = from[0]; point[1] = from[1]; point[2] = from[2]; point[3] = 1;
        Matrix.multiplyMV(rayFrom, 0, pickInverse, 0, point, 0);
        point[0] = to[0]; point[1] = to[1]; point[2] = to[2];
        Matrix.multiplyMV(rayTo, 0, pickInverse, 0, point, 0);
        float dz = rayTo[2] - rayFrom[2];
        // The ray runs parallel to the image.
        if (dz == 0) return null;
        float t = -rayFrom[2] / dz;                     // where the ray meets the image's plane
        if (t <= 0) return null;
        float u = (rayFrom[0] + t * (rayTo[0] - rayFrom[0]) - quadLeft) / quadW;
        float v = (quadTop - (rayFrom[1] + t * (rayTo[1] - rayFrom[1]))) / quadH;
        if (u < 0 || u > 1 || v < 0 || v > 1) return null;
        // u and v are 0..1 from the left top corner. Distance is t times the length from
        // controllerPos to directionPos.
        return new float[] { u, v, t * Matrix.length(to[0] - from[0], to[1] - from[1], to[2] - from[2]) };
    }
}
