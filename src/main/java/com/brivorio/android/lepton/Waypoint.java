/*
 * Holds one animation keyframe: its position p along a sequence, translation, pivot, rotation
 * angles, alpha, texture offsets du/dv, material swap and, for mask 0x80, a four-float value for a
 * named target. It can be built from XML attributes, from a JSON object, or for a sequence from a
 * single value. Input z, pivZ, theta and dv are negated. For JSON, mask bits record which groups
 * were present: 1 position, 2 pivot, 4 angles, 8 alpha, 0x20 material swap, 0x40 du/dv; the XML
 * path reads mask directly. Texture offsets flag the shared model through hasDUDV.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Waypoint
{
	private static String TAG = "Lepton";
	public String wpID;
	public float p, x, y, z, pivX, pivY, pivZ, alpha, theta, phi, psi, du, dv;
	public int mask;
	public String mat, swap;
	public FilterMaterial filterMaterial;
	public String targetName, valueID;
	public float[] value;
	
	/**
	 * Missing attributes take defaults: 0 for numbers, null for strings, 1 for alpha.
	 */
	public Waypoint(Attributes element)
	{
		wpID = LeptonModel.getStringValue(element, "id", null);	
		p = LeptonModel.getFloatValue(element, "wp", 0.0f);
		mask = LeptonModel.getIntValue(element, "mask", 0);
		x = LeptonModel.getFloatValue(element, "x", 0.0f);
		y = LeptonModel.getFloatValue(element, "y", 0.0f);		
		z = -LeptonModel.getFloatValue(element, "z", 0.0f);
		theta = -LeptonModel.getFloatValue(element, "theta", 0.0f);
		phi = LeptonModel.getFloatValue(element, "phi", 0.0f);
		psi = LeptonModel.getFloatValue(element, "psi", 0.0f);
		pivX = LeptonModel.getFloatValue(element, "pivX", 0.0f);		
		pivY = LeptonModel.getFloatValue(element, "pivY", 0.0f);		
		pivZ = -LeptonModel.getFloatValue(element, "pivZ", 0.0f);
		alpha = LeptonModel.getFloatValue(element, "alpha", 1.0f);
		du = LeptonModel.getFloatValue(element, "du", 0.0f);
		dv = -LeptonModel.getFloatValue(element, "dv", 0.0f);
		// Only raises the model flag; unlike the JSON path, it does not reload the shader.
		if(du != 0 || dv != 0)
			Lepton.MODEL.hasDUDV = 1;
		mat = LeptonModel.getStringValue(element, "mat", null);
		swap = LeptonModel.getStringValue(element, "swap", null);
		filterMaterial = null;
		// Parsed only for COLLADA models with mask exactly 0x80. The value string is split on
		// single spaces, padded with zeros to four floats, and extra items are ignored; "1 0.5"
		// gives [1, 0.5, 0, 0].
		if(Lepton.MODEL.COLLADA)
			if(mask == 0x80)
			{
				targetName = LeptonModel.getStringValue(element, "target", null);
				valueID = LeptonModel.getStringValue(element, "valueID", null);

				String value_str = LeptonModel.getStringValue(element, "value", null);
				String[] ss = value_str.split(" ");
				
				value = new float[4];
				for(int j = 0; j < 4; j++)
				{
					if(j < ss.length)
						value[j] = Float.parseFloat(ss[j]);
					else
						value[j] = 0.0f;
				}
			}
	}
	
	/**
	 * Only value[0] is set; the other components and all transform fields stay 0.
	 */
	public Waypoint(LeptonSequence seq, float p, float v)
	{
		wpID = "";
		mask = 0x80;
		this.p = p;
		value = new float[4];
		value[0] = v;
		targetName = seq.targetName;
		valueID = seq.valueID;
	}
	
	/**
	 * optDouble without a fallback returns NaN for a missing or non-numeric key; NaN marks
	 * absence, the field is reset to its default and its mask bit is left clear.
	 */
	public Waypoint(JSONObject json)
	{
		double val;
		
		wpID = (String) json.opt("id");
		if(wpID == null)
			wpID = "";
	
		p = (float) json.optDouble("wp", 0.0);
		mask = 0;
		x = (float) json.optDouble("x");
		if(!Double.isNaN(x))
			mask |= 1;
		else
			x = 0.0f;

		y = (float) json.optDouble("y");
		if(!Double.isNaN(y))
			mask |= 1;
		else
			y = 0.0f;

		// Checking after negation still works, because a negated NaN is still NaN.
		z = -(float) json.optDouble("z");
		if(!Double.isNaN(z))
			mask |= 1;
		else
			z = 0.0f;

		theta = -(float) json.optDouble("theta");
		if(!Double.isNaN(theta))
			mask |= 4;
		else
			theta = 0.0f;

		phi = (float) json.optDouble("phi");
		if(!Double.isNaN(phi))
			mask |= 4;
		else
			phi = 0.0f;

		psi = (float) json.optDouble("psi");
		if(!Double.isNaN(psi))
			mask |= 4;
		else
			psi = 0.0f;
		
		val = json.optDouble("pivX");
		pivX = (float) val;
		if(!Double.isNaN(val))
			mask |= 2;
		else
			pivX = 0.0f;

		val = json.optDouble("pivY");
		pivY = (float) val;
		if(!Double.isNaN(val))
			mask |= 2;
		else
			pivY = 0.0f;

		val = json.optDouble("pivZ", 0.0);
		pivZ = -(float) val;
		if(!Double.isNaN(val))
			mask |= 2;
		else
			pivZ = 0.0f;

		alpha = (float) json.optDouble("alpha");
		if(!Double.isNaN(alpha))
			mask |= 8;
		else
			alpha = 1.0f;

		du = (float) json.optDouble("du");
		if(!Double.isNaN(du))
			mask |= 0x40;
		else
			du = 0.0f;

		dv = -(float) json.optDouble("dv");
		if(!Double.isNaN(dv))
			mask |= 0x40;
		else
			dv = 0.0f;

		// Only the first JSON waypoint with du/dv reloads the shader program; later ones find
		// hasDUDV already set.
		if((mask & 0x40) != 0 && Lepton.MODEL.hasDUDV == 0)
		{
			Lepton.MODEL.hasDUDV = 1;
			Log.w(TAG, "dU/dV in waypoint, Reload shader");
			Shaders.loadProperProgram();
		}
			
		mat = (String) json.opt("mat");
		swap = (String) json.opt("swap");
		
		// Bit 0x20 is set only when both mat and swap are present.
		if(mat != null && swap != null)
			mask |= 0x20;

		Log.d(TAG, "Waypoint " + wpID + " " + p + " xyz=" + x + " " + y + " " + z + " angles=" + theta + " " + phi + " " + psi + " du=" + du + " dv=" + dv + " mask=" + mask);
	}
}
