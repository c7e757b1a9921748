/*
 * Maps fixed integer indices to shader uniform names, caches their GL locations and remembers the
 * last uploaded values so repeated identical glUniform calls are skipped. init builds one Uniforms
 * per shader slot, with name arrays whose positions match the index constants. getUniformLocations
 * must run for the current program to make its table active, and the static setters then write
 * through that active table. The index constants of different groups overlap because each group
 * indexes its own shader's name array.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Arrays;

public class Uniforms
{
	private static String TAG = "Lepton"; 
	
	// principal shader uniforms
	public static final int modelViewProjectionMatrix=0;
	/**
	 * These are positions in the MAIN_SHADER name array, e.g. fogNearUniform = 21 selects
	 * "fogNear".
	 */
	public static final int modelViewMatrix=1;
	public static final int color=2;
	public static final int isTextured=3;
	public static final int isLit=4;
	public static final int isFiltered=5;
	public static final int tex=6;
	public static final int filterTex=7;
	public static final int gradient=8;
	public static final int ambientLightIntensity=8;
	public static final int ambient=9;
	public static final int diffuse=10;
	public static final int cubeMap=11;
	public static final int du=12;
	public static final int dv=13;
	public static final int bgcolor=14;
	public static final int hasAlphaTexture=15;
	public static final int alphaTex=16;
	public static final int isVideo=17;
	public static final int videoTex=18;
	public static final int STMatrix=19;
	public static final int impliedAlpha=20;
	public static final int fogNearUniform=21;
	public static final int fogFarUniform=22;
	public static final int fogZNearUniform=23;
	public static final int fogZFarUniform=24;
	public static final int gradientTex=25;
	public static final int frameWidthInvUniform=26;
	public static final int frameHeightInvUniform=27;
	public static final int blendUniform=28;

	// depth test shaders uniforms
	public static final int near=1;
	/**
	 * near and far index the TANGO_DEPTH_SHADER names (depthTexture 0, near 1, far 2); minZ and
	 * maxZ index the DEPTH_SHADER names.
	 */
	public static final int far=2;
	public static final int minZ=2;
	public static final int maxZ=3;
	public static final int depthTexture=0;
	
	// texture op uniforms
	public static final int reflectionModelViewProjectionMatrix=0; // principal 4x4 matrix
	/**
	 * Used for TEXTURE_SHADER (textureTex, texDU, texDV, texColor) and for IMAGEBG_SHADER
	 * (uvTransform, primaryTex, secondaryTex, and alpha at 4).
	 */
	public static final int uvTransform=1;
	public static final int textureTex=1;
	public static final int primaryTex=2;
	public static final int texDU=2;

	public static final int secondaryTex=3;
	public static final int texDV=3;
	public static final int texColor=4;
	
	public static final int reflectionWorldTransform=1;
	
	// affine transform op uniforms
	public static final int shadowTransformMatrix=1;
	/**
	 * These are positions in the FLOOR_SHADER name array.
	 */
	public static final int shadowMap=2;
	public static final int shadowFadingAlpha=3;

	// reflection related
	public static final int minY=15;
	/**
	 * These are positions 15 to 17 of the REFLECTION_SHADER name array.
	 */
	public static final int rangeY=16;
	public static final int reflectionPar=17;
	
	// tango op
	public static final int tangoTexture=0;
	public static final int tangoAlpha=1;

	// ARCore op uniforms
	public static final int alpha = 4;

	/**
	 * The program whose locations were last queried; a different program forces a new query.
	 */
	private int program;
	private static Uniforms activeUniforms;
	/**
	 * -1 means no table is active, and the setters then return without touching GL.
	 */
	public static int activePrIndex = -1;
	
	public static Uniforms[] uniform = new Uniforms[Shaders.NUM_SHADERS];
	public int[] uniformLocation = null;
	/**
	 * Integer.MIN_VALUE and NEGATIVE_INFINITY act as "unknown", so the first set of any other
	 * value uploads.
	 */
	public int[] uniformIntValue = null;
	public float[] uniformFloatValue = null;
	/**
	 * Each index's four-float cache is allocated on its first setUniform4f.
	 */
	public float[][] uniformFloat4Value = null;
	public String[] uniformName = null;
	/**
	 * Ensures each missing uniform is logged at most once.
	 */
	public boolean[] uniformError = null;
	public float[] uniformBGColorValue = null;
	
	static
	{
		init();
	}
	
    /**
     * Every per-uniform array is sized to the name count, so indices beyond the name list are out
     * of range.
     */
    public Uniforms(String[] nameArray)
    {
    	uniformName = nameArray;
    	uniformError = new boolean[nameArray.length];
    	uniformLocation = new int[nameArray.length];
    	uniformIntValue = new int[nameArray.length];
    	uniformFloatValue = new float[nameArray.length];
		uniformFloat4Value = new float[nameArray.length][];
    }
    
	public static void init()
	{
		String[] uniformName;

		uniformName = new String[]
		{
			"modelViewProjectionMatrix", "modelViewMatrix", "color", "isTextured", "isLit", "isFiltered", "tex", "filterTex", "ambientLightIntensity",
			"ambient", "diffuse", "cubeMap", "du", "dv", "bgcolor", "hasAlphaTexture", "alphaTex", "isVideo",
			"videoTex", "STMatrix", "impliedAlpha", "fogNear", "fogFar", "fogZNear", "fogZFar", "gradientTex",
			"frameWidthInv", "frameHeightInv", "blend"
		};
		uniform[Shaders.MAIN_SHADER] = new Uniforms(uniformName);

		uniformName = new String[]
		{
			"modelViewProjectionMatrix", "textureTex", "texDU", "texDV", "texColor"
		};
		uniform[Shaders.TEXTURE_SHADER] = new Uniforms(uniformName);
		
		uniformName = new String[]
		{
			"modelViewProjectionMatrix", "modelViewMatrix", "minZ", "maxZ"
		};
		uniform[Shaders.DEPTH_SHADER] = new Uniforms(uniformName);	
		
		uniformName = new String[]
		{
			"modelViewProjectionMatrix", "modelViewMatrix", "videoTex", "STMatrix"
		};
		uniform[Shaders.VIDEO_SHADER] = new Uniforms(uniformName);
		
		uniformName = new String[]
		{
			"modelViewProjectionMatrix"
		};
		uniform[Shaders.SHADOW_SHADER] = new Uniforms(uniformName);

		uniformName = new String[]
		{
			"modelViewProjectionMatrix", "shadowTransformMatrix", "shadowMap", "shadowFadingAlpha"
		};
		uniform[Shaders.FLOOR_SHADER] = new Uniforms(uniformName);		
		
		// Empty strings pad the array so that later names stay at the index their constants
		// expect.
		uniformName = new String[]
		{
			"reflectionModelViewProjectionMatrix", "modelViewMatrix", "color", "isTextured", "isLit", "isFiltered", "tex", "filterTex", "gradient",
			"", "", "", "du", "dv", "bgcolor", "minY", "rangeY", "reflectionPar", "", "", "", "fogNear", "fogFar",
			"fogZNear", "fogZFar", "gradientTex"
		};
		uniform[Shaders.REFLECTION_SHADER] = new Uniforms(uniformName);
		
		uniformName = new String[]
		{
			"tangoTexture", "alpha"
		};
		uniform[Shaders.TANGO_SHADER] = new Uniforms(uniformName);
		
		// Slots for optional shaders are filled only when their feature flags are set.
		if(Lepton.REAL_OCCLUSION) {
			uniformName = new String[]
			{
				"depthTexture", "near", "far"
			};
			uniform[Shaders.TANGO_DEPTH_SHADER] = new Uniforms(uniformName);	
		}

		if(Lepton.ARCORE_ENABLED) {
			if (LeptonARCore.RENDER_FEATURES) {
				uniformName = new String[]
				{
					"modelViewProjectionMatrix", "", "color"
				};
				uniform[Shaders.ARCORE_FEATURE_SHADER] = new Uniforms(uniformName);
			}
		}

		uniformName = new String[]
		{
			"modelViewProjectionMatrix", "uvTransform", "primaryTex", "secondaryTex", "alpha"
		};
		uniform[Shaders.IMAGEBG_SHADER] = new Uniforms(uniformName);
		
		Uniforms.activePrIndex = -1;
	}
	
	/**
	 * If prIndex is already active, only the active pointers are reasserted. Otherwise every
	 * location is queried again when the program changed or shaders are being reloaded; if not,
	 * only the value caches are cleared so the next set of each index uploads again.
	 */
	public void getUniformLocations(int program, int prIndex)
    {
    	if (Uniforms.activePrIndex != prIndex)
    	{
			String uniformName;
			int i;
			int error;
			int uniformLength = this.uniformName.length;
			if (program != this.program || VR.RELOAD_SHADERS)
			{
				for (i = 0; i < uniformLength; i++)
				{
					uniformName = this.uniformName[i];
					uniformLocation[i] = GLES20.glGetUniformLocation(program, uniformName);
					error = GLES20.glGetError();
					if (error != 0)
					{
						System.out.println("GL Error in glGetUniformLocation of "+uniformName+" 0x" + Integer.toHexString(error));
					}
					uniformIntValue[i] = Integer.MIN_VALUE;
					uniformFloatValue[i] = Float.NEGATIVE_INFINITY;
					Log.d(TAG, "Shader "+prIndex+" getUniformLocations "+uniformName+" = "+uniformLocation[i]);
				}
				this.program = program;
				uniformFloat4Value = new float[this.uniformName.length][];
			}
			else
			{
				Arrays.fill(uniformIntValue, Integer.MIN_VALUE);
				Arrays.fill(uniformFloatValue, Float.NEGATIVE_INFINITY);
				uniformFloat4Value = new float[this.uniformName.length][];
			}
    	}
    	Uniforms.activePrIndex = prIndex;
		Uniforms.activeUniforms = this;
    }
    
    /**
     * Has no activePrIndex check, so getUniformLocations must have run first.
     */
    public static int getActiveUniformLocation(int index)
    {
		return activeUniforms.uniformLocation[index];
    }
    
    public static void setUniform1i(int index, int value)
    {
    	if(Uniforms.activePrIndex==-1)
    		return;
		Uniforms uniforms = activeUniforms;
		// Index -1 is treated as absent, and an unchanged value skips the GL call.
		if(index==-1 || uniforms.uniformIntValue[index] == value)
			return;
		int location = uniforms.uniformLocation[index];
		if(location==-1)
		{
			if(uniforms.uniformError[index]==false)
			{
				if(Shaders.LOG) Log.e(TAG, "Undefined uniform name: "+uniforms.uniformName[index]);
				uniforms.uniformError[index]=true;
			}
		}
		else
		{
			GLES20.glUniform1i(location, value);
    		uniforms.uniformIntValue[index] = value;
		}
    }
    
	public static void setUniform1f(int index, float value)
    {
    	if(Uniforms.activePrIndex==-1)
    		return;
		Uniforms uniforms = activeUniforms;
		if (uniforms.uniformFloatValue[index] == value)
			return;
		int location = uniforms.uniformLocation[index];
		if(location==-1)
		{
			if(uniforms.uniformError[index]==false)
			{
				if(Shaders.LOG) Log.e(TAG, "Undefined uniform name: "+uniforms.uniformName[index]);
				uniforms.uniformError[index]=true;
			}
		}
		else
		{
    		GLES20.glUniform1f(location, value);
    		uniforms.uniformFloatValue[index] = value;
		}
    }
    
    public static void setUniform4f(int index, float v0, float v1, float v2, float v3)
    {
    	if(Uniforms.activePrIndex==-1)
    		return;
		Uniforms uniforms = activeUniforms;
		int location = uniforms.uniformLocation[index];
		if(location==-1)
		{
			if(uniforms.uniformError[index]==false)
			{
				if(Shaders.LOG) Log.e(TAG, "Undefined uniform name: "+uniforms.uniformName[index]);
				uniforms.uniformError[index]=true;
			}
		}
		else
		{
			float[] value = uniforms.uniformFloat4Value[index];
			if (value == null)
			{
				value = uniforms.uniformFloat4Value[index] = new float[4];
				// Setting -1 in the first component makes a fresh cache differ from typical
				// inputs, so the first call uploads.
				value[0] = -1.0f;
			}
			if (value[0] != v0 || value[1] != v1 || value[2] != v2 || value[3] != v3)
			{
				GLES20.glUniform4f(location, v0, v1, v2, v3);
				value[0] = v0;
				value[1] = v1;
				value[2] = v2;
				value[3] = v3;
			}
		}
    }
    
    /**
     * Matrices are not cached, so every call uploads.
     */
    public static void setUniformMatrix4x4(int index, float[] matrix)
    {
    	if (Uniforms.activePrIndex==-1)
    		return;
		Uniforms uniforms = activeUniforms;
		int location = uniforms.uniformLocation[index];
		if(location == -1)
		{
			if(uniforms.uniformError[index]==false)
			{
				if(Shaders.LOG) Log.e(TAG, "Undefined uniform name: "+uniforms.uniformName[index]);
				uniforms.uniformError[index]=true;
			}
		}
		else
    		GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
    }
}
