/*
 * Builds a sphere mesh for each hotspot point on a model object and draws it in one of two ways:
 * as a flat identifying colour that is read back from the framebuffer for picking, or in VR as a
 * translucent marker that pulses in size and alpha. The constructor parses the hotspot and builds
 * a mesh, or reuses one shared unit-sphere mesh held in static fields. render and renderVR upload
 * the vertex buffer on first use and resolve objectID to a LeptonObject on first draw.
 * getHotspotsObjects samples a 3x3 pixel window at each hotspot's screen point against its
 * object's colour, and findVisibleHotspots later checks that window for the hotspot's own colour,
 * so it relies on scrP and objectPixel set by the earlier pass. pointingToHotspot matches a
 * controller ray against the world position that each draw stores in worldTransformForController.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

public class LeptonHotspot
{
	private static String TAG = "Lepton";

	/**
	 * Each entry of the temporary vert array holds three floats; mesh entries are wider, eight
	 * floats per vertex.
	 */
	private static final int COORDS_PER_POINT = 3;			// Number of coordinates per float point (x, y, z)
	private static final int UNIT_VALUE = 1;

	public static boolean USE_COMMON_VBO = true;
	/**
	 * Kept as an array so glGenBuffers can write into it; with the common VBO every instance's
	 * vboID refers to this same array, and release() compares references to avoid deleting it.
	 */
	public static int[] commonVboID = {-1};
	/**
	 * Unit sphere at the origin, built by the first instance created while USE_COMMON_VBO is set;
	 * commonHotspotVCNT and FCNT keep its vertex and triangle counts.
	 */
	private static float[] commonMesh = null;
	private static int commonHotspotVCNT, commonHotspotFCNT;

	private int[] vboID = {-1};
	public boolean alwaysVisible, updateEveryFrame, visible;
	public String hotspotID, objectID;
	public int screenX, screenY, screenRadius, objectIndex;
	private int vcnt, fCount;
	private int hotspotIndex;
	/**
	 * Set when objectID matched no model object, so later draws return at once instead of
	 * repeating the lookup and log line.
	 */
	private boolean wrongObjectID;
	public float x, y, z;
	public float radius;
	public LeptonObject object;
	private LeptonObject.ScreenCoords scrP;
	public float[] mesh, vert;
	public float[] worldTransform = new float[16];
	/**
	 * Object transform times the hotspot translation, taken before any scaling; angularDistance
	 * reads entries 12 to 14 as the hotspot centre.
	 */
	private float[] worldTransformForController = new float[16];

	public static boolean USE_FBO = false;
	public static int hotspotCount = 0;
	private static final int SAMPLE_COUNT = 9;
	/**
	 * Shared scratch for findVisibleHotspots, while objectPixel is per instance because it must
	 * survive from getHotspotsObjects to the later comparison.
	 */
	private static int[] hotspotPixel = new int[SAMPLE_COUNT];
	private int[] objectPixel = new int[SAMPLE_COUNT];
	private static int[] fbo = {0}, rb = new int[2], tex = {0};
	private static int fboWidth, fboHeight;

	public static boolean VR_HOTSPOT_VISIBLE = true;
	/**
	 * These initial values are replaced once getHotspotsProperties runs; the MIN_UNITS and RANGE
	 * values are derived per VR frame in renderHotspotsVR.
	 */
	private static float VR_HOTSPOT_SIZE_MAX_MM = 10f, VR_HOTSPOT_SIZE_MIN_MM = 2f, VR_HOTSPOT_SIZE_MIN_UNITS, VR_HOTSPOT_SIZE_RANGE;
	private static float VR_HOTSPOT_SIZE_MAX_DEG = 0.5f, VR_HOTSPOT_SIZE_MIN_DEG = 0.25f;
	private static float VR_HOTSPOT_ALPHA_MAX = 0.3f, VR_HOTSPOT_ALPHA_MIN = 0f, VR_HOTSPOT_ALPHA_RANGE = 0f;
	private static float VR_HOTSPOT_PERIOD = 2f;
	private static float VR_HOTSPOT_FREQ_MULTIPLIER = 8f;
	private static float VR_HOTSPOT_DELAY_TIME = 1.5f;
	private static float VR_HOTSPOT_R = 0f, VR_HOTSPOT_G = 0.3f, VR_HOTSPOT_B = 0.8f;
	private double hotspotsAnimationStartTime;
	private static boolean propertiesAreSet = false;
	private double period;

	public float[] resXY = new float[3];

	public static void getHotspotsProperties()
	{
		VR_HOTSPOT_VISIBLE = UI.getBooleanProp("vr-hotspot-visible", true);
		// Both property names must be true for markers to show: the second is read only when the
		// first is true.
		if(VR_HOTSPOT_VISIBLE) VR_HOTSPOT_VISIBLE = UI.getBooleanProp("vr-hotspots-visible", true);

		VR_HOTSPOT_SIZE_MAX_MM = UI.getFloatProp("vr-hotspot-max-size-mm", 50f);
		VR_HOTSPOT_SIZE_MIN_MM = UI.getFloatProp("vr-hotspot-min-size-mm", 30f);
		VR_HOTSPOT_SIZE_MAX_DEG = UI.getFloatProp("vr-hotspot-max-size-deg", 0.5f);
		VR_HOTSPOT_SIZE_MIN_DEG = UI.getFloatProp("vr-hotspot-min-size-deg", 0.25f);

		VR_HOTSPOT_ALPHA_MAX = UI.getFloatProp("vr-hotspot-alpha-max", 0.3f);
		VR_HOTSPOT_ALPHA_MIN = UI.getFloatProp("vr-hotspot-alpha-min", 0f);
		// Cached so renderVR can scale alpha by one multiply; render computes the same difference
		// inline.
		VR_HOTSPOT_ALPHA_RANGE = VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_MIN;
		VR_HOTSPOT_PERIOD = UI.getFloatProp("vr-hotspot-freq", 2f);
		VR_HOTSPOT_FREQ_MULTIPLIER = UI.getFloatProp("vr-hotspot-freq-multiplier", 8f);

		VR_HOTSPOT_R = UI.getFloatProp("vr-hotspot-r", 0f);
		VR_HOTSPOT_G = UI.getFloatProp("vr-hotspot-g", 0.3f);
		VR_HOTSPOT_B = UI.getFloatProp("vr-hotspot-b", 0.8f);

		VR_HOTSPOT_DELAY_TIME = UI.getFloatProp("vr-hotspot-delay-time", 1.5f);

		propertiesAreSet = true;
	}

	public LeptonHotspot()
	{
	}

	/**
	 * Reads args[1] to args[8], leaving args[0] unused; a missing entry or unparsable number is
	 * caught and printed, leaving the later fields at their defaults and the hotspot uncounted.
	 */
	public LeptonHotspot(String[] args)
	{
		try
		{
			hotspotID = args[1];
			objectID = args[2];

			x = Float.parseFloat(args[3]);
			y = Float.parseFloat(args[4]);
			// Negating z turns the right-handed source coordinate into the renderer's left-handed
			// one, so a z of 5 is stored as -5.
			z = -Float.parseFloat(args[5]);			// Right-handed -> left-handed
			radius = Float.parseFloat(args[6]);

			alwaysVisible = args[7].equals("true");
			updateEveryFrame = args[8].equals("true");

			object = null;
			objectIndex = 0;
			visible = false;
			screenX = 0; screenY = 0; screenRadius = 0;
			vert = null;
			mesh = null;
			vcnt = 0;

			if(USE_COMMON_VBO)
			{
				if(commonMesh == null)
				{
					// Shared mesh is a unit sphere at the origin; render later translates it to x,
					// y, z and scales it per hotspot.
					sphericalMesh(13, 14, 0f, 0f, 0f, 1f);
					commonHotspotFCNT = fCount;
					commonHotspotVCNT = vcnt;
					commonMesh = mesh;
				}
				vboID = commonVboID;
				// vcnt is not copied here; in shared mode draws use commonHotspotVCNT instead.
				fCount = commonHotspotFCNT;
			}
			else
			{
				// Private mesh is baked at the hotspot position and radius, so render draws it
				// with the object's matrices unchanged.
				sphericalMesh(6, 7, x, y, z, radius);
			}

			// One-based and counted only for hotspots that got this far; non-VR picking encodes
			// this number as a colour.
			hotspotIndex = ++hotspotCount;
			// The random start offset of up to one period puts each hotspot at a different point
			// of its pulse.
			hotspotsAnimationStartTime = Lepton.getTime() - (Math.random() * VR_HOTSPOT_PERIOD);
			period = VR_HOTSPOT_PERIOD;

			Log.w(TAG, "***** Create hotspot " + hotspotID + " on object " + objectID);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies only the three position floats; the other five floats of each 8-float vertex stay at
	 * the zero that new float[] gives.
	 */
	private void appendVertex(int vertexIndex)
	{
		mesh[vcnt * 8]     = vert[vertexIndex * COORDS_PER_POINT];
		mesh[vcnt * 8 + 1] = vert[vertexIndex * COORDS_PER_POINT + 1];
		mesh[vcnt * 8 + 2] = vert[vertexIndex * COORDS_PER_POINT + 2];
		vcnt++;
	}

	/**
	 * Builds LAT rings of LON points plus two poles, then emits 2*LON*LAT triangles: one fan of
	 * LON to the top pole, two per quad between adjacent rings, and one fan of LON to the bottom
	 * pole on the last ring; e.g. 13 by 14 gives 184 points, 364 triangles and 1092 vertices.
	 */
	public void sphericalMesh(int LAT, int LON, float x, float y, float z, float radius)
	{
	    // LON*2 + LON*2*(LAT-1) simplifies to 2*LON*LAT, which the triangle count above matches,
	    // so mesh is exactly full.
	    fCount =  LON * 2 + LON * 2 * (LAT - 1);
		int nCoords = LON * LAT + 2;
	    vert = new float[nCoords * COORDS_PER_POINT];
	    mesh = new float[fCount * 3 * 8];

		int index = 0;
		vert[index++] = x;
		vert[index++] = y + radius;
		vert[index++] = z;
		for(int lat = 0; lat < LAT; lat++)
		{
			// Rings sit at polar angles pi*(lat+1)/(LAT+1), strictly between the poles; for LAT 13
			// they run from pi/14 to 13pi/14.
			double phi = Math.PI * (lat + 1) / (LAT + 1);
			double sphi = Math.sin(phi);
			double yt = radius * Math.cos(phi);
			for(int lon = 0; lon < LON; lon++)
			{
			    double theta = -2 * Math.PI * lon / LON;
			    double cost = Math.cos(theta);
			    double sint = Math.sin(theta);
			    double rc = radius * cost * sphi;
			    double rs = radius * sint * sphi;
				vert[index++] = (float)(x + rc);
				vert[index++] = (float)(y + yt);
				vert[index++] = (float)(z - rs);
			}
		}
		vert[index++] = 0 + x;
		vert[index++] = y - radius;
		vert[index++] = 0 + z;

    	vcnt = 0;
	    for(int lat = 0; lat < LAT; lat++)
	    {
		    // Ring lat starts at point lat*LON+1, because point 0 is the top pole; base-LON
		    // addresses the ring above.
		    int base = (lat * LON + 1);
	        for(int lon = 0; lon < LON; lon++)
	        {
	        	// Wraps the last longitude back to 0 so each ring closes; with LON 14, lon 13
	        	// pairs with 0.
	        	int nlon = (lon + 1) % LON;
	            if(lat == 0)
	            {
		        	appendVertex(0);
		        	appendVertex(base + nlon);
		        	appendVertex(base + lon);
	            }
	            else
	            {
		        	appendVertex((base + lon));
		        	appendVertex((base + nlon - LON));
		        	appendVertex((base + nlon));

		        	appendVertex((base + lon));
		        	appendVertex((base + lon - LON));
		        	appendVertex((base + nlon - LON));

					if(lat == LAT - 1)
					{
			        	// Point nCoords-1 is the bottom pole written last above.
			        	appendVertex(nCoords - 1);
			        	appendVertex((base + lon));
			        	appendVertex((base + nlon));
		            }
	            }
	        }
	    }

		// Only mesh is needed after triangulation; the point array is dropped.
		vert = null;
	}

	public static void renderHotspots(boolean vr)
	{
		for(int j=0; j<hotspotCount; j++)
		{
			// Looks up by position up to hotspotCount and draws only hotspots marked visible by
			// the picking passes.
			LeptonHotspot h = Lepton.hotspots.get(j);
			if(h.visible)
			{
				h.render(vr);
			}
		}
	}

	/**
	 * Draws one hotspot; without vr it writes a flat colour that encodes hotspotIndex for picking,
	 * or solid blue when VISUALIZE_HOTSPOTS is set, and with vr a pulsing translucent marker.
	 */
	public void render(boolean vr)
	{
		// Hotspots on partly transparent objects are skipped.
		if(object != null && object.effectiveAlpha < 1f) return;

		if(!propertiesAreSet) getHotspotsProperties();

		if(USE_COMMON_VBO)
		{
			if(commonVboID[0] == -1)
			{
				GLES20.glGenBuffers(1, commonVboID, 0);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
				// Size is vertices times 8 floats times 4 bytes, e.g. 1092*8*4 = 34944 bytes for
				// the shared sphere.
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, commonHotspotVCNT * 8 * 4, FloatBuffer.wrap(commonMesh), GLES20.GL_STATIC_DRAW);
				Log.w(TAG, "******* Create hotspots VBO");
			}
			vboID = commonVboID;
			fCount = commonHotspotFCNT;
		}
		else
		{
			if(vboID[0] == -1)
			{
				GLES20.glGenBuffers(1, vboID, 0);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vcnt * 8 * 4, FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);

				// The private mesh array is released once it has been uploaded.
				mesh = null;
			}
		}

	    // 32 bytes is the 8-float vertex: attribute 0 takes three floats at offset 0, attribute 1
	    // two at offset 12, attribute 2 three at offset 20.
	    int stride = 32;
		if(USE_COMMON_VBO)
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
		else
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);

	    GLES20.glEnableVertexAttribArray(0);
	    GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, 0);

	    GLES20.glEnableVertexAttribArray(1);
	    GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, stride, 12);

	    GLES20.glEnableVertexAttribArray(2);
	    GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, stride, 20);

		if(object == null && !wrongObjectID)
		{
			// The object is resolved on first draw, after the attribute setup, and a failed lookup
			// is remembered in wrongObjectID.
			this.object = Lepton.MODEL.objects.get(this.objectID);
			Log.d(TAG, "Object assigned to hotspot " + hotspotID + " this.objectID=" + this.objectID + "  " + (object != null));
			if(object == null)
			{
				wrongObjectID = true;
				return;
			}
			this.objectIndex = this.object.objIndex;
		}
		if(wrongObjectID) return;

		if(USE_COMMON_VBO)
		{
			MatrUtil.loadTranslate(LeptonRenderer.tempMatr, x, y, z);	// Track controller
			// Stores the hotspot centre in world space before the size scale is applied to
			// tempMatr.
			MatrUtil.multiply(worldTransformForController, object.worldTransform, LeptonRenderer.tempMatr);

			if(vr)
			{
				double t = Lepton.getTime() - hotspotsAnimationStartTime;
				// d is a sawtooth in [0,1) over period seconds; e.g. period 2 and t 2.5 give d
				// 0.25.
				double d = (t % period) / period;
				double alpha = VR_HOTSPOT_ALPHA_MAX - (VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_MIN) * d;
				// Size grows from min to max millimetres while alpha falls; with fallbacks 30 and
				// 50 mm and d 0.25 that is 35 mm, divided by MODEL.mm to get model units.
				double scale = (VR_HOTSPOT_SIZE_MIN_MM + (VR_HOTSPOT_SIZE_MAX_MM - VR_HOTSPOT_SIZE_MIN_MM) * d) / Lepton.MODEL.mm;
				MatrUtil.scaleApply(LeptonRenderer.tempMatr, (float)scale, (float)scale, (float)scale);
				Uniforms.setUniform4f(Uniforms.color, (float)(VR_HOTSPOT_R * alpha), (float)(VR_HOTSPOT_G * alpha), (float)(VR_HOTSPOT_B * alpha), (float)alpha);
			}
			else
			{
				MatrUtil.scaleApply(LeptonRenderer.tempMatr, radius, radius, radius);			// Initial size
			}

			// Divides out the object's scale factors so the marker size set above is not stretched
			// by them.
			MatrUtil.scaleApply(LeptonRenderer.tempMatr, 1f / object.scaleX, 1f / object.scaleY, 1f / object.scaleZ);	// Unscale object

			MatrUtil.multiply(worldTransform, object.worldTransform, LeptonRenderer.tempMatr);
			Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, worldTransform);

			MatrUtil.multiply(LeptonRenderer.tempMatr1, object.projectionModelViewMatrix, LeptonRenderer.tempMatr);
			Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, LeptonRenderer.tempMatr1);
		}
		else
		{
			Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, object.projectionModelViewMatrix);
			Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, object.worldTransform);
		}

		if(!vr)
		{
			if(Lepton.VISUALIZE_HOTSPOTS)
			{
		        Uniforms.setUniform4f(Uniforms.color, 0.0f, 0.0f, 1.0f, 1.0f);
			}
			else
			{
				// The colour number is hotspotIndex plus objectCount so it cannot collide with an
				// object's colour; numberFromColor subtracts objectCount again when decoding.
				LeptonObject.setObjectColor(hotspotIndex  + Lepton.MODEL.objectCount);
			}
		}

		Uniforms.setUniform1i(Uniforms.isTextured, 0);
		Uniforms.setUniform1i(Uniforms.isFiltered, 0);
		Uniforms.setUniform1i(Uniforms.isLit, 0);

	    LeptonMaterial.enableCullFace(false);

	    // Depth is tested but not written, so the marker can be hidden by nearer geometry without
	    // hiding anything drawn later.
	    GLES20.glDepthMask(false);
	    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	    // With blending off the picking colour lands in the framebuffer unchanged, which
	    // numberFromColor needs in order to decode it.
	    if(!vr) GLES20.glDisable(GLES20.GL_BLEND);

	    if(USE_COMMON_VBO)
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, commonHotspotVCNT);
	    else
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vcnt);

	    GLES20.glDepthMask(true);
	    LeptonMaterial.enableCullFace(true);

	    // Rebinds the renderer's current object buffer so later object draws do not read hotspot
	    // vertices.
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[LeptonRenderer.currentVBO]);
	}

	/**
	 * Draws every hotspot for VR in one pass: GL state, attributes and the shared buffer are set
	 * once, then renderVR issues one draw per hotspot.
	 */
	public static void renderHotspotsVR()
	{
		if(Lepton.RUNNING != null) return;
		if(Lepton.hotspots.size() == 0) return;

		if(!propertiesAreSet) getHotspotsProperties();

		// Sizes are turned from millimetres into model units each frame; with min 30, max 50 and
		// MODEL.mm 10 that gives 3 units plus a range of 2.
		VR_HOTSPOT_SIZE_MIN_UNITS = VR_HOTSPOT_SIZE_MIN_MM / Lepton.MODEL.mm;
		VR_HOTSPOT_SIZE_RANGE = (VR_HOTSPOT_SIZE_MAX_MM - VR_HOTSPOT_SIZE_MIN_MM) / Lepton.MODEL.mm;

		if(commonVboID[0] == -1)
		{
			GLES20.glGenBuffers(1, commonVboID, 0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, commonHotspotVCNT * 8 * 4, FloatBuffer.wrap(commonMesh), GLES20.GL_STATIC_DRAW);
			Log.w(TAG, "******* Create hotspots VBO");
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);

	    int stride = 32;
	    GLES20.glEnableVertexAttribArray(0);
	    GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, 0);

	    GLES20.glEnableVertexAttribArray(1);
	    GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, stride, 12);

	    GLES20.glEnableVertexAttribArray(2);
	    GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, stride, 20);

		GLES20.glEnable(GLES20.GL_BLEND);
	    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	    GLES20.glDepthMask(false);
	    LeptonMaterial.enableCullFace(false);

		Uniforms.setUniform1i(Uniforms.isTextured, 0);
		Uniforms.setUniform1i(Uniforms.isFiltered, 0);
		Uniforms.setUniform1i(Uniforms.isLit, 0);

		double currTime = Lepton.getTime();
		if(VR.PRODUCT_TOUR_MODE)
		{
			// recalcSize runs after the unit sizes above are derived, so the millimetre sizes it
			// sets take effect on the next call.
			recalcSize();
		}

		for(int j=0; j<Lepton.hotspots.size(); j++)
		{
			LeptonHotspot h = Lepton.hotspots.get(j);
			h.renderVR(currTime);
		}

		GLES20.glDepthMask(true);
		LeptonMaterial.enableCullFace(true);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[LeptonRenderer.currentVBO]);
	}

	/**
	 * Uses only the shared buffer bound by renderHotspotsVR, so it must run inside that pass.
	 */
	public void renderVR(double currTime)
	{
		if(object == null && !wrongObjectID)
		{
			this.object = Lepton.MODEL.objects.get(this.objectID);
			Log.d(TAG, "Object assigned to hotspot " + hotspotID + " this.objectID=" + this.objectID + "  " + (object != null));
			if(object == null)
			{
				wrongObjectID = true;
				return;
			}
			this.objectIndex = this.object.objIndex;
		}
		if(wrongObjectID) return;
		if(object.effectiveAlpha < 1f) return;

		MatrUtil.loadTranslate(LeptonRenderer.tempMatr, x, y, z);	// Track controller
		MatrUtil.multiply(worldTransformForController, object.worldTransform, LeptonRenderer.tempMatr);

		double t = currTime - hotspotsAnimationStartTime;
		double d = (t % period) / period;
		double alpha = VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_RANGE * d;
		// Example: with units 3, range 2 and d 0.25, the marker scale is 3.5.
		double scale = VR_HOTSPOT_SIZE_MIN_UNITS + VR_HOTSPOT_SIZE_RANGE * d;
		// Size and the object's inverse scale are applied in one step here.
		MatrUtil.scaleApply(LeptonRenderer.tempMatr, (float)scale / object.scaleX, (float)scale / object.scaleY, (float)scale / object.scaleZ);

		// Full projection matrix
		MatrUtil.multiply(LeptonRenderer.tempMatr1, object.projectionModelViewMatrix, LeptonRenderer.tempMatr);
		Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, LeptonRenderer.tempMatr1);
		Uniforms.setUniform4f(Uniforms.color, (float)(VR_HOTSPOT_R * alpha), (float)(VR_HOTSPOT_G * alpha), (float)(VR_HOTSPOT_B * alpha), (float)alpha);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, commonHotspotVCNT);
	}

	/**
	 * Reads the whole framebuffer into LeptonRenderer.PIXEL_BUFFER, reallocating only when
	 * width*height changes; rows are copied in GL order, so row y starts at y*width.
	 */
	public static void readPixelBuffer()
	{
		int width = LeptonRenderer.framebufferWidth;
		int height = LeptonRenderer.framebufferHeight;
		if(LeptonRenderer.PIXEL_BUFFER == null || LeptonRenderer.PIXEL_BUFFER.length != width * height)
		{
			LeptonRenderer.PIXEL_BUFFER = new int[width * height];
		}

		double startTime = Lepton.getTime();

		int step = 4;
		int[] strip = new int[width * step];
		for(int y = 0; y < height; y += step)
		{
			// Shortens the final strip; e.g. a height of 10 reads rows 0-3, 4-7 and then 8-9.
			if(y + step >= height) step = height - y;
			GLES20.glReadPixels(0, y, width, step, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(strip));
			System.arraycopy(strip, 0, LeptonRenderer.PIXEL_BUFFER, y * width, step * width);
		}

		Log.e(TAG, "***** readPixelBuffer() ***** time=" + (Lepton.getTime() - startTime));
	}

	//========================================== Hotspots ==========================================

	public static void getHotspotsObjects()		// Init objects
	{
		// First picking pass, run on a frame drawn with object colours: resolves each object,
		// computes the screen point and keeps the 3x3 sample in objectPixel.
		if(hotspotCount == 0) return;

		// glFinish makes the frame complete before glReadPixels samples it.
		GLES20.glFinish();

		for(int j=0; j<hotspotCount; j++)
		{
			LeptonHotspot h = Lepton.hotspots.get(j);
			if(h.object == null)
			{
				h.object = Lepton.MODEL.objects.get(h.objectID);
				if(h.object == null)
				{
					// objectIndex -1 marks that the bad ID was already logged, so the error
					// appears only once.
					if(h.objectIndex != -1)
					{
						h.visible = false;
						Log.e(TAG, "Wrong object ID " + h.objectID + " of hotspot " + h.hotspotIndex);
						h.objectIndex = -1;
					}
					continue;
				}
				h.objectIndex = h.object.objIndex;
			}

			if(!h.alwaysVisible && h.object.effectiveAlpha == 0)
			{
				h.visible = false;
				continue;
			}

			h.scrP = h.object.screenCoords(h.x, h.y, h.z);

			// Always-visible hotspots skip the bounds and pixel checks and take the screen point
			// directly.
			if(h.alwaysVisible)
			{
				h.screenX = h.scrP.x;
				h.screenY = h.scrP.y;
				h.visible = true;
				continue;
			}

			// The 3x3 window must fit inside the framebuffer above the toolbar band, so x must lie
			// between 1 and width-2.
			if(h.scrP.x < 1 || h.scrP.x >= LeptonRenderer.framebufferWidth - 1 ||
			   h.scrP.y < 1 || h.scrP.y >= LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT - 1)
			{
				h.visible = false;
				continue;
			}

			// Check all 9 points to track small objects as well
			GLES20.glReadPixels(h.scrP.x - 1, LeptonRenderer.framebufferHeight - h.scrP.y - 1 - 1, 3, 3, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(h.objectPixel));
			for(int k=0; k<SAMPLE_COUNT; k++)
			{
				int objind = LeptonHotspot.numberFromColor(h.objectPixel[k], false);
				// visible is only set true here; if none of the nine samples matches, it keeps its
				// previous value.
				if(objind == h.objectIndex)
				{
					h.visible = true;
					break;
				}
			}
		}
	}

	/**
	 * Second pass, run on a frame that includes the hotspot colours: re-samples the same window
	 * for hotspots that passed the first pass and keeps them only if a sample shows this hotspot's
	 * own number.
	 */
	public static void findVisibleHotspots()
	{
		GLES20.glFinish();
		for(int j=0; j<hotspotCount; j++)
		{
			LeptonHotspot h = Lepton.hotspots.get(j);
			if(h.alwaysVisible || !h.visible) continue;
			GLES20.glReadPixels(h.scrP.x - 1, LeptonRenderer.framebufferHeight - h.scrP.y - 1 - 1, 3, 3, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(LeptonHotspot.hotspotPixel));
			h.visible = false;
			for(int k=0; k<SAMPLE_COUNT; k++)
			{
				int hotspotIndex = numberFromColor(LeptonHotspot.hotspotPixel[k], true);
				boolean found = false;
				// On this device model the check does not decode colours; any sample that changed
				// since the object pass counts as a hit.
				if(Build.MODEL.equals("GT-I9300"))		// Device-specific check
				{
					// Any pixel that differs from the object's pixel counts as the hotspot
					if(hotspotPixel[k] != h.objectPixel[k]) found = true;
				}
				else if(hotspotIndex == h.hotspotIndex)
				{
					found = true;
				}
				if(found)
				{
					h.screenX = h.scrP.x;
					h.screenY = h.scrP.y;
					h.screenRadius = 1;
					h.visible = true;
					break;
				}
			}
		}
	}

	/**
	 * Decodes a read-back pixel into a number: with USE_FBO it is the top byte; otherwise bytes 2,
	 * 1 and 0 are each rounded to three bits and packed low to high into a value from 0 to 511.
	 */
	public static int numberFromColor(int color, boolean hotspot)
	{
		int objind = 0;
		if(USE_FBO)
		{
			objind = color >> 24 & 0xFF;
		}
		else
		{
			// Adding 16 before dropping five bits rounds to the nearest step of 32; e.g. a byte of
			// 100 gives (116>>5)&7 = 3.
			int rv = ((color >> 16 & 0xFF) + 16) >> 5 & 0x7;
			int gv = ((color >> 8 & 0xFF) + 16) >> 5 & 0x7;
			int bv = ((color >> 0 & 0xFF) + 16) >> 5 & 0x7;
			objind = bv << 6 | gv << 3 | rv;
		}
		// Undoes the objectCount offset added when the hotspot colour was set.
		if(hotspot) objind -= Lepton.MODEL.objectCount;
		return objind;
	}

	//========================================================================================

	public static LeptonHotspot pointingToHotspot(float[] controllerPos, float[] directionPos)
	{
		LeptonHotspot hotspot = null;
		if(Lepton.TEST_CASE == 3) return hotspot;
		if(Lepton.hotspots.size() == 0) return hotspot;

		// tempVec0 ends up holding the unit ray direction; angularDistance then reuses tempVec1,
		// whose difference has already been consumed here.
		MatrUtil.vec3Subtract(VR_Controller.tempVec1, directionPos, controllerPos);
		MatrUtil.vec3Normalize(VR_Controller.tempVec0, VR_Controller.tempVec1);

		for(int j = 0; j < hotspotCount; j++)
		{
			hotspot = Lepton.hotspots.get(j);
			double angle = hotspot.angularDistance(controllerPos, VR_Controller.tempVec0);
			// With a 0.5 degree limit, a hotspot matches when its true angle is at most about
			// 0.333 degrees.
			double scaledAngle = 1.5 * angle;
			if(scaledAngle <= VR_HOTSPOT_SIZE_MAX_DEG) return hotspot;
		}

		return null;
	}

	/**
	 * Returns the angle in degrees between directionPos, which must be a unit vector, and the
	 * vector from controllerPos to the hotspot centre, and stores that distance in resXY[2].
	 */
	public double angularDistance(float[] controllerPos, float[] directionPos)
	{
		VR_Controller.tempVec1[0] = this.worldTransformForController[12] - controllerPos[0];
		VR_Controller.tempVec1[1] = this.worldTransformForController[13] - controllerPos[1];
		VR_Controller.tempVec1[2] = this.worldTransformForController[14] - controllerPos[2];

		float len = (float)Math.sqrt(VR_Controller.tempVec1[0] * VR_Controller.tempVec1[0] + VR_Controller.tempVec1[1] * VR_Controller.tempVec1[1] + VR_Controller.tempVec1[2] * VR_Controller.tempVec1[2]);
		this.resXY[2] = len;
		float dotproduct = VR_Controller.tempVec1[0] * directionPos[0] + VR_Controller.tempVec1[1] * directionPos[1] + VR_Controller.tempVec1[2] * directionPos[2];
		// A zero length, or a rounded ratio above 1, makes acos return NaN, and the caller's
		// comparison then fails, so the hotspot is not matched.
		double angle = Math.acos(dotproduct / len);
		angle = 180.0 * angle / Math.PI;
		return angle;
	}

	// ===================================================== Tracked hotspots =====================================================

	public static void trackHotspot(String id)
	{
		Lepton.TRACK_HOTSPOT = null;
		for(int j = 0; j < Lepton.MODEL.objectsVector.size(); j++)
		{
			LeptonObject object = Lepton.MODEL.objectsVector.get(j);
			if(object.trackedHotspots != null) object.trackedHotspots.clear();
		}
		LeptonRenderer.trackedHotspotsList = null;

		// A null ID or the text "null" only clears tracking.
		if(id == null || id.equals("null")) return;

		String[] ids = id.split(",");
		if(ids.length == 1)
		{
			for(int j=0; j<Lepton.hotspots.size(); j++)
			{
				LeptonHotspot h = Lepton.hotspots.get(j);
				if(h.hotspotID.equals(id))
				{
					Lepton.TRACK_HOTSPOT = h;
					Log.d(TAG, "lepton.TRACK_HOTSPOT=" + Lepton.TRACK_HOTSPOT.hotspotID);

					for(int k = 0; k < Lepton.MODEL.objectsVector.size(); k++)
					{
						LeptonObject object = Lepton.MODEL.objectsVector.get(k);
					}

					break;
				}
			}
		}
		else
		{
			// The list builder exists only in multi-hotspot mode.
			LeptonRenderer.trackedHotspotsList = new StringBuilder(1024);
			Log.w(TAG, "Multiple hotspots " + id);

			for(int i = 0; i < ids.length; i++)
			{
				for(int j = 0; j < Lepton.hotspots.size(); j++)
				{
					LeptonHotspot h = Lepton.hotspots.get(j);
					if(h.hotspotID.equals(ids[i]))
					{
						// Hotspots whose object ID does not resolve are left out of the list.
						LeptonObject obj = Lepton.MODEL.objects.get(h.objectID);
						if(obj != null)
						{
							if(obj.trackedHotspots == null) obj.trackedHotspots = new Vector <> ();
							obj.trackedHotspots.add(h);
							Log.w(TAG, "Tracked hotspot attached to object " + obj.objID);
						}
					}
				}
			}
		}
	}

	// ===================================================== Complete release of the VBOs and the FBO =====================================================

	public void release()
	{
		// Shared hotspots hold the commonVboID array itself, so they leave the shared buffer
		// alone.
		if(vboID != commonVboID) GLES20.glDeleteBuffers(1, vboID, 0);
	}

	public static void releaseCommonVBO()
	{
		if(commonVboID[0] != -1)
		{
			GLES20.glDeleteBuffers(1, commonVboID, 0);
			// Resetting to -1 makes the next draw create and upload the shared buffer again.
			commonVboID[0] = -1;
		}
	}

	/**
	 * Creates the offscreen target on first use or when the framebuffer size changes, then binds
	 * it; the colour goes to a texture on unit 7 and depth to a 16-bit renderbuffer.
	 */
	public static void setFBO()
	{
		if(fbo[0] == 0 || fboWidth != LeptonRenderer.framebufferWidth || fboHeight != LeptonRenderer.framebufferHeight)
		{
			if(fbo[0] != 0)
			{
				GLES20.glDeleteFramebuffers(1, fbo, 0);
				GLES20.glDeleteRenderbuffers(2, rb, 0);
			}

			GLES20.glGenFramebuffers(1, fbo, 0);
			GLES20.glGenRenderbuffers(2, rb, 0);

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);

			GLES20.glGenTextures(1, tex, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
					 LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[0], 0);

			fboWidth = LeptonRenderer.framebufferWidth;
			fboHeight = LeptonRenderer.framebufferHeight;

			// Depth buffer
	        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rb[1]);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight);
	        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, rb[1]);

			int errCode = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
			// The status is logged every time the target is created; incomplete states are also
			// logged by name.
			Log.e(TAG, "***** Framebuffer status=" + errCode);
			if(errCode != GLES20.GL_FRAMEBUFFER_COMPLETE)
			{
				if(errCode == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
				if(errCode == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS) Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
				if(errCode == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
				if(errCode == GLES20.GL_FRAMEBUFFER_UNSUPPORTED) Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_UNSUPPORTED");
			}
		}

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
	}

	/**
	 * Binding 0 returns drawing to the default framebuffer.
	 */
	public static void resetFBO()
	{
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/**
	 * Speeds up the pulse of renderVR; with fallbacks 2 s and 8, the fast period is 0.25 s.
	 */
	public void blinkFast(boolean fast)
	{
		if(fast)
			period = VR_HOTSPOT_PERIOD / VR_HOTSPOT_FREQ_MULTIPLIER;
		else
			period = VR_HOTSPOT_PERIOD;
	}

	/**
	 * In product tour mode it sets the marker sizes to the width that subtends the configured
	 * angles at the camera distance, 2*d*tan(angle/2); e.g. d 1000 and 0.5 degrees give about
	 * 8.73, 0.25 degrees about 4.36.
	 */
	public static void recalcSize()
	{
		if(VR.PRODUCT_TOUR_MODE)
		{
			float distance = LeptonView.CAMERA.dist * Lepton.MODEL.mm;
			VR_HOTSPOT_SIZE_MAX_MM = (float)(distance * Math.tan((VR_HOTSPOT_SIZE_MAX_DEG / 180.0 * Math.PI) / 2.0) * 2.0);
			VR_HOTSPOT_SIZE_MIN_MM = (float)(distance * Math.tan((VR_HOTSPOT_SIZE_MIN_DEG / 180.0 * Math.PI) / 2.0) * 2.0);
		}
	}
}
