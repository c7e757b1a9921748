package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Colour filter of the model XML: per-channel tone curves applied to selected materials, as the
 * FILTERS branch of the shaders does with the filterTex lookup (each of r, g, b is replaced by
 * the same channel of the texel at that value). A waypoint carries one:
 *
 *   <filter-material>
 *     <select material="glass"/>
 *     <curve channel="r" points="0 0 0.5 0.7 1 1"/>
 *   </filter-material>
 *
 * A curve joins its (input, output) points, in 0..1, by straight lines; channel is r, g, b or any
 * mix of them (default rgb). Channels without a curve stay unchanged.
 */
public class FilterMaterial
{
	private static String TAG = "Lepton";
	private static final int SIZE = 256;            // entries of each curve, width of filterTex

	/** Target of addSelect and addCurve: the filter-material element being parsed. */
	private static FilterMaterial parsedFilter = null;

	/** One GL texture (on unit 2, where Shaders points filterTex) serves every filter in turn. */
	private static int[] texID = { -1 };
	private static FilterMaterial uploaded = null;  // whose curves the texture holds

	public boolean colorCurveSet = false;
	float[][] curve = new float[3][SIZE];           // r, g, b output for input j/(SIZE-1)
	private ArrayList<String> selection = new ArrayList<String>();      // names of the filtered materials
	private boolean changed = true;                 // curves differ from the texture's

	public FilterMaterial(Attributes attributes)
	{
		for (int c = 0; c < 3; c++)
			for (int j = 0; j < SIZE; j++) curve[c][j] = j / (SIZE - 1f);
		// A filter built without attributes never becomes the target of select or curve elements.
		if (attributes != null) parsedFilter = this;
	}

	public static void addSelect(Attributes attributes)
	{
		String material = LeptonModel.getStringValue(attributes, "material", null);
		if (parsedFilter == null || material == null) Log.e(TAG, "select outside filter-material or without material");
		else parsedFilter.selection.add(material);
	}

	public static void addCurve(Attributes attributes)
	{
		if (parsedFilter == null)
		{
			Log.e(TAG, "curve outside filter-material");
			return;
		}
		String channel = LeptonModel.getStringValue(attributes, "channel", "rgb");
		// Numbers are separated by whitespace or commas, and are read as n pairs, so an odd last
		// number is dropped. The default "0 0 1 1" is the identity line.
		String[] s = LeptonModel.getStringValue(attributes, "points", "0 0 1 1").trim().split("[\\s,]+");
		int n = s.length / 2;
		if (n == 0)
		{
			Log.e(TAG, "curve without points");
			return;
		}
		float[] x = new float[n], y = new float[n];
		for (int k = 0; k < n; k++)
		{
			x[k] = Float.parseFloat(s[2 * k]);
			y[k] = Float.parseFloat(s[2 * k + 1]);
		}
		for (int c = 0; c < 3; c++)
		{
			// channel may hold any of the letters r, g and b; other letters affect nothing.
			if (channel.indexOf("rgb".charAt(c)) == -1) continue;
			for (int j = 0; j < SIZE; j++)
			{
				float in = j / (SIZE - 1f);
				// k ends at the first point whose x is at or beyond in, so points must be
				// ascending in x. Before the first point and after the last, the curve holds the
				// end values.
				int k = 0;
				while (k < n && x[k] < in) k++;
				float out;
				// e.g. points (0,0) and (0.5,0.7) with in = 0.25: k = 1, and out = 0.7 * 0.25 /
				// 0.5 = 0.35.
				if (k == 0) out = y[0];
				else if (k == n) out = y[n - 1];
				else out = y[k - 1] + (y[k] - y[k - 1]) * (in - x[k - 1]) / (x[k] - x[k - 1]);
				parsedFilter.curve[c][j] = out;
			}
		}
		parsedFilter.colorCurveSet = true;
	}

	/** Copies the curves into fm, and with withSelection the materials they apply to as well. */
	public void copyTo(FilterMaterial fm, boolean withSelection)
	{
		for (int c = 0; c < 3; c++) System.arraycopy(curve[c], 0, fm.curve[c], 0, SIZE);
		fm.colorCurveSet = colorCurveSet;
		// The selection list is shared, not copied.
		if (withSelection) fm.selection = selection;
		fm.changed = true;
	}

	/** Curves at fraction dp of the way from a to b. */
	public void interpolate(float dp, FilterMaterial a, FilterMaterial b)
	{
		for (int c = 0; c < 3; c++)
			for (int j = 0; j < SIZE; j++) curve[c][j] = a.curve[c][j] + (b.curve[c][j] - a.curve[c][j]) * dp;
		colorCurveSet = a.colorCurveSet || b.colorCurveSet;
		changed = true;
	}

	/** Makes the selected materials draw through this filter. */
	public void apply()
	{
		for (int j = 0; j < selection.size(); j++)
		{
			// A material follows the last filter applied to it. Names that are not found are
			// logged and skipped.
			LeptonMaterial m = Lepton.MODEL.materialsByName.get(selection.get(j));
			if (m == null) Log.e(TAG, "Material " + selection.get(j) + " of filter-material not found");
			else m.filterMaterial = this;
		}
	}

	/** Binds the filter texture holding these curves; called while a filtered material is set. */
	public void setFilterTexture()
	{
		if (texID[0] == -1)
		{
			GLES20.glGenTextures(1, texID, 0);
			// A new texture holds no curves yet, so the check below uploads them.
			uploaded = null;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
		// One texture is shared by all filters. It is uploaded again whenever another filter binds
		// it, or when these curves changed after the last upload.
		if (uploaded != this || changed)
		{
			ByteBuffer texels = ByteBuffer.allocateDirect(SIZE * 4);
			for (int j = 0; j < SIZE; j++)
			{
				// Each value is clamped to 0..1 and scaled to a byte: 0.35 gives 89. Linear
				// filtering blends neighbouring entries of the 256x1 texture.
				for (int c = 0; c < 3; c++)
					texels.put((byte) Math.round(255 * Math.max(0f, Math.min(1f, curve[c][j]))));
				texels.put((byte) 255);
			}
			texels.position(0);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, SIZE, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texels);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			uploaded = this;
			changed = false;
		}
		// Unit 0 is made active again, so later texture binds land there.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}

	/** Frees the filter texture when the model unloads. */
	public void release()
	{
		if (texID[0] != -1) GLES20.glDeleteTextures(1, texID, 0);
		texID[0] = -1;
		uploaded = null;
	}
}
