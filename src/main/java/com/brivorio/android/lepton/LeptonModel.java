/*
 * Loads a 3D model from a lepton.xml file and later unloads it, acting as its own SAX handler.
 * load reads a local file or a URL and parses it with this object as the handler. It then advances
 * the progress bar, decodes all meshes and sets up EHLs. startElement and endElement pass each tag
 * to static builders in the material, object, sequence, script and filter classes, some of which
 * hold the element being parsed (LeptonSequence.parsedSequence, LeptonAt.parsedAt), so tags must
 * arrive nested in document order. Results go into this object's public collections and into
 * global Lepton fields such as SCENE and MODEL. unload either caches the model or frees its
 * resources.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class LeptonModel extends DefaultHandler
{
	private String       TAG = "Lepton";
	public  String       title;
	public  String       COLLADA_VERSION;
	public  float        mm;
	/**
	 * Used as a flag: it starts at 0 and is set to 1 when a filter-material element is parsed.
	 */
	public  int          hasFilterMaterials = 0;
	public  boolean      COLLADA = false;
	/**
	 * Taken from bit 0x02 of the opt attribute, and only for COLLADA files: opt="3" gives 3 & 2 =
	 * 2, so true; opt="1" gives false. It is checked when each sequence closes.
	 */
	public  boolean      OPTIMIZE_WAYPOINTS_EXPORT = false;
	public  boolean      is2D                      = true;
	public  boolean      hasEHL = false;
	public  Vector<EHL>  ehlVector;
	public int hasDUDV = 0;
	public  float        sphericalNormalsScale = 0f;
	/**
	 * Per the log labels, 0 is parallel, 1 unsorted and 2 sequential; values outside 0..2 are
	 * reset to 0 while parsing.
	 */
	public  int          alphaSortMode = 0;
	
	public Vector           <LeptonLight>     lights = new Vector<LeptonLight>();
	public ArrayList        <LeptonMaterial>  materials = new ArrayList<LeptonMaterial>();
	public Vector           <FilterMaterial>  filters = new Vector<FilterMaterial>();
	public Hashtable<String, LeptonView>      views = new Hashtable<String, LeptonView>();
	public Hashtable<String, LeptonMaterial>  materialsByName = new Hashtable<String, LeptonMaterial>();
	public Hashtable<String, LeptonMaterial>  swaps = new Hashtable<String, LeptonMaterial>();
	public Hashtable<String, LeptonTexture>   textures = new Hashtable<String, LeptonTexture>();
	public Hashtable<String, LeptonObject>    objects = new Hashtable<String, LeptonObject>();
	public ArrayList<LeptonObject>            objectsVector = new ArrayList<LeptonObject>();
	public Hashtable<String, LightMap>        lightMaps = new Hashtable<String, LightMap>();
	public Hashtable<String, LeptonSequence>  sequences;
	public Hashtable<String, LeptonScript>    scripts;
	
	public boolean currentScriptTimeDefined;
	
	/**
	 * In viewer or instart mode, load sets this to 2 and adds one to componentsLoaded after
	 * parsing, so the bar then shows 1 of 2.
	 */
	public int componentsToLoad;
	public int componentsLoaded;

	public int objectCount = 0;

	/**
	 * Any exception from parsing or decoding is caught here: it shows a non-terminal error, clears
	 * Lepton.SCENE and Lepton.MODEL and ends MODEL_LOADING instead of propagating.
	 */
	public void load(String url)
	{	
		// first initialize FileDecompressor
		FileDecompressor.init();
		
		// init Progressbar (Viewer & Instart)
		if ((Lepton.LEPTON_VIEWER==true) || (Lepton.INSTART_MODE == true)) {
			InstartProgressbar.showLoading();
			componentsToLoad = 2;
			componentsLoaded = 0;
			Lepton.IS_PROGRESSIVE_UPDATE = 0;
		}
	
		Log.d(TAG,"**********************************************");
		Log.d(TAG,"* Load " + url);
		Log.d(TAG,"**********************************************");
		// Set to the model folder before parsing, and not reset if loading fails.
		Lepton.BASE_DIR  = url;			
		try 
		{
			String leptonxmlurl = url +"/lepton.xml";
			// The local copy is parsed only if it exists and is complete; otherwise the file is
			// fetched through a URL built from the document base or the content base URL.
			if ((Lepton.LEPTON_VIEWER==true) || (Lepton.INSTART_MODE==true))
			{
				// try to load via local file access if the file is present and complete
				if (ContentManagerQS.fileExistsAndComplete (leptonxmlurl))
				{
					Log.d(TAG,"Call XML parser with file URL "+ContentManagerQS.APP_DIR+File.separator+leptonxmlurl);
					SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
					parser.parse( new File(ContentManagerQS.APP_DIR,leptonxmlurl), this);
				}
				else
				{
					// try to load via URL
					// special case: webView requested a model to load.
					// in this case, the path of the folder and that webview source is not the same...
					if (Lepton.INSTART_MODE && (UI.DOCUMENT_BASE_URI != null) && !url.startsWith(UI.webView.getFolder()))
					{
						// loading a nested webview model in INSTART MODE
						leptonxmlurl = UI.DOCUMENT_BASE_URI + "/" + url  +"/lepton.xml";					
					}
					else
					{
						// any other case
						leptonxmlurl = ContentManagerQS.BASE_URL + "/" + url +"/lepton.xml";		
					}					
					Log.d(TAG,"UI.DOCUMENT_BASE_URI="+UI.DOCUMENT_BASE_URI);
					Log.d(TAG,"Call XML parser with URL "+leptonxmlurl);
					SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
					// The string is passed as a system ID, so the SAX parser opens and reads the
					// URL itself.
					parser.parse( leptonxmlurl, this);
				}
			}
			else
			{
				// Outside viewer and instart modes only the file under APP_DIR is parsed, with no
				// completeness check and no URL fallback.
				Log.d(TAG,"Call XML parser with file URL "+ContentManagerQS.APP_DIR+File.separator+leptonxmlurl);
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				parser.parse( new File(ContentManagerQS.APP_DIR,leptonxmlurl), this);		
			}		
			
			Log.d(TAG,"XML parser ended");
			
			if ((Lepton.LEPTON_VIEWER==true) || (Lepton.INSTART_MODE == true)) {
				// The counter is updated on Lepton.MODEL, not on this instance.
				Lepton.MODEL.componentsLoaded += 1;
				InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
			}

			// Meshes are decoded only once the whole document has been parsed, so every mesh
			// element has been collected.
			MeshDecoder.decodeAllMeshes();		
			if ((Lepton.LEPTON_VIEWER==true) || (Lepton.INSTART_MODE == true)) {
				// joinThreads is called before progressive texture updates start and before the
				// bar is hidden.
				LeptonMaterial.joinThreads();
				// start timer for progressive update if needed
				if (Lepton.PROGRESSIVE_TEXTURES == true) LeptonTexture.startProgressiveUpdates();
			}
			
			// now hide progress bar
			if ((Lepton.LEPTON_VIEWER==true) || (Lepton.INSTART_MODE == true))
				InstartProgressbar.hideLoading();
		}
		catch (Exception e)
		{ 
			Log.e(TAG,"Exception on XML parsing "+e+" "+e.getMessage());
			e.printStackTrace(System.out);
			TerminalError.showNonTerminal("3D Loading Error", "Error on loading 3D model " + url);
			Lepton.SCENE = null;
			Lepton.MODEL = null;
			LeptonRenderer.MODEL_LOADING = false;
		}

		// This runs after the try block, so it also runs after a failed load whenever ehlVector is
		// non-null.
		if (ehlVector!=null) EHL.initEHLs(ehlVector);
	}
	
	/**
	 * Resets the global COMMON_VERTEX_BUFFER_INDEX to 0, so each new model restarts that shared
	 * index; sequences and scripts are created here while the other collections are created at
	 * their declarations.
	 */
	public LeptonModel()
	{
		Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
		sequences   = new Hashtable<String, LeptonSequence>();
		scripts   = new Hashtable<String, LeptonScript>();
		hasFilterMaterials = 0;
		currentScriptTimeDefined = false;
	}

	//  sax handler methods
	@Override
	public void startDocument()
	{

	}

	/**
	 * Runs once the whole document has been parsed, after every element handler.
	 */
	@Override
	public void endDocument()
	{
		UI.getDefaultProperties(null);
	}

	// external entities are never fetched
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		// A DOCTYPE that points to an external DTD is therefore parsed as if that DTD were empty.
		return new InputSource(new StringReader(""));
	}

	/**
	 * Dispatches on qName; unknown tags are ignored, and translate, rotate, scale and transform
	 * are handled only when the root declared a collada version.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if      (qName.equals("lepton"))
		{
			title          = attributes.getValue("title");
			COLLADA_VERSION=  getStringValue (attributes, "collada", null);
			COLLADA        = (COLLADA_VERSION  != null);
			// Defaults to 1, so the log shows Opt=1 for files that are not COLLADA.
			int opt = 1;
			if (COLLADA)
			{
				// A non-numeric opt throws NumberFormatException, which leaves the parser and ends
				// up in load's catch.
				opt = Integer.parseInt(getStringValue (attributes, "opt", "1"));
				OPTIMIZE_WAYPOINTS_EXPORT= ((opt & 0x02) == 0x02);
			}
			Log.d(TAG, "***** Title="+title+" Collada="+COLLADA+" Opt="+opt);
		}
		else if (qName.equals("lights"))
		{
			// A second lights element replaces the list and drops the lights parsed before it.
			lights = new Vector<LeptonLight>();
		}
		else if (qName.equals("light"))
		{
			boolean ambient = getBooleanValue (attributes, "ambient", false);
			float  intensity  = getFloatValue (attributes, "intensity", 1);
			float  x          = getFloatValue (attributes, "x", 0);
			float  y          = getFloatValue (attributes, "y", 0);
			// The z coordinate is stored with its sign flipped: z="5" becomes -5.
			float  z          = -getFloatValue (attributes, "z", 0);
			lights.add(new LeptonLight(ambient, intensity, x, y, z));
		}
		else if (qName.equals("materials"))
		{		
			LeptonMaterial.init();
		}
		else if (qName.equals("material"))
		{
			LeptonMaterial.startMaterial(attributes);
		}
		else if (qName.equals("objects"))
		{
			LeptonObject.init(); 
			
			// init scene to null
			Lepton.SCENE = null;

			// These values are written to Lepton.MODEL, not to this instance. mm is used as
			// millimetres per model unit: the meters function registered below returns
			// meters*1000/mm, so with mm=10 one meter is 100 model units.
			Lepton.MODEL.mm             = getFloatValue (attributes, "mm", 1.0f);
			Log.w(TAG, "Model Unit (mm): "+Lepton.MODEL.mm);
			Lepton.MODEL.sphericalNormalsScale = getFloatValue (attributes, "spherical-normal-effect", 0f);
			Lepton.MODEL.alphaSortMode         = getIntValue   (attributes, "lepton-alpha", 0);
			
			// force unsorted alpha mode if requested
			if (Lepton.ALPHA_UNSORTED_ALWAYS) Lepton.MODEL.alphaSortMode = 1;
			
			// The range check runs after ALPHA_UNSORTED_ALWAYS, so a forced value of 1 always
			// passes; for example lepton-alpha="5" is logged as invalid and becomes 0.
			if ((Lepton.MODEL.alphaSortMode < 0) || (Lepton.MODEL.alphaSortMode > 2))
			{
				Log.e(TAG, "Invalid value of lepton-alpha attribute");
				Lepton.MODEL.alphaSortMode = 0;				
			}
			else
			{
				Log.w(TAG, "Alpha sort mode: "+((Lepton.MODEL.alphaSortMode == 0) ? "Parallel" : 
								 				 Lepton.MODEL.alphaSortMode == 1  ? "Unsorted" : "Sequential"));
			}
			LeptonAlphaSort.setAlphaSortMode(Lepton.MODEL.alphaSortMode);

			// add meter conversion
			UI.execute("Lepton.prototype.meters = function( meters ){return meters*1000.0/"+Lepton.MODEL.mm+";}",true);
		}
		else if (qName.equals("object"))
		{
			LeptonObject object = LeptonObject.startObject(attributes);

			// SCENE was set to null when objects began, so the first object element becomes the
			// scene root.
			if (Lepton.SCENE==null)
			{
				Lepton.SCENE = object;
			}
		}
		else if (qName.equals("mesh"))
		{
			LeptonObject.startMesh(attributes);
		}
		else if (qName.equals("view"))
		{
			LeptonView view = new LeptonView(attributes);			
			// Views are keyed by viewID; a duplicate ID replaces the earlier view.
			views.put(view.viewID, view);
		}
		else if (qName.equals("sequences"))
		{
			// NOP
		}
		else if (qName.equals("sequence"))
		{
			LeptonSequence.addSequence(attributes);
		}
		else if (qName.equals("waypoint"))
		{
			LeptonSequence.addWaypoint(attributes);
		}
		else if (qName.equals("filter-material"))
		{
			FilterMaterial filter = new FilterMaterial(attributes);
			

			// The same attributes are also passed to LeptonSequence, in addition to creating the
			// filter kept in filters.
			LeptonSequence.addFilter(attributes);

			filters.add(filter);

			hasFilterMaterials = 1;
		}
		else if (qName.equals("select"))
		{
			FilterMaterial.addSelect(attributes);
		}
		else if (qName.equals("curve"))
		{
			FilterMaterial.addCurve(attributes);			
		}
		else if (qName.equals("scripts"))
		{
			Lepton.INIT_SCRIPT_NAME =  getStringValue (attributes, "init", null); 
		}
		else if (qName.equals("script"))
		{
			LeptonScript.addScript(attributes);
		}
		else if (qName.equals("at"))
		{
			LeptonScript.addAt(attributes);
		}
		else if (qName.equals("pre"))
		{
			// script "pre" statement
			LeptonScript.addPre(attributes);
		}
		else if (qName.equals("before"))
		{
			// script "before" statement
			LeptonScript.addBefore(attributes);
		}
		else if (qName.equals("assign"))
		{
			// An assign inside an open at block belongs to that at; otherwise it goes to the
			// current script. parsedAt is cleared when the at closes.
			if (LeptonAt.parsedAt != null)
			{
				LeptonAt.addAssign(attributes);		
			}
			else
			{
			    LeptonScript.addAssign(attributes);			
			}		
		}
		else if (COLLADA && (qName.equals("translate")  || 
							 qName.equals("rotate")     ||
							 qName.equals("scale")      ||
							 qName.equals("transform")
							 ))
		{
			// Transform elements are passed to LeptonObject together with their tag name.
			LeptonObject.addTransform(qName, attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (qName.equals("material"))
		{
			LeptonMaterial.endMaterial();			
		}
		else if (qName.equals("materials"))
		{
			// Clears LeptonTexture.temp once all materials are parsed, then starts postponed video
			// textures.
			LeptonTexture.temp = null;
			
			// video textures
			VideoTexture.playPostponedVideoTextures();			
		}
		else if (qName.equals("object"))
		{	
			LeptonObject.endObject();
		}
		else if (qName.equals("objects"))
		{	
			// The VBO is allocated only after every object has been parsed, then the object stack
			// is freed.
			LeptonObject.allocateVBO();
			
			LeptonObject.freeStack();
		}
		else if (qName.equals("script"))
		{	
			LeptonScript.endScript();
		}
		else if (qName.equals("at"))
		{
			LeptonAt.parsedAt = null;
		}

		// A closing sequence needs parsedSequence to be non-null when waypoint optimization is on;
		// clearing it afterwards stops characters from appending to it.
		if (qName.equals("sequence"))
		{
			// waypoints optimization
			if (Lepton.MODEL.OPTIMIZE_WAYPOINTS_EXPORT) LeptonSequence.parsedSequence.createWaypoints();
			
			LeptonSequence.parsedSequence = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Text is collected only while a sequence with a floatArray is open; SAX may split one
		// text node over several calls, and each chunk is passed to addCharacters.
		if ((LeptonSequence.parsedSequence!=null) && (LeptonSequence.parsedSequence.floatArray!=null))
		{
			LeptonSequence.parsedSequence.floatArray.addCharacters(ch, start, length); 
		}
	}

	// utility methods
	public static float getFloatValue(Attributes attr, String name, float defaultValue)
	{
		// The token "_N" gives -1; any other value goes to parseFloat, so "2.5" returns 2.5 and a
		// non-numeric string throws NumberFormatException.
		String s = attr.getValue(name);
		if (s!=null)
		{						
			if (s.equals("_N"))
			{
				defaultValue = -1f;
			}
			else
			{
				defaultValue = Float.parseFloat(s);		
			}
		}

		return defaultValue;
	}


	public static int getIntValue(Attributes attr, String name, int defaultValue)
	{
		String s = attr.getValue(name);
		if (s!=null)
		{
			// A present but non-numeric value throws NumberFormatException instead of returning
			// the default.
			defaultValue = Integer.parseInt(s); 
		}
		return defaultValue;
	}


	public static boolean getBooleanValue(Attributes attr, String name, boolean defaultValue)
	{
		String s = attr.getValue(name);
		if (s!=null)
		{
			// Only the exact, case-sensitive "true" gives true; "TRUE" or "1" give false, and the
			// default is used only when the attribute is absent.
			defaultValue = s.equals("true"); 
		}
		return defaultValue;
	}


	public static String getStringValue(Attributes attr, String name, String defaultValue)
	{
		String s = attr.getValue(name);
		if (s!=null)
		{
			defaultValue = s; 
		}
		return defaultValue;
	}
			
	/**
	 * Holds one parsed light; its constructor also copies the intensity of an ambient light into
	 * the global Lepton.ambientLightIntensity, so the last ambient light parsed sets it.
	 */
	class LeptonLight
	{  	    
		boolean ambient  = false;
		float   intensity = 0f;
		float   x = 0f;
		float   y = 0f;
		float   z = 0f;

		LeptonLight(boolean _ambient, float _intensity, float _x, float _y, float _z)
		{
			ambient   = _ambient;	
			if (ambient)
			{
				Lepton.ambientLightIntensity = _intensity;
			}
			intensity = _intensity;
			x         = _x;
			y         = _y;
			z         = _z;		
		}
	}
	
	/**
	 * With KEEP_ALL_MODELS_IN_MEMORY, only hotspots are released and the model stays cached;
	 * otherwise textures, light maps, filters, hotspots, VBOs, EHL buffers and all collections are
	 * released or cleared.
	 */
	public void unload()
	{
		// put model in cache instead of deallocating it
		if ((Lepton.KEEP_ALL_MODELS_IN_MEMORY == true) && (Lepton.MODEL != null))
		{
			// The cache is created on first use with capacity 10 and keyed by MODEL_LOADED; a
			// model cached under the same key replaces the earlier one.
			if (LeptonRenderer.modelsInMemory==null) LeptonRenderer.modelsInMemory = new Hashtable<String, LeptonModel>(10);
			LeptonRenderer.modelsInMemory.put(LeptonRenderer.MODEL_LOADED, Lepton.MODEL);
			// release all hotspots of current model
			for (int j=0;j<Lepton.hotspots.size(); j++) Lepton.hotspots.get(j).release();
			Lepton.hotspots.clear();
			LeptonHotspot.hotspotCount = 0;
			Log.w(TAG, "********** Model "+LeptonRenderer.MODEL_LOADED+" put into cache");
		}
		else
		{
			// release all allocated textures
			Enumeration<String> e = textures.keys();
			while (e.hasMoreElements())
			{
				// Each texture is released before the table is cleared, since clearing it drops
				// the references.
				textures.get(e.nextElement()).release();
			}
			textures.clear();

			// release all light maps
			e = lightMaps.keys();
			while (e.hasMoreElements())
			{
				lightMaps.get(e.nextElement()).release();
			}
			lightMaps.clear();

			for (int j=0;j<filters.size(); j++) filters.elementAt(j).release();
			filters.clear();

			// clear all hotspots, but only if not doing a VR swap
			// if we do a VR swap, we just have to nullify the object references		
			boolean switchToVR = (Lepton.VR_ENABLED && VR.REQUEST_VR_SWAP_TO);
			Log.w(TAG, "Unload model switchToVR="+switchToVR);
			// In a VR swap, hotspots are kept and only their object references are dropped, while
			// the shared hotspot buffer is deleted and its ID set to -1.
			if (switchToVR)
			{
				for (int j=0;j<Lepton.hotspots.size(); j++) Lepton.hotspots.get(j).object = null;
				GLES20.glDeleteBuffers( 1, LeptonHotspot.commonVboID, 0 );
				LeptonHotspot.commonVboID[0] = -1;				
			}
			else
			{
				for (int j=0;j<Lepton.hotspots.size(); j++) Lepton.hotspots.get(j).release();
				Lepton.hotspots.clear();
				LeptonHotspot.hotspotCount = 0;				
			}

			// release VBO
			LeptonObject.releaseVBO();

			// clear scene
			lights.clear();
			materials.clear();    
			views.clear();
			sequences.clear();
			scripts.clear();
			materialsByName.clear();
			swaps.clear();

			// unallocate all EHL buffers
			e = objects.keys();
			// EHL buffers are released before objects is cleared, because the objects are no
			// longer reachable afterwards.
			while (e.hasMoreElements())
			{
				LeptonObject obj = objects.get(e.nextElement());
				if (obj.isEHL) obj.ehl.release();
			}

			// release all objects
			objects.clear();
			objectCount = 0;
			objectsVector.clear();
			if (ehlVector!=null) ehlVector.clear();
			
			// Clearing RUNNING and SCENE detaches the global references to this model's objects.
			Lepton.RUNNING = null;
			Lepton.SCENE   = null;

			// keep Gradient while VR is active
			if ((Lepton.VR_ENABLED==false) || (VR.ACTIVE==false))
			{
				// The gradient is kept only when VR is both enabled and active.
				Gradient.release();
			}
				
            // set progressive update to 0
			Lepton.IS_PROGRESSIVE_UPDATE = 0;
		}
	}
}
