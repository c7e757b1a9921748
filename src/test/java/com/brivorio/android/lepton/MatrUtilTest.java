/*
 * Checks MatrUtil's matrix and vector helpers against android.opengl.Matrix and against
 * hand-traced values. The transforms are built by the same load-then-apply calls the object
 * transform uses. Products, inverses, projections and vec3 operations are each compared with the
 * platform's result or with a worked number.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrUtilTest {
    /**
     * Builds translate, then rotate about the axis (1, 2, 3), then a non-uniform scale of (s, 2s,
     * 0.5). This gives the product and inverse checks a general affine matrix rather than a pure
     * rotation.
     */
    private static float[] affine(float tx, float ty, float tz, float angle, float s) {
        float[] m = new float[16];
        MatrUtil.loadTranslate(m, tx, ty, tz);
        MatrUtil.rotateApply(m, angle, 1, 2, 3);
        MatrUtil.scaleApply(m, s, 2 * s, 0.5f);
        return m;
    }

    @Test
    public void applyCallsPostMultiplyLikeTheObjectTransform() {
        // LeptonObject: translate, then rotate, then scale; a vertex is scaled first.
        float[] m = new float[16];
        MatrUtil.loadTranslate(m, 1, 2, 3);
        MatrUtil.rotateYApply(m, 90);
        MatrUtil.scaleApply(m, 2, 2, 2);
        float[] p = new float[3];
        // Trace for (1, 0, 0): the scale makes it (2, 0, 0), the 90° turn about Y makes it (0, 0,
        // -2), and the translation (1, 2, 3) makes it (1, 2, 1).
        MatrUtil.multiplyByVec3XYZ(p, m, 1, 0, 0);
        assertArrayEquals(new float[] {1, 2, 1}, p, 1e-5f);
        // The single-component helpers must give the same z (1) and y (2) as the full product
        // above.
        assertEquals(1f, MatrUtil.multiplyByXYZ_Z(m, 1, 0, 0), 1e-5f);
        assertEquals(2f, MatrUtil.multiplyByVecY(m, new float[] {1, 0, 0}), 1e-5f);
    }

    @Test
    public void multiplyAndInverseMatchAndroidMatrix() {
        float[][] ms = { affine(1, -2, 3, 30, 1), affine(-5, 0.5f, 2, 200, 3), affine(0, 0, -7, -75, 0.25f) };
        float[] r = new float[16], expected = new float[16], inv = new float[16], dir = new float[3];
        // All nine ordered pairs, each matrix with itself included, are compared. The 4x3 product
        // must equal the full 4x4 one, because each bottom row is 0 0 0 1.
        for (float[] a : ms) for (float[] b : ms) {
            MatrUtil.multiply4x3(r, a, b);
            Matrix.multiplyMM(expected, 0, a, 0, b, 0);
            assertArrayEquals(expected, r, 1e-4f);
        }
        for (float[] a : ms) {
            MatrUtil.inverse(inv, a);
            MatrUtil.multiply(r, inv, a);
            float[] id = new float[16];
            Matrix.setIdentityM(id, 0);
            assertArrayEquals(id, r, 1e-4f);
            // EHL: a world direction brought into the local frame, translation ignored
            MatrUtil.matMulInverseNP(0.3f, -1, 2, a, dir, 0);
            float[] e = new float[4];
            Matrix.multiplyMV(e, 0, inv, 0, new float[] {0.3f, -1, 2, 0}, 0);
            assertArrayEquals(new float[] {e[0], e[1], e[2]}, dir, 1e-4f);
        }
    }

    @Test
    public void projectionDividesByW() {
        float[] p = new float[16], res = new float[3];
        Matrix.perspectiveM(p, 0, 90, 1, 1, 100);
        // With a 90° field of view, aspect 1 and near plane 1, the point (1, 0, -1) has w = 1. It
        // lands on x = 1 and on the near depth, -1.
        MatrUtil.multiplyProjectionByXYZ(res, p, 1, 0, -1);    // right edge of the near plane
        assertArrayEquals(new float[] {1, 0, -1}, res, 1e-5f);
        // The point is on the far plane at 100, so after dividing by w = 100 the y becomes -1 and
        // the depth becomes 1.
        MatrUtil.multiplyProjectionByVec3(res, p, new float[] {0, -100, -100});
        assertArrayEquals(new float[] {0, -1, 1}, res, 1e-4f);
        float[] o = new float[16];
        // Arguments run left, right, top, bottom, near, far. The corner (right, top, 0) therefore
        // maps to (1, 1, 0).
        MatrUtil.loadOrthographic(o, -2, 2, 4, 0, -1, 1);       // top before bottom
        MatrUtil.multiplyProjectionByXYZ(res, o, 2, 4, 0);
        assertArrayEquals(new float[] {1, 1, 0}, res, 1e-5f);
    }

    @Test
    public void vec3Ops() {
        float[] c = new float[3];
        // 2·x cross 3·y gives 6·z.
        MatrUtil.vec3CrossProduct(c, new float[] {2, 0, 0}, new float[] {0, 3, 0});
        assertArrayEquals(new float[] {0, 0, 6}, c, 0);
        // Output and input are the same array, so normalizing in place must work.
        MatrUtil.vec3Normalize(c, c);
        assertArrayEquals(new float[] {0, 0, 1}, c, 0);
        // LightMap.reflect: I - 2(N.I)N
        float[] n = {0, 1, 0}, i = {1, -1, 0}, r = new float[3];
        // N·I = -1, so r = -2N = (0, -2, 0), and I - r = (1, 1, 0), whose length is √2.
        MatrUtil.vec3MultByScalar(r, n, 2 * MatrUtil.vec3DotProduct(n, i));
        MatrUtil.vec3Subtract(r, i, r);
        assertArrayEquals(new float[] {1, 1, 0}, r, 0);
        assertEquals((float) Math.sqrt(2), MatrUtil.vec3Length(r), 1e-6f);
    }
}
