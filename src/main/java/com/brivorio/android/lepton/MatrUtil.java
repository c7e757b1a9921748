package com.brivorio.android.lepton;

import android.opengl.Matrix;

/**
 * 4x4 matrix and vec3 helpers. Matrices are float[16] in column-major order, as passed to
 * glUniformMatrix4fv without transpose and as used by android.opengl.Matrix; the translation is in
 * elements 12 to 14. The *Apply methods post-multiply in place (m = m * T), so a chain of calls
 * acts on a vertex in reverse order, as in fixed-function GL.
 */
public class MatrUtil
{
	/** result = lhs * rhs. result must not be lhs or rhs. */
	public static void multiply(float[] result, float[] lhs, float[] rhs)
	{
		Matrix.multiplyMM(result, 0, lhs, 0, rhs, 0);
	}

	/**
	 * result = lhs * rhs for affine matrices: the bottom rows of both are taken as (0, 0, 0, 1),
	 * so only the upper three rows are computed. result must not be lhs or rhs.
	 */
	public static void multiply4x3(float[] result, float[] lhs, float[] rhs)
	{
		for (int c = 0; c < 4; c++)
		{
			int rc = c * 4;
			for (int r = 0; r < 3; r++)
			{
				float v = lhs[r] * rhs[rc] + lhs[4 + r] * rhs[rc + 1] + lhs[8 + r] * rhs[rc + 2];
				// rhs's bottom row is taken as (0, 0, 0, 1), so lhs's translation column adds only
				// to result column 3.
				if (c == 3) v += lhs[12 + r];
				result[rc + r] = v;
			}
			// The bottom row is written as (0, 0, 0, 1) whatever the inputs' bottom rows hold.
			result[rc + 3] = (c == 3) ? 1f : 0f;
		}
	}

	/**
	 * Returns false when m is not invertible.
	 */
	public static boolean inverse(float[] result, float[] m)
	{
		return Matrix.invertM(result, 0, m, 0);
	}

	/**
	 * Multiplies (x, y, z) by the inverse of the upper-left 3x3 of m (no translation) and writes the
	 * result to out[offset..offset+2]: a world direction expressed in m's local frame.
	 */
	public static void matMulInverseNP(float x, float y, float z, float[] m, float[] out, int offset)
	{
		// m[c*4+r] is row r, column c. cRC is the cofactor of element (C, R), so the inverse has
		// cRC/det at row R, column C.
		float c00 = m[5] * m[10] - m[9] * m[6];
		float c01 = m[8] * m[6] - m[4] * m[10];
		float c02 = m[4] * m[9] - m[8] * m[5];
		float det = m[0] * c00 + m[1] * c01 + m[2] * c02;
		// A singular 3x3 (det 0) makes inv infinite, so the outputs become Infinity or NaN.
		float inv = 1f / det;
		float c10 = m[9] * m[2] - m[1] * m[10];
		float c11 = m[0] * m[10] - m[8] * m[2];
		float c12 = m[8] * m[1] - m[0] * m[9];
		float c20 = m[1] * m[6] - m[5] * m[2];
		float c21 = m[4] * m[2] - m[0] * m[6];
		float c22 = m[0] * m[5] - m[4] * m[1];
		// Example: for m = scale(2, 2, 2), det = 8 and c00 = 4, so out = (x/2, y/2, z/2).
		out[offset]     = (c00 * x + c01 * y + c02 * z) * inv;
		out[offset + 1] = (c10 * x + c11 * y + c12 * z) * inv;
		out[offset + 2] = (c20 * x + c21 * y + c22 * z) * inv;
	}

	public static void loadIdentity(float[] m)
	{
		Matrix.setIdentityM(m, 0);
	}

	public static void loadTranslate(float[] m, float x, float y, float z)
	{
		Matrix.setIdentityM(m, 0);
		// Column-major: the translation goes in elements 12 to 14, not in the bottom row.
		m[12] = x;
		m[13] = y;
		m[14] = z;
	}

	public static void loadScale(float[] m, float x, float y, float z)
	{
		Matrix.setIdentityM(m, 0);
		m[0] = x;
		m[5] = y;
		m[10] = z;
	}

	/** Note the order: top before bottom. */
	public static void loadOrthographic(float[] m, float left, float right, float top, float bottom, float near, float far)
	{
		// Matrix.orthoM takes bottom before top, so the two are swapped here.
		Matrix.orthoM(m, 0, left, right, bottom, top, near, far);
	}

	public static void translateApply(float[] m, float x, float y, float z)
	{
		// m = m * T: the translation acts on a vertex before any transform already in m.
		Matrix.translateM(m, 0, x, y, z);
	}

	public static void scaleApply(float[] m, float x, float y, float z)
	{
		Matrix.scaleM(m, 0, x, y, z);
	}

	/** Angles are in degrees. */
	public static void rotateApply(float[] m, float angle, float x, float y, float z)
	{
		// Matrix.rotateM normalizes the axis, so (x, y, z) need not be unit length.
		Matrix.rotateM(m, 0, angle, x, y, z);
	}

	public static void rotateXApply(float[] m, float angle)
	{
		Matrix.rotateM(m, 0, angle, 1f, 0f, 0f);
	}

	public static void rotateYApply(float[] m, float angle)
	{
		Matrix.rotateM(m, 0, angle, 0f, 1f, 0f);
	}

	public static void rotateZApply(float[] m, float angle)
	{
		Matrix.rotateM(m, 0, angle, 0f, 0f, 1f);
	}

	/** res = m * v for a 4-component v. */
	public static void multiplyByVec4(float[] res, float[] m, float[] v)
	{
		Matrix.multiplyMV(res, 0, m, 0, v, 0);
	}

	/** res[0..2] = m * (x, y, z, 1): the point transformed, w dropped. */
	public static void multiplyByVec3XYZ(float[] res, float[] m, float x, float y, float z)
	{
		// All three are computed before any write, so res may be m or the vector the values came
		// from.
		float rx = m[0] * x + m[4] * y + m[8] * z + m[12];
		float ry = m[1] * x + m[5] * y + m[9] * z + m[13];
		float rz = m[2] * x + m[6] * y + m[10] * z + m[14];
		res[0] = rx;
		res[1] = ry;
		res[2] = rz;
	}

	/** res[0..2] = m * (v[offset..offset+2], 1). */
	public static void multiplyByVec3(float[] res, float[] m, float[] v, int offset)
	{
		multiplyByVec3XYZ(res, m, v[offset], v[offset + 1], v[offset + 2]);
	}

	/** res[0..2] = m * (v[0..2], 1). */
	public static void multiplyByVec(float[] res, float[] m, float[] v)
	{
		multiplyByVec3XYZ(res, m, v[0], v[1], v[2]);
	}

	/** y of m * (v[0..2], 1). */
	public static float multiplyByVecY(float[] m, float[] v)
	{
		return m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13];
	}

	/** z of m * (v[0..2], 1). */
	public static float multiplyByVecZ(float[] m, float[] v)
	{
		return multiplyByXYZ_Z(m, v[0], v[1], v[2]);
	}

	/** z of m * (x, y, z, 1). */
	public static float multiplyByXYZ_Z(float[] m, float x, float y, float z)
	{
		return m[2] * x + m[6] * y + m[10] * z + m[14];
	}

	/** res[0..2] = normalized device coordinates of (x, y, z): m * (x, y, z, 1) divided by its w. */
	public static void multiplyProjectionByXYZ(float[] res, float[] m, float x, float y, float z)
	{
		// w is taken before multiplyByVec3XYZ writes res. A point with w = 0, such as one on a
		// perspective eye plane, gives Infinity or NaN.
		float w = m[3] * x + m[7] * y + m[11] * z + m[15];
		multiplyByVec3XYZ(res, m, x, y, z);
		res[0] /= w;
		res[1] /= w;
		res[2] /= w;
	}

	public static void multiplyProjectionByVec3(float[] res, float[] m, float[] v)
	{
		multiplyProjectionByXYZ(res, m, v[0], v[1], v[2]);
	}

	/** res = a - b; res may be a or b. */
	public static void vec3Subtract(float[] res, float[] a, float[] b)
	{
		res[0] = a[0] - b[0];
		res[1] = a[1] - b[1];
		res[2] = a[2] - b[2];
	}

	/** res = a x b; res may be a or b. */
	public static void vec3CrossProduct(float[] res, float[] a, float[] b)
	{
		// Temporaries let res alias a or b.
		float x = a[1] * b[2] - a[2] * b[1];
		float y = a[2] * b[0] - a[0] * b[2];
		float z = a[0] * b[1] - a[1] * b[0];
		res[0] = x;
		res[1] = y;
		res[2] = z;
	}

	public static float vec3DotProduct(float[] a, float[] b)
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static float vec3Length(float[] v)
	{
		return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	/** res = v / |v|; res may be v. A zero vector gives NaN. */
	public static void vec3Normalize(float[] res, float[] v)
	{
		float l = vec3Length(v);
		res[0] = v[0] / l;
		res[1] = v[1] / l;
		res[2] = v[2] / l;
	}

	public static void vec3MultByScalar(float[] res, float[] v, float s)
	{
		res[0] = v[0] * s;
		res[1] = v[1] * s;
		res[2] = v[2] * s;
	}
}
