/*
 * Builds easing curves as cubic Béziers from (0,0) to (1,1) with two control points and stores
 * them by name in bezierCurves. Each curve is sampled once into a table of y values at
 * BezierNPoints+1 evenly spaced x positions, and eval interpolates between neighbouring entries.
 */
package com.brivorio.android.lepton;

import java.util.Hashtable;

public class Bezier {

    static final int BezierNPoints = 100;

    public static Hashtable bezierCurves = new Hashtable();

    private float step = 1f / BezierNPoints;
    private float[] value = new float[BezierNPoints+1];

    static {
        setBezierCurve("linear", 0,0, 1,1);
        setBezierCurve("ease", 0.25f,0.1f, 0.25f,1f);
        setBezierCurve("ease-in", 0.42f,0.0f, 1.0f,1.0f);
        setBezierCurve("ease-out", 0.0f,0.0f, 0.58f,1.0f);
        setBezierCurve("ease-in-out", 0.42f,0.0f, 0.58f,1.0f);
    }

    Bezier(float x1, float y1, float x2, float y2) {

        value[0] = 0;
        float u;
        int j = 1;
        float nextX = step;
        // u advances in steps of 1e-4, and each time x(u) reaches the next grid point its y is
        // recorded.
        for (u = 1e-4f; u <= 1f; u += 1e-4f) {
            float u1 = 1f - u;
            float x = 3*u*u1*u1*x1 + 3*u*u*(1-u)*x2 + u*u*u*1;
            if (x >= nextX) {
                value[j] = 3*u*u1*u1*y1 + 3*u*u*(1-u)*y2 + u*u*u*1;
                nextX += step;
                j++;
            }
        }

        // Grid points the walk never reached are filled with 1.
        for (; j < value.length; j++) {
            value[j] = 1f;
        }
    }

    public float eval(float x) {
        float f = 1.0f;
        if (x < 0) {
            f = 0.0f;
        }
        else if (x >= 1) {
            ;
        }
        else {
            // Example: x 0.237 with step 0.01 gives j 23 and fraction 0.7, so f = 0.3*value[23] +
            // 0.7*value[24].
            int j = (int)Math.floor(x/step);
            float fraction = x/step - (float)j;
            float nextV = j < value.length-1 ? value[j+1] : 1;
            f = (1.0f-fraction)*value[j] + nextV*fraction;
        }
        return f;
    }

    public static void setBezierCurve(String name, float x1, float y1, float x2, float y2) {

        if (x1 < 0) {
            UI.printError("X1 parameter of setBezierCurve must be zero or positive. " +
                    "Zero assumed.");
            x1 = 0;
        }

        bezierCurves.put(name, new Bezier(x1, y1, x2, y2));
    }
}
