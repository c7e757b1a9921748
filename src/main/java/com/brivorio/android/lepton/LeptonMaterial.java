/*
 * Describes scene materials for an OpenGL ES 2.0 renderer, built from parsed XML attributes, from
 * box-object parameters or from a name, and registered in the shared Lepton.MODEL tables.
 * startMaterial and endMaterial are called in pairs while parsing, so a material element nested
 * inside another becomes a swap of the outer one, and the swap is resolved when the outer element
 * closes. Textures are cached by image name in the model. When Lepton.LEPTON_VIEWER or
 * Lepton.INSTART_MODE is set, they load on background threads that joinThreads later waits for and
 * decodes. At draw time setMaterialProperties uploads color, texture, lighting, filter, culling
 * and blending state, and static fields let it skip GL calls whose state is already in place.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;

public class LeptonMaterial implements Runnable {
	private static String TAG = "Lepton";

	/**
	 * Counts the materials registered in the model list; each new material takes the current value
	 * as its index. init resets it.
	 */
	public static int materialsCount = 0;
	/**
	 * Nesting depth of the material elements being parsed: 0 outside any material, 1 inside a
	 * top-level one, and higher inside swaps.
	 */
	public static int swapLevel = 0;
	public static float TEXT_BOX_FONT_SCALE = 0.1f;

	public static boolean SCENE_UNLIT = false;
	
	// Reference to the material currently being parsed
	public static LeptonMaterial currMat;
	/**
	 * Caches whether GL_CULL_FACE is enabled, so enableCullFace calls GL only when the wanted
	 * state differs.
	 */
	public static boolean isCullFaceEnabled;
	
	public int index;
	public String matID;
	private LightMap emptyLightMap;
	public LeptonTexture texture;
	public String color;
	public String imageName;
	public float r, g, b;
	public float alpha;
	public boolean light;
	public float ambient;
	public float diffuse;
	public float specular;
	public float glossiness;
	public float chrome;
	public boolean backface;
	public boolean wrapU, wrapV;
	public boolean hasDynamicTexture;
	public Hashtable<String, LeptonMaterial> swaps;
	public boolean hasSwaps;
	public String swap;
	/**
	 * Swap material resolved by setSwap; while it is set, setMaterialProperties renders with it
	 * instead of this material.
	 */
	private LeptonMaterial swapmat;
	public FilterMaterial filterMaterial;
	public LightMap lightMap;
	
	/**
	 * Set once hasAlpha has asked the active swap, so later calls return the cached swapMatAlpha.
	 */
	private boolean swapMatAlphaIsSet = false;
	private boolean swapMatAlpha = false;
	
	public static enum Composite { EQ, PLUS, AT, AMP };
	public Composite composite;
	/**
	 * Blend mode last applied by enableCompositing, shared by all materials so an unchanged mode
	 * costs no GL calls.
	 */
	public static Composite currentCompositeMode = Composite.EQ;
	/**
	 * Holds the GL_BLEND enable flag read before PLUS or AT blending is switched on; EQ reads it
	 * to decide whether to switch blending off again.
	 */
	public static int[] prevBlendMode = new int[1];
	public ShaderPostProc shader;
	/**
	 * Texture coordinate bounds for a box text texture, computed in createBoxTexture.
	 */
	public float boxmatU0,boxmatU1;
	public float boxmatV0,boxmatV1;
	private int boxWidth, boxDepth;
	
	/**
	 * Registers the box material in the model list and name map and takes the next index, so matID
	 * is unique as "BoxMat_" plus that count. A text of "" or "null" leaves the material
	 * untextured.
	 */
	public LeptonMaterial(int width, int depth, 
			float boxRed, float boxGreen, float boxBlue, 
			float textRed, float textGreen, float textBlue, String text, String fontname, int fontsize) {
		// material for a box object, optionally with a generated text texture
		matID = "BoxMat_"+materialsCount;
		Lepton.MODEL.materials.add(this);
		Lepton.MODEL.materialsByName.put(matID, this);
		index = materialsCount;
		materialsCount++;
		r = boxRed;
		g = boxGreen;
		b = boxBlue;
		alpha = 1;
		light = false;
		ambient = 1;
		backface = true;
		imageName = null;
		boxWidth = width;
		boxDepth = depth;
		
		if (!text.equals("") && !text.equals("null"))
			createBoxTexture(boxRed,boxGreen,boxBlue,textRed,textGreen,textBlue,text,fontname,fontsize);
	}
	
	/**
	 * Plain white, unlit material that is registered in both model tables and counted like a box
	 * material.
	 */
	public LeptonMaterial(String matID) {
		this.matID = matID;
		Lepton.MODEL.materials.add(this);
		Lepton.MODEL.materialsByName.put(this.matID, this);
		index = materialsCount;
		materialsCount++;
		r = 1;
		g = 1;
		b = 1;
		alpha = 1;
		light = false;
		ambient = 1;
		backface = true;
		imageName = null;
	}
	
	/**
	 * Registered only in the name map, so it never appears in the materials list or in
	 * materialsCount; its index is fixed at 0. It is green, and createTexture runs with a null
	 * image name.
	 */
	public LeptonMaterial(String matID, LeptonVRImage image) {
		this.matID = matID;
		Lepton.MODEL.materialsByName.put(this.matID, this);
		index = 0;
		r = 0;
		g = 1;
		b = 0;
		alpha = 1;
		light = false;
		ambient = 1;
		backface = true;
		imageName = null;
		createTexture();
	}

	/**
	 * Builds a material from XML attributes without registering it; startMaterial adds it to the
	 * list or to the swaps. Its index is the count at creation time.
	 */
	public LeptonMaterial(Attributes attr) {
		index = materialsCount;
		matID = LeptonModel.getStringValue(attr,"id",null);
		color = LeptonModel.getStringValue(attr,"color","ffffff");
		setColorRGB();
		imageName = LeptonModel.getStringValue(attr,"image",null);
		if (imageName != null && imageName.equals("null")) imageName = null;
		backface = LeptonModel.getBooleanValue(attr,"backface",true);
		light = LeptonModel.getStringValue(attr,"light","none").equals("phong");
		alpha = Math.max(0,LeptonModel.getFloatValue(attr,"alpha",1));
		ambient = Math.max(0,LeptonModel.getFloatValue(attr,"ambient",1));
		// Unlit materials always get full ambient; lit ones are clamped to the range 0 to 1, for
		// example 1.7 becomes 1.
		if (!light)
			ambient = 1;
		else if (ambient > 1)
			ambient = 1;
		
		diffuse = Math.max(0,LeptonModel.getFloatValue(attr,"diffuse",1));
		specular = Math.max(0,LeptonModel.getFloatValue(attr,"specular",1));
		glossiness = Math.max(0,LeptonModel.getFloatValue(attr,"glossiness",1));
		chrome = Math.max(0,LeptonModel.getFloatValue(attr,"chrome",1));
		wrapU = LeptonModel.getBooleanValue(attr,"wrapU",true);
		wrapV = LeptonModel.getBooleanValue(attr,"wrapV",true);
		swap = LeptonModel.getStringValue(attr,"swap",null);
		// "=" gives EQ, "+" gives PLUS, a leading "@" gives AT, a leading "&" gives AMP, and
		// anything else falls back to EQ.
		String c = LeptonModel.getStringValue(attr,"composite","=");
		if (c.equals("="))
			composite = Composite.EQ;
		else if (c.equals("+"))
			composite = Composite.PLUS;
		
		else if (c.startsWith("@"))
			composite = Composite.AT;	// alpha compositing
		
		else if (c.startsWith("&"))
			composite = Composite.AMP;
		else
			composite = Composite.EQ;
		
		if (imageName != null) {
			createTexture();
		}
		
		lightMap = null;
		// A lit material shares a cached light map; an unlit one gets its own empty map only when
		// lighting is not switched by the isLit uniform.
		if (light)
			lightMap = createLightMap();
		else if (!Lepton.USE_ISLIT_UNIFORM)
			lightMap = createEmptyMap();
		
		hasDynamicTexture = false;
	}

	/**
	 * Resets the parse counters before a new model's materials are read.
	 */
	public static void init() {
		materialsCount = 0;
		swapLevel = 0;
	}
	
	/**
	 * Returns the smallest power of two at or above size, with 2 as the minimum: 100 gives 128 and
	 * 1 gives 2.
	 */
	public static int powerOfTwo(int size) {
		for(int i = 1;; ++i) {
			int n = 1<<i;
			if (n >= size) return n;
		}
	}
	
	/**
	 * Script entry that expects args[1] to be a material ID and args[2] an image name; it logs and
	 * ignores an unknown material or a missing model.
	 */
	public static void showImageTexture(String [] args) {
		if (LeptonVRImage.IGNORE_CALLS) return;
		if (Lepton.MODEL == null) {
			Log.e(TAG,"showImageTexture() called while 3D model is undefined. Ignored.e");
			return;
		}
		
		String matID = args[1];
		String imagename = args[2];
		
		LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
		if (mat == null) {
			Log.e(TAG,"Invalid material "+matID+" in showImageTexture");
			return;
		}

		mat.replaceTextureImage(imagename);
	}
	
	private void replaceTextureImage(String image) {
		// only reload the texture when the image changes
		if (!image.equals(imageName)) {
			imageName = image;
			createTexture();
		}
	}
	
	/**
	 * Paints the text centered on a power-of-two bitmap filled with the box color, then sets the
	 * material color to white so the texture shows unmodulated.
	 */
	private void createBoxTexture(float r, float g, float b, float textRed, float textGreen, float textBlue,
			String text, String fontname, int fontsize) {
		Typeface font = Typeface.create(fontname,Typeface.NORMAL); 
		Log.e(TAG,"Font created "+fontname+" "+font);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(font);
		paint.setTextSize(fontsize);
		paint.setARGB(0xff,(int)(0xff*textRed),(int)(0xff*textGreen),(int)(0xff*textBlue));
		paint.measureText(text);
		
		Rect bounds = new Rect();
		paint.getTextBounds(text,0,text.length(),bounds);
		Log.e(TAG,"text width = "+bounds.width()+" height="+bounds.height());
		// Adds 10 pixels of margin: text 90 by 30 gives 100 by 40, which rounds up to a 128 by 64
		// bitmap.
		int sizeWidth = bounds.width()+10;
		int sizeHeight = bounds.height()+10;
		Log.e(TAG, "sizeWidth="+sizeWidth+" sizeHeight="+sizeHeight);
		int actualWidthInPoints = powerOfTwo(sizeWidth);
		int actualHeightInPoints = powerOfTwo(sizeHeight);
		Log.e(TAG, "actualWidthInPoints="+actualWidthInPoints+" actualHeightInPoints="+actualHeightInPoints);
		Bitmap bitmap = Bitmap.createBitmap(actualWidthInPoints, actualHeightInPoints,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(0xff, (int)(0xff*r),(int)(0xff*g),(int)(0xff*b));
		this.r = 1;
		this.g = 1;
		this.b = 1;
		int dU = (actualWidthInPoints-bounds.width())/2;
		// Baseline y for drawText: with height 30 on a 64 bitmap, 64 - (64-30)/2 = 47.
		int dV = (actualHeightInPoints-(actualHeightInPoints-bounds.height())/2);
		canvas.drawText(text,0,text.length(),dU,dV,paint);
		
		texture = new LeptonTexture(bitmap);
		imageName = "Box Text Texture";
		
		float scaledWidth = boxWidth*TEXT_BOX_FONT_SCALE;
		float scaledheight = boxDepth*TEXT_BOX_FONT_SCALE;
		Log.e(TAG,"scaledWidth="+scaledWidth+" scaledheight="+scaledheight);
		// For boxWidth 1000 and scale 0.1 the scaled width is 100; on a 128 texture with sizeWidth
		// 100 this gives -(0.78125-1)/2 + 14/128 = 0.21875, so U spans 0.21875 to 0.78125.
		boxmatU0 = -((scaledWidth/(float)actualWidthInPoints)-1)/2f+((actualWidthInPoints-sizeWidth)/2f)/(float)actualWidthInPoints;
		boxmatU1 = 1-boxmatU0;

		boxmatV0 = -((scaledheight/(float)actualHeightInPoints)-1)/2f+((actualHeightInPoints-sizeHeight)/2f)/(float)actualHeightInPoints;
		boxmatV1 = 1-boxmatV0;
	}
	
	public static void startMaterial(Attributes attr) {
		// Top-level material; nested materials are swaps of it
		if (swapLevel == 0) { 
			// At depth 0 the new material becomes currMat, and only this branch adds it to the
			// list and increments materialsCount.
			currMat = new LeptonMaterial(attr);
			currMat.hasSwaps = false;
			Lepton.MODEL.materials.add(currMat);
			Lepton.MODEL.materialsByName.put(currMat.matID, currMat);
			materialsCount++;
		} else {
			// A nested material is stored in the parent's swaps and in the model-wide swaps, keyed
			// by its own ID, but it is not counted.
			currMat.hasSwaps = true;
			LeptonMaterial mat = new LeptonMaterial(attr);
			if (currMat.swaps == null)
				currMat.swaps = new Hashtable<String, LeptonMaterial>();
			currMat.swaps.put(mat.matID,mat);
			Lepton.MODEL.swaps.put(mat.matID, mat);
			Log.d(TAG,"swaps added "+mat.matID);
		}
		swapLevel++;
	}
	
	public static void endMaterial() {
		swapLevel--;
		// Once the top-level element closes, all its nested swaps are parsed, so the swap named in
		// its attributes can be resolved.
		if (swapLevel == 0 && currMat.swap != null) {
			currMat.setSwap(currMat.swap);
		}
	}
	
	/**
	 * Parses hex with an optional "0x" prefix: "ff8000" gives r 1, g 128/255 (about 0.502) and b
	 * 0.
	 */
	private void setColorRGB() {
		if (color.substring(0,2).equals("0x"))
			color = color.substring(2);
		int hexValue = Integer.parseInt(color,16);
		r = ((hexValue>>16)&0xff)/255f;
		g = ((hexValue>>8)&0xff)/255f;
		b = ((hexValue>>0)&0xff)/255f;
	}
	
	public void createTexture() {
		// A null image name gives an uncached texture; named textures are shared through
		// Lepton.MODEL.textures, so each image loads once.
		if (imageName == null)
			texture = new LeptonTexture(imageName);
		else {
			texture = Lepton.MODEL.textures.get(imageName);
			if (texture == null) {
				texture = new LeptonTexture(imageName);

				Lepton.MODEL.textures.put(imageName, texture);
				if (!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE) {
					texture.load();
					texture.decode();
				} else {
					// Load textures inside the thread
					Lepton.MODEL.componentsToLoad++;
					// The thread runs this material's run(), which loads whichever texture the
					// field holds at that moment; decoding waits for joinThreads.
					texture.loadingThread = new Thread(this);
					texture.loadingThread.start();
				}
			}
		}
	}

	@Override
	public void run() {
		try {
			// Only loading happens here, and the progress bar advances only in the modes that
			// start these threads.
			texture.load();
			if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
				Lepton.MODEL.componentsLoaded++;
				InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
			}
		} catch(Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Waits up to 2000 ms for each cached texture that has a loading thread, then decodes it on
	 * the calling thread; an exception is printed and the loop goes on to the next texture.
	 */
	public static void joinThreads() {
		Enumeration<String> e = Lepton.MODEL.textures.keys();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			LeptonTexture t = Lepton.MODEL.textures.get(key);
			if (t.loadingThread != null)
				try {
					Log.e(TAG,"joinThreads waiting for "+t.imageName);
					t.loadingThread.join(2000);
					t.decode();
					Log.e(TAG,"joinThreads "+t.imageName+" decoded");
				} catch (Exception ex) {
					ex.printStackTrace(System.err);
				}
		}
		Log.e(TAG,"joinThreads ended");
	}
	
	private LightMap createLightMap() {
		// Builds the cache key from values truncated to whole percentages: glossiness 0.5,
		// specular 1 and chrome 0 give "50 100 0", so materials whose values differ by less than
		// 0.01 can share one map.
		String amb = ((int)(ambient*100))+" ";
		String diff = ((int)(diffuse*100))+" ";
		String gls = ((int)(glossiness*100))+" ";
		String sp = ((int)(specular*100))+" ";
		String ch = ""+((int)(chrome*100));
		String key = gls+sp+ch;
		if (Lepton.DIFFUSE_IN_LIGHTMAP)
			key = amb+diff+gls+sp+ch;
		LightMap lm = Lepton.MODEL.lightMaps.get(key);
		if (lm == null) {
			lm = new LightMap(ambient,diffuse,glossiness,specular,chrome);
			Lepton.MODEL.lightMaps.put(key, lm);
		}
		
		return lm;
	}
	
	private LightMap createEmptyMap() {
		// Created lazily and kept per material.
		if (emptyLightMap == null)
			emptyLightMap = new LightMap();
		return emptyLightMap;
	}
	
	public void setMaterialProperties(float objectAlpha, LeptonObject object) { 
		// Post-process uniforms are set before any delegation to the swap material.
		if (Lepton.POST_PROC_SHADERS && ShaderPostProc.postShaders != null && !ShaderPostProc.RELOAD_MAIN && !LeptonRenderer.REFLECTION_PASS)
			ShaderPostProc.setPostShaderUniform(shader,object.shader);
		
		if (swapmat != null)
			swapmat.setMaterialProperties(objectAlpha, object);
		else {
			boolean nonReflection = !LeptonRenderer.REFLECTION_PASS;
			
			// upload a pending box object bitmap
			if (texture != null && texture.boxObjectBitmap != null)
				texture.loadBoxObjectTexture();
			
			// Color is premultiplied by the combined alpha: alpha 0.5 and object alpha 0.8 give a
			// = 0.4, so white is sent as (0.4, 0.4, 0.4, 0.4).
			float a = alpha*objectAlpha;
			Uniforms.setUniform4f(Uniforms.color, r*a, g*a, b*a, a);
			
			if (texture != null) {
				texture.setTexture(wrapU, wrapV);
				
				// video textures only need the compositing mode
				if (texture.videoTexture != null) {
					enableCompositing(composite); // set compositing mode
					return;
				} else {
					if (nonReflection)
						Uniforms.setUniform1i(Uniforms.isVideo,0);
				}
				
			} else { // else there is no texture map
				if (nonReflection)
					Uniforms.setUniform1i(Uniforms.isTextured,0);
			}

			// In a reflection pass the lighting uniforms are left untouched and isLit stays true,
			// so the light map is still bound.
			boolean isLit = true;
			if (nonReflection) {
				if (light && !SCENE_UNLIT) {
					if (Lepton.USE_ISLIT_UNIFORM)
						Uniforms.setUniform1i(Uniforms.isLit,1);
					Uniforms.setUniform1f(Uniforms.ambient, ambient * Lepton.ambientLightIntensity);
					Uniforms.setUniform1f(Uniforms.diffuse, diffuse);
				} else {
					if (Lepton.USE_ISLIT_UNIFORM)
						Uniforms.setUniform1i(Uniforms.isLit,0);
					else
						Uniforms.setUniform1f(Uniforms.ambient, 1);
					isLit = false;
				}
			}

			if (filterMaterial!=null) {
				if (filterMaterial.colorCurveSet) {
					filterMaterial.setFilterTexture();
					Uniforms.setUniform1i(Uniforms.isFiltered,1);
				} else {
					Uniforms.setUniform1i(Uniforms.isFiltered,0);
				}
			} else {
				Uniforms.setUniform1i(Uniforms.isFiltered,0);
			}
			
			boolean tangoActive = Lepton.ARMode();
			// disable backface culling if material says so, except in AR mode
			boolean enable = !backface && !tangoActive;
			if (enable != isCullFaceEnabled)
				enableCullFace(enable);
			
			if (composite != currentCompositeMode)
				enableCompositing(composite);
			
			// With the isLit uniform in use, an unlit material binds no map; otherwise lit
			// materials bind their shared map and unlit ones the empty map.
			if (!Lepton.USE_ISLIT_UNIFORM || isLit) {
				if (lightMap != null) {
					if (isLit)
						lightMap.setLightMap();
					else {
						if (emptyLightMap == null)
							emptyLightMap = createEmptyMap();
						emptyLightMap.setLightMap();
					}
				}
			}
		}
	}
	
	private void enableCompositing(Composite composite) {
		// PLUS and AT record the previous GL_BLEND state before enabling it; PLUS adds source to
		// destination, and AT blends by source alpha.
		if (composite == Composite.PLUS) {
			GLES20.glGetIntegerv(GLES20.GL_BLEND, prevBlendMode,0);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			Uniforms.setUniform1i(20,0);
		} else if (composite == Composite.AT) {
			GLES20.glGetIntegerv(GLES20.GL_BLEND, prevBlendMode,0);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			Uniforms.setUniform1i(20,1);
		} else if (composite == Composite.AMP) {
			// AMP blends like AT but neither records the previous blend state nor sets uniform 20.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else if (composite == Composite.EQ) {
			// EQ uses premultiplied-alpha blending, matching the premultiplied color uniform.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			// prevBlendMode holds the GL_BLEND enable flag, so blending is disabled only when
			// it was off before.
			if (prevBlendMode[0] == GLES20.GL_FALSE)
				GLES20.glDisable(GLES20.GL_BLEND);
			Uniforms.setUniform1i(20,0);
		}
		currentCompositeMode = composite;
	}
	
	public static void enableCullFace(boolean enable) {
		if (enable != isCullFaceEnabled) {
			if (enable)
				GLES20.glEnable(GLES20.GL_CULL_FACE);
			else 
				GLES20.glDisable(GLES20.GL_CULL_FACE);
			isCullFaceEnabled = enable;
		}
	}

	/**
	 * Copies the named swap's properties onto this material and derives r, g and b again; it
	 * copies imageName but does not rebuild the texture, and it takes over the swap's own swap
	 * name.
	 */
	public void initSwap() {
		// Copies the properties of the swap material named by swap
		if (swap != null) {
			LeptonMaterial swapMat = Lepton.MODEL.swaps.get(swap);
			color = swapMat.color;
			setColorRGB();
			imageName = swapMat.imageName;
			backface = swapMat.backface;
			light = swapMat.light;
			alpha = swapMat.alpha;
			ambient = swapMat.ambient;
			diffuse = swapMat.diffuse;
			specular = swapMat.specular;
			glossiness = swapMat.glossiness;
			chrome = swapMat.chrome;
			wrapU = swapMat.wrapU;
			wrapV = swapMat.wrapV;
			swap = swapMat.swap;
			lightMap = swapMat.lightMap;
			hasDynamicTexture = swapMat.hasDynamicTexture;
		}
	}
	
	/**
	 * If the name is not in the model swaps, swapmat becomes null and swap keeps its old value, so
	 * the material draws with its own properties.
	 */
	public void setSwap(String swapmat) {
		this.swapmat = Lepton.MODEL.swaps.get(swapmat);
		if (this.swapmat != null)
			swap = swapmat;
	}
	
	/**
	 * With an active swap found in this material's swaps, the swap's answer is computed once and
	 * cached. Otherwise the material counts as transparent when alpha is below 1, its texture has
	 * alpha, or it composites with PLUS or AT.
	 */
	public boolean hasAlpha() {
		if (hasSwaps && swaps != null && swap != null) {
			if (swapMatAlphaIsSet)
				return swapMatAlpha;
			LeptonMaterial swapMat = swaps.get(swap);
			if (swapMat != null) {
				swapMatAlpha = swapMat.hasAlpha();
				swapMatAlphaIsSet = true;
				return swapMatAlpha;
			}
		}
		return (alpha < 1 || (texture != null && texture.hasAlpha) || composite == Composite.PLUS || composite == Composite.AT);
	}
}
