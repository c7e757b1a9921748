/*
 * Holds one scene transform element, built from a type name and either a 16-number matrix or a
 * short vector, and animates its vector over time. startAnimation records start and end vectors
 * and the start time, or queues the request when an animation is already running. animate is
 * called with the owning object, blends the two vectors, and on finishing snaps to the end value.
 * It then starts the oldest queued request or, if none, sends the completion callback through
 * UI.execute. startAnimationTime doubles as the running flag: zero means idle.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;

public class ColladaTransform {
    
    private static String TAG = "Lepton";
    public Type enumType;
    public String type;
    public String sid;
    public float[] matrix;
    public float[] vector;
    
    /**
     * Zero while idle; set to the start time when an animation begins and reset to zero when it
     * ends.
     */
    public double startAnimationTime;
    public String callback;
    public float duration;
    private float[] startVector;
    private float[] endVector;
    private Bezier easing;
    public boolean colladaAnimationPaused;
    public double pausedTime;
    /**
     * First-in, first-out queue of requests made while an animation was running; animate starts
     * the oldest when the current one ends.
     */
    public ArrayList<Postponed> postponedAnimations = new ArrayList<Postponed>();

    ColladaTransform(String type) {
        this.type = type;
        if (type.equals("transform")) enumType = Type.TRANSFORM;
        else if (type.equals("translate")) enumType = Type.TRANSLATE;
        else if (type.equals("rotate")) enumType = Type.ROTATE;
        else if (type.equals("scale")) enumType = Type.SCALE;
        else enumType = Type.UNDEFINED;
        matrix = null;
        vector = null;
    }
    
    /**
     * Expects at least 16 space-separated numbers written row by row and stores them column by
     * column: the token at row r, column c goes to index c*4+r, so token 3 lands in index 12.
     * Consecutive spaces yield empty tokens and a NumberFormatException.
     */
    public void loadMatrix(String m) {
        String[] split = m.split(" ");
        matrix = new float[16];
        
                matrix[0] = Float.parseFloat(split[0]);
                matrix[1] = Float.parseFloat(split[4]);
                matrix[2] = Float.parseFloat(split[8]);
                matrix[3] = Float.parseFloat(split[ 12]);
                matrix[4] = Float.parseFloat(split[1]);
                matrix[5] = Float.parseFloat(split[5]);
                matrix[6] = Float.parseFloat(split[9]);
                matrix[7] = Float.parseFloat(split[13]);
                matrix[8] = Float.parseFloat(split[2]);
                matrix[9] = Float.parseFloat(split[6]);
                matrix[10] = Float.parseFloat(split[10]);
                matrix[11] = Float.parseFloat(split[14]);
                matrix[12] = Float.parseFloat(split[3]);
                matrix[13] = Float.parseFloat(split[7]);
                matrix[14] = Float.parseFloat(split[11]);
                matrix[15] = Float.parseFloat(split[15]);
        
    }
    
    /**
     * Fills up to four components in order; missing ones stay 0, and more than four tokens overrun
     * the array.
     */
    public void loadVector(String m) {
        String[] split = m.split(" ");
        vector = new float[4];
        for (int j = 0; j < split.length; j++)
            vector[j] = Float.parseFloat(split[j]);
    }

    @Override
    public ColladaTransform clone() {
        ColladaTransform cl = new ColladaTransform(this.type);
        cl.vector = new float[4];
        for (int j = 0; j < 4; j++) {
            cl.vector[j] = this.vector[j];
        }
        return cl;
    }

    private static void callback(String func, String objID) {

        // Builds a call of the named function with the object id as a single-quoted argument and
        // hands it to UI.execute.
        final String command = func + "('" + objID + "');";

        UI.execute(command);
    }

    public static enum Type {
        TRANSFORM, TRANSLATE, ROTATE, SCALE, UNDEFINED
    };

    public void startAnimation(String[] args, float x, float y, float z, float time, String easing, String callback, boolean incr_or_mult) {
        // A non-zero start time means an animation is running, so the whole request is stored and
        // replayed later.
        if (startAnimationTime > 0) {
            postponedAnimations.add(new Postponed(args, x, y, z, time, easing, callback, incr_or_mult));
            Log.w(TAG, "Animation postponed");
        } else {
            // Start and end buffers are allocated once and reused by later animations.
            if (startVector == null) {
                startVector = new float[4];
                endVector = new float[4];
            }
            System.arraycopy(vector, 0, startVector, 0, 4);
            System.arraycopy(vector, 0, endVector, 0, 4);
            // For translate and scale, an args[2..4] entry of undefined keeps that component.
            // Otherwise incr_or_mult adds x, y or z to the start (translate) or multiplies it
            // (scale); when false the value is the absolute target. Example: start x 2 and x 3
            // give 5 or 3 for translate, 6 or 3 for scale.
            if (type.equals("translate")) {
                if (!args[2].equals("undefined")) endVector[0] = (incr_or_mult ? x + startVector[0] : x);
                if (!args[3].equals("undefined")) endVector[1] = (incr_or_mult ? y + startVector[1] : y);
                if (!args[4].equals("undefined")) endVector[2] = (incr_or_mult ? z + startVector[2] : z);
            } else if (type.equals("scale")) {
                if (!args[2].equals("undefined")) endVector[0] = (incr_or_mult ? x * startVector[0] : x);
                if (!args[3].equals("undefined")) endVector[1] = (incr_or_mult ? y * startVector[1] : y);
                if (!args[4].equals("undefined")) endVector[2] = (incr_or_mult ? z * startVector[2] : z);
            } else if (type == "rotate") {
            }
            if (!easing.equals("undefined")) {
                this.easing = (Bezier) Bezier.bezierCurves.get(easing);
                // An unknown name is reported and leaves easing null, so the blend is linear.
                if (this.easing == null)
                    UI.printError("Invalid easing function name: " + easing);
            }
            this.callback = callback;
            startAnimationTime = Lepton.getTime();
            duration = time;
            Log.w(TAG, type + " animation started for " + time + " seconds");
        }
    }
    
    /**
     * Returns false only when idle; on the frame that finishes an animation it still returns true.
     */
    public boolean animate(LeptonObject object) {
        boolean animating;

        {
            if (startAnimationTime == 0)
                animating = false;
            else {
                double t = LeptonRenderer.FRAME_START_TIME;
                // At or past the end, all four components are copied from the end vector. The next
                // queued request, seeing an idle start time, then starts at once; the callback
                // fires only when nothing is queued.
                if (t >= startAnimationTime + duration) {
                    System.arraycopy(endVector, 0, vector, 0, 4);
                    startAnimationTime = 0;

                    Log.d(TAG, "animation ended");
                    Postponed post = null;
                    if (postponedAnimations.size() > 0) {
                        post = postponedAnimations.remove(0);
                    }
                    if (post != null) {
                        Log.w(TAG, "postponed animation started post=" + post);
                        startAnimation(post.args, post.x, post.y, post.z, post.time, post.easing, post.callback, post.incr_or_mult);
                    } else {
                        if (!callback.equals("undefined"))
                            callback(callback, object.objID);
                    }
                } else {
                    // Fraction of the duration elapsed, optionally reshaped by the easing curve;
                    // only x, y and z are blended. Example: a = 0.25 moves a component going from
                    // 0 to 8 to 2.
                    float a = (float) (t - startAnimationTime) / duration;
                    if (easing != null)
                        a = easing.eval(a);
                    for (int j = 0; j < 3; j++) {
                        vector[j] = startVector[j] * (1-a) + endVector[j] * a;
                    }
                }
                animating = true;
            }
        }
        return animating;
    }
    
    /**
     * Captures the arguments of a startAnimation call so they can be replayed unchanged.
     */
    static class Postponed {
        String[] args;
        float x, y, z;
        float time;
        String easing;
        String callback;
        boolean incr_or_mult;
        Postponed(String[] args, float x, float y, float z, float time, String easing, String callback, boolean incr_or_mult) {
            this.args = args;
            this.x = x;
            this.y = y;
            this.z = z;
            this.time = time;
            this.easing = easing;
            this.callback = callback;
            this.incr_or_mult = incr_or_mult;
        }
    }
}
