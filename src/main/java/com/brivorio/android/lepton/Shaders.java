/*
 * Builds, caches and switches the GLSL ES programs the renderer draws with. A static initializer
 * stores every shader's source text in a table keyed by a pathname-style name. getShaderText puts
 * a "#version 100" line and one #define per preprocessor variable in front of that text,
 * loadShaders compiles and links a vertex/fragment pair, and loadPrograms rebuilds every program
 * slot in program[]. loadProperProgram compares the stored preprocessor values with the current
 * scene flags and rebuilds only when they differ. useProgram switches programs through the
 * activeProgramIndex cache and assigns the sampler texture units. All GLES20 calls here need a
 * current GL context on the calling thread.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/***************************************************************
* Shaders.java                                                 *
*                                                              *
* This file contains the OpenGL shader support functions       *
***************************************************************/

public class Shaders
{
    /**
     * Tag passed to every android.util.Log call in this class.
     */
    private static String TAG = "Lepton";
    /**
     * Gates the program-name and link-status logs in loadPrograms and loadShaders. Compile logs,
     * failed links, non-null program info logs and the logs in loadProperProgram are written
     * whether or not this is set.
     */
    public static boolean LOG = true;

    /**
     * Preprocessor token mapped to its value as a decimal string. Each entry becomes a #define in
     * every shader text built after it is set, so a change takes effect only when the affected
     * programs are rebuilt.
     */
    private static Hashtable<String, String> preproc = new Hashtable<String, String>();
    /**
     * Shader source text keyed by the names loadPrograms passes in. It is filled once by the
     * static initializer, and nothing is read from disk.
     */
    private static Hashtable<String, String> shaderText = new Hashtable<String, String>();
    
    /**
     * Slot indices used by program[], by Uniforms.uniform[] in useProgram and as the shaderType
     * argument of loadShaders, which picks attribute bindings from them. Each must stay below
     * NUM_SHADERS.
     */
    public static final int MAIN_SHADER = 0;
    public static final int DEPTH_SHADER = 1;
    public static final int DLDP_MAIN_SHADER = 2;
    public static final int DLDP_DEPTH_SHADER = 3;
    public static final int TEXTURE_SHADER = 4;
    public static final int VIDEO_SHADER = 5;
    public static final int SHADOW_SHADER = 6;
    public static final int FLOOR_SHADER = 7;
    public static final int REFLECTION_SHADER = 8;
    public static final int TANGO_SHADER = 9;
    public static final int TANGO_DEPTH_SHADER = 10;
    public static final int ARCORE_FEATURE_SHADER = 11;
    public static final int IMAGEBG_SHADER = 12;

   /**
    * Length of program[]. It must exceed the largest slot index, so adding a slot means raising
    * it.
    */
   public static final int NUM_SHADERS = 13;
   /**
    * GL program names by slot. Java initializes them to 0, and glIsProgram(0) is false, so the
    * first load of a slot skips the delete.
    */
   public static int[] program = new int[NUM_SHADERS];

   /**
    * Slot whose program was last made current by useProgram. -1 means none is cached, which forces
    * the next useProgram call with any valid slot to do a full switch.
    */
   public static int activeProgramIndex = -1;


	/**
	 * Concatenating with "" stores the int in decimal, so setPreprocessorVariable("FOG", 1) later
	 * emits "#define FOG 1". Setting an existing token replaces its value.
	 */
	public static void setPreprocessorVariable( String token, int value )
	{
		preproc.put(token, value + "");
	}

   /**
    * Integer.valueOf on the stored string parses it back. A token that was never set gives null,
    * and Integer.valueOf(null) throws NumberFormatException, so a token must be set before it is
    * read.
    */
   public static int getPreprocessorVariable( String token )
   {
       String value = preproc.get(token);
       return Integer.valueOf(value);
   }


   /**
    * Switching to the slot that is already cached does nothing, which skips both glUseProgram and
    * the uniform-location lookup. Callers that have just replaced a program's GL name must clear
    * activeProgramIndex first, as resetProgram, reloadMain and loadPrograms do.
    */
   public static void useProgram( int pr )
   {
      if ( pr != activeProgramIndex )
      {
         activeProgramIndex = pr;
         // The texture-unit assignments below come after this call so that they land on the newly
         // current program.
         GLES20.glUseProgram( program[activeProgramIndex] );
         // Fetches the uniform locations for this slot's freshly bound program before any uniform
         // is set.
         Uniforms.uniform[pr].getUniformLocations( program[activeProgramIndex], activeProgramIndex );
         // Sampler units for the main program: tex 0, cubeMap 1, filterTex 2, videoTex 5,
         // gradientTex 6 and alphaTex 7. These must match the units the textures are bound to when
         // drawing.
         if ( pr==MAIN_SHADER )
         {
             // Set texture IDs
             Uniforms.setUniform1i(Uniforms.tex, 0);
             Uniforms.setUniform1i(Uniforms.cubeMap, 1);
	         Uniforms.setUniform1i(Uniforms.filterTex, 2);
	         Uniforms.setUniform1i(Uniforms.alphaTex, 7);
             Uniforms.setUniform1i(Uniforms.videoTex, 5);
             Uniforms.setUniform1i(Uniforms.gradientTex, 6);
             // Post-processing uniforms are fetched only for the main program, and only when the
             // feature flag is on and the post shaders exist.
             if ( Lepton.POST_PROC_SHADERS && ShaderPostProc.postShaders!=null )
                 ShaderPostProc.getUniforms();
         }
         else if ( pr==REFLECTION_SHADER )
         {
             // Set texture IDs
             Uniforms.setUniform1i(Uniforms.tex, 0);
 	         // The reflection program samples only tex and filterTex, so only those two units are
 	         // assigned.
 	         Uniforms.setUniform1i(Uniforms.filterTex, 2);
         }
         else if ( pr==VIDEO_SHADER )
         {
             // Unit 5 is the same unit the main program gives videoTex.
             Uniforms.setUniform1i(18, 5);
         }

      }
   }

   /**
    * Clears both cached indices so that useProgram repeats the full switch for the current slot.
    * If no program was active, pr is -1, useProgram(-1) finds -1 equal to the cleared cache, and
    * the call does nothing.
    */
   public static void resetProgram()
   {
      int pr = activeProgramIndex;
      activeProgramIndex = -1;
      Uniforms.activePrIndex = -1;
      useProgram( pr );
   }

    /**
     * Rebuilds every program only when a forced reload is pending or a stored preprocessor value
     * differs from the scene state. FILTERS, DUDV, GRADIENT, FOG and ISLIT must all have been set
     * beforehand, or the reads below throw.
     */
    public static void loadProperProgram()
    {
        int isFilterSet = getPreprocessorVariable("FILTERS");
        int isDUDVSet = getPreprocessorVariable("DUDV");
        int gradient = getPreprocessorVariable("GRADIENT");
        int fog = getPreprocessorVariable("FOG");
        int isLit = getPreprocessorVariable("ISLIT");

        // Both diagnostic logs run on every call, whether or not a rebuild follows.
        Log.w(TAG, "***** loadProperProgram() preproc fog=" + fog + " (Fog.FOG_ENABLED?1:0)=" + (Fog.FOG_ENABLED ? 1 : 0));

        Log.w(TAG, "isDUDVSet=" + isDUDVSet + " Lepton.MODEL.hasDUDV=" + Lepton.MODEL.hasDUDV);
        // Booleans are compared as 0/1 ints. For example, a stored FOG of 0 with Fog.FOG_ENABLED
        // true gives 0 != 1, which triggers a rebuild. ISLIT is inverted, so an unlit scene
        // expects 0.
        if (VR.RELOAD_SHADERS || isFilterSet != (Lepton.MODEL.hasFilterMaterials) ||
            gradient != (Gradient.IS_SET ? 1 : 0)
            || isDUDVSet != Lepton.MODEL.hasDUDV
                ||fog != (Fog.FOG_ENABLED ? 1 : 0)
                || isLit != (LeptonMaterial.SCENE_UNLIT ? 0 : 1)
                )
        {
            // All five values are written even if only one changed, so every rebuilt program sees
            // a consistent set of defines.
            Shaders.setPreprocessorVariable("FILTERS", Lepton.MODEL.hasFilterMaterials);
            Shaders.setPreprocessorVariable("DUDV", Lepton.MODEL.hasDUDV);
            Shaders.setPreprocessorVariable("GRADIENT", Gradient.IS_SET ? 1 : 0);
            Shaders.setPreprocessorVariable("FOG", Fog.FOG_ENABLED ? 1 : 0);
            Shaders.setPreprocessorVariable("ISLIT", LeptonMaterial.SCENE_UNLIT ? 0 : 1);
            Log.w(TAG, "***** Load shaders");
            // getShaderText reads preproc at build time, so the values written just above are the
            // ones compiled in.
            Shaders.loadPrograms();
            // Uniforms.init runs only after every program has received its new GL name.
            Uniforms.init();
            if (VR.RELOAD_SHADERS)
            {
                Uniforms.activePrIndex = -1;
                Shaders.activeProgramIndex = -1;
            }

            // loadPrograms has already set activeProgramIndex to -1, so this call always does the
            // full switch, including the sampler unit assignments.
            Shaders.useProgram(Shaders.MAIN_SHADER);
            // Clears the forced-reload flag, so later calls rebuild only when the flags differ.
            VR.RELOAD_SHADERS = false;
        }
    }

    /**
     * Rebuilds only the main program, using the current preprocessor values. Every other slot
     * keeps the program it was built with earlier, under whatever defines were in effect then.
     */
    public static void reloadMain()
    {
        final String vertShaderPathname = "VertexShader.glsl";
        final String fragShaderPathname = "LeptonShader.glsl";

        // The old main program is deleted before its slot is overwritten, so the previous GL name
        // is not left behind.
        if ( GLES20.glIsProgram(program[MAIN_SHADER]) )
        {
            GLES20.glDeleteProgram(program[MAIN_SHADER]);
        }

        program[MAIN_SHADER] = Shaders.loadShaders(MAIN_SHADER, vertShaderPathname, fragShaderPathname);
        Log.e(TAG, "Reloaded program[MAIN_SHADER]=" + program[MAIN_SHADER]);

        Uniforms.init();
        // The main slot now holds a new GL name, so the cache is cleared to make useProgram rebind
        // it and set its samplers again.
        Shaders.activeProgramIndex = -1;
        useProgram(MAIN_SHADER);
    }

   /**
    * Rebuilds every program slot in a fixed order. Each slot follows the same steps: delete the
    * existing program if its name is valid, then load the new pair. Slots without an enabling flag
    * are left as they were.
    */
   public static void loadPrograms()
   {
       final String vertShaderPathname = "VertexShader.glsl";
       final String fragShaderPathname = "LeptonShader.glsl";


       if ( GLES20.glIsProgram(program[MAIN_SHADER]) )
       {
           GLES20.glDeleteProgram(program[MAIN_SHADER]);
       }

       // The main program pairs VertexShader.glsl with LeptonShader.glsl, and loadShaders binds
       // position, uv and norm for this slot.
       program[MAIN_SHADER] = Shaders.loadShaders(MAIN_SHADER, vertShaderPathname, fragShaderPathname);

       if ( LOG )
           Log.w(TAG, "program[MAIN_SHADER]=" + program[MAIN_SHADER]);


      final String vertReflShaderPathname = "ReflectionVertex.glsl";
      final String fragReflShaderPathname = "ReflectionFragment.glsl";

      if ( GLES20.glIsProgram(program[REFLECTION_SHADER]) )
      {
           GLES20.glDeleteProgram(program[REFLECTION_SHADER]);
      }

      // The reflection program gets the same three attribute bindings as the main program.
      program[REFLECTION_SHADER] = Shaders.loadShaders(REFLECTION_SHADER, vertReflShaderPathname, fragReflShaderPathname);
      if ( LOG )
           Log.w(TAG, "program[REFLECTION_SHADER]=" + program[REFLECTION_SHADER]);

      final String vertTextureShaderPathname = "TextureVertex.glsl";
      final String fragTextureShaderPathname = "TextureFragment.glsl";

      if ( GLES20.glIsProgram(program[TEXTURE_SHADER]) )
      {
           GLES20.glDeleteProgram(program[TEXTURE_SHADER]);
      }

      // The texture program binds position and uv only.
      program[TEXTURE_SHADER] = Shaders.loadShaders(TEXTURE_SHADER, vertTextureShaderPathname, fragTextureShaderPathname);
      if ( LOG )
           Log.w(TAG, "program[TEXTURE_SHADER]=" + program[TEXTURE_SHADER]);

       final String vertTangoShaderPathname = "TangoVertex.glsl";
       final String fragTangoShaderPathname = "TangoFragment.glsl";

       if ( GLES20.glIsProgram(program[TANGO_SHADER]) )
           {
           GLES20.glDeleteProgram(program[TANGO_SHADER]);
       }

      // The tango pair binds position and uv. Its vertex text reuses no matrices and passes
      // positions through unchanged.
      program[TANGO_SHADER] = Shaders.loadShaders(TANGO_SHADER, vertTangoShaderPathname, fragTangoShaderPathname);
      if ( LOG )
          Log.w(TAG, "program[TANGO_SHADER]=" + program[TANGO_SHADER]);

      // With REAL_OCCLUSION off, TANGO_DEPTH_SHADER keeps the name it already held, which is 0 if
      // it was never loaded.
      if ( Lepton.REAL_OCCLUSION )
      {
          // This reuses the tango vertex shader, whose texCoord output the fragment shader
          // reads; the stored "TangoDepthVertex.glsl" is not used here.
          final String vertTangoDepthShaderPathname = "TangoVertex.glsl";
          final String fragTangoDepthShaderPathname = "TangoDepthFragment.glsl";

          if (GLES20.glIsProgram(program[TANGO_DEPTH_SHADER])) {
              GLES20.glDeleteProgram(program[TANGO_DEPTH_SHADER]);
          }

          program[TANGO_DEPTH_SHADER] = Shaders.loadShaders(TANGO_DEPTH_SHADER, vertTangoDepthShaderPathname, fragTangoDepthShaderPathname);
          if (LOG)
              Log.w(TAG, "program[TANGO_DEPTH_SHADER]=" + program[TANGO_DEPTH_SHADER]);
      }


      final String vertDepthShaderPathname = "DepthVertex.glsl";
      final String fragDepthShaderPathname = "DepthFragment.glsl";

      if ( GLES20.glIsProgram(program[DEPTH_SHADER]) )
      {
           GLES20.glDeleteProgram(program[DEPTH_SHADER]);
      }

      // The depth program binds only position at location 0. Any other attributes are placed by
      // the linker.
      program[DEPTH_SHADER] = Shaders.loadShaders(DEPTH_SHADER, vertDepthShaderPathname, fragDepthShaderPathname);
      if ( LOG )
          Log.w(TAG, "program[DEPTH_SHADER]=" + program[DEPTH_SHADER]);

		// The video program reuses the main vertex text with VideoFragment.glsl. Its varying
		// texCoord therefore carries the DUDV offset when that define is 1.
		final String vertVideoShaderPathname = vertShaderPathname;
		final String fragVideoShaderPathname = "VideoFragment.glsl";
	
		if ( GLES20.glIsProgram(program[VIDEO_SHADER]) )
		{
			GLES20.glDeleteProgram(program[VIDEO_SHADER]);
		}

		program[VIDEO_SHADER] = Shaders.loadShaders(VIDEO_SHADER, vertVideoShaderPathname, fragVideoShaderPathname);
		if ( LOG )
              Log.w(TAG, "program[VIDEO_SHADER]=" + program[VIDEO_SHADER]);

      final String vertShadowPathname = "ShadowVertex.glsl";
      final String fragShadowPathname = "ShadowFragment.glsl";

      if ( GLES20.glIsProgram(program[SHADOW_SHADER]) )
      {
           GLES20.glDeleteProgram(program[SHADOW_SHADER]);
      }

      // The shadow program draws flat geometry using position alone.
      program[SHADOW_SHADER] = Shaders.loadShaders(SHADOW_SHADER, vertShadowPathname, fragShadowPathname);
      if ( LOG )
          Log.w(TAG, "program[SHADOW_SHADER]=" + program[SHADOW_SHADER]);

      final String vertFloorShaderPathname = "FloorVertex.glsl";
      final String fragFloorShaderPathname = "FloorFragment.glsl";

      if ( GLES20.glIsProgram(program[FLOOR_SHADER]) )
      {
           GLES20.glDeleteProgram(program[FLOOR_SHADER]);
      }

      // The floor program consumes the shadow map, and its vertex shader derives eight sample
      // coordinates per vertex.
      program[FLOOR_SHADER] = Shaders.loadShaders(FLOOR_SHADER, vertFloorShaderPathname, fragFloorShaderPathname);
      if ( LOG )
          Log.w(TAG, "program[FLOOR_SHADER]=" + program[FLOOR_SHADER]);

       // The feature-point program is built only when both ARCore flags are set. Otherwise the
       // slot keeps its previous name.
       if ( Lepton.ARCORE_ENABLED && LeptonARCore.RENDER_FEATURES )
       {
           final String vertFeatureShaderPathname = "FeatureVertex.glsl";
           final String fragFeatureShaderPathname = "FeatureFragment.glsl";

           if ( GLES20.glIsProgram(program[ARCORE_FEATURE_SHADER]) )
           {
               GLES20.glDeleteProgram(program[ARCORE_FEATURE_SHADER]);
           }

           program[ARCORE_FEATURE_SHADER] = Shaders.loadShaders(ARCORE_FEATURE_SHADER, vertFeatureShaderPathname, fragFeatureShaderPathname);
           if ( LOG )
               Log.w(TAG, "program[ARCORE_FEATURE_SHADER]=" + program[ARCORE_FEATURE_SHADER]);
       }

       final String vertImageBGShaderPathname = "ImageBGVertex.glsl";
       final String fragImageBGShaderPathname = "ImageBGFragment.glsl";

       if (GLES20.glIsProgram(program[IMAGEBG_SHADER]))
           {
           GLES20.glDeleteProgram(program[IMAGEBG_SHADER]);
       }

       // The image-background program binds position and uv and blends two textures.
       program[IMAGEBG_SHADER] = Shaders.loadShaders(IMAGEBG_SHADER, vertImageBGShaderPathname, fragImageBGShaderPathname);
       if (LOG)
           Log.w(TAG, "program[IMAGEBG_SHADER]=" + program[IMAGEBG_SHADER]);


      // Every slot may now hold a new GL name, so both caches are cleared and the next useProgram
      // call rebinds fully.
      activeProgramIndex=-1;
      Uniforms.activePrIndex=-1;
   }


    /**
     * Returns the text to compile for one stored name: "#version 100", then a #define line for
     * each preprocessor entry, then the stored source, then the post-processing step when it is
     * enabled.
     */
    private static String getShaderText(final String pathname)
    {
        try
        {
            // A name that is not in the table yields null, which the string concatenation below
            // appends as the text "null" instead of throwing.
            String shader = shaderText.get(pathname);

            String s="";

            // This goes first because GLSL ES accepts a #version directive only before anything
            // else in the source.
            s += "#version 100\n";

            // Hashtable enumeration has no defined order, so the #define lines can appear in any
            // order. The defines do not refer to each other, so the order does not matter.
            for ( Enumeration e = preproc.keys() ; e.hasMoreElements() ; )
            {
                String key = (String)e.nextElement();
                String value = preproc.get(key);
                s += "#define " + key + " " + value + "\n";

            }

            s += shader;
            // The post-processing step applies to vertex and fragment texts alike, because
            // loadShaders builds both through this method.
            if (Lepton.POST_PROC_SHADERS)
                s = ShaderPostProc.addPostShaders(s);
            return s;
        }
        catch(Exception e)
        {
            // An exception while building the text is logged, and an empty string is returned,
            // which loadShaders still compiles and attaches.
            Log.e(TAG, "Exception on reading shader " + pathname);
            return "";
        }
    }

    /**
     * Creates the program, compiles both stages from the current preprocessor state, fixes
     * attribute locations and links. It returns the program name whether or not the link
     * succeeded, so a failure shows up only in the log.
     */
    public static int loadShaders(int shaderType, final String vertShaderPathname, final String fragShaderPathname)
    {
        final int prog = GLES20.glCreateProgram();

        // Both stages are built back to back from the same preproc contents, so their #define
        // values match.
        final  String vertexShaderText = getShaderText(vertShaderPathname);
        final String fragmentShaderText = getShaderText(fragShaderPathname);

        final int vertexShader = compileShader(vertexShaderText, GLES20.GL_VERTEX_SHADER);
        final int fragmentShader = compileShader(fragmentShaderText, GLES20.GL_FRAGMENT_SHADER);

        GLES20.glAttachShader(prog, vertexShader);
        GLES20.glAttachShader(prog, fragmentShader);

        // Attribute locations take effect only at the next link, so every binding here must come
        // before glLinkProgram. position is at location 0 in every program.
        GLES20.glBindAttribLocation(prog, 0, "position");

        // uv is fixed at location 1 only for these five slots, which are the ones whose vertex
        // code is drawn with texture coordinates bound at that location.
        if ( shaderType==MAIN_SHADER || shaderType==TEXTURE_SHADER || shaderType==REFLECTION_SHADER || shaderType==TANGO_SHADER || shaderType==IMAGEBG_SHADER )
            GLES20.glBindAttribLocation(prog, 1, "uv");

        // norm is fixed at location 2 for the main and reflection programs, whose vertex texts
        // declare it.
        if ( shaderType==MAIN_SHADER || shaderType==REFLECTION_SHADER )
            GLES20.glBindAttribLocation(prog, 2, "norm");



        // Link the program
        GLES20.glLinkProgram(prog);

        final int linkStatus[] = new int[1];
        // The link status is read into a one-element array. A failed link is logged even when LOG
        // is off.
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if ( LOG || linkStatus[0] != GLES20.GL_TRUE )
            Log.w(TAG, "Shader " + prog + " Link Status = " + (linkStatus[0] == GLES20.GL_TRUE ? "OK" : "Error"));

        // The info log is written whenever it is non-null, which can include an empty string after
        // a clean link.
        String log = GLES20.glGetProgramInfoLog(prog);
        if ( log!=null )
            Log.w(TAG, log);

        return prog;
    }


    /**
     * Compiles one stage and returns its shader name even if compilation failed. Any non-empty
     * info log, warnings included, is logged together with the full source text so that the log's
     * line references can be matched.
     */
    private static int compileShader(String shaderText, int shaderType)
    {

        final int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, shaderText);
        GLES20.glCompileShader(shader);

        String log = GLES20.glGetShaderInfoLog(shader);
        // An empty info log is treated as success, and nothing is logged in that case.
        if ( !log.equals("") )
        {
            Log.e(TAG, "Shader Compilation Log:\n" + log);
            Log.e(TAG, "Source Code:");
            Log.e(TAG, shaderText);
        }

        return shader;
	}

    static {
        // Reused as scratch for most of the source assignments below. The last two texts are
        // stored directly from it.
        String s;

        // Main vertex shader. It transforms the position to clip space and rotates the normal into
        // view space using w = 0, so translation is dropped. When DUDV is 1 it adds du and dv to
        // the texture coordinates, and fragPosition is declared and written only when
        // REFLECTED_LIGHTMAP is false.
        String defaultVShader = "precision highp float;\r\n" + //
                "attribute vec4 position;\r\n" + //
                "attribute vec2 uv;\r\n" + //
                "attribute vec3 norm;\r\n" + //
                "uniform mat4 modelViewMatrix;\r\n" + //
                "uniform mat4 modelViewProjectionMatrix;\r\n" + //
                "uniform float du, dv;\r\n" + //
                "varying vec2 texCoord;\r\n" + //
                "varying vec3 normal;\r\n" + //
                "#if !REFLECTED_LIGHTMAP\r\n" + //
                "varying vec4 fragPosition;\r\n" + //
                "#endif\r\n" + //
                " \r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "    gl_Position = modelViewProjectionMatrix * position;\r\n" + //
                "#if !REFLECTED_LIGHTMAP\r\n" + //
                "    fragPosition = modelViewMatrix * position;\r\n" + //
                "#endif\r\n" + //
                "    normal = (modelViewMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz;\r\n" + //
                "#if DUDV\r\n" + //
                "    texCoord.x = uv.x + du;\r\n" + //
                "    texCoord.y = uv.y + dv;\r\n" + //
                "#else\r\n" + //
                "    texCoord = uv;\r\n" + //
                "#endif\r\n" + //
                "}\r\n" + //
                "";
        // Stored under the name used for the main and video programs.
        shaderText.put("VertexShader.glsl",defaultVShader);

        // Main fragment shader. The colour comes from the video texture, the regular texture or
        // the uniform colour, with RGB multiplied by alpha on the regular texture path. It then
        // applies implied alpha, the per-channel filter lookup when FILTERS is 1, cube-map
        // lighting when ISLIT is 1, and fog when FOG is 1. The fog step turns gl_FragCoord.z back
        // into eye depth: with fogZNear 1 and fogZFar 3, a z of 0.5 gives NDC 0, so depth =
        // 2·1·3/(3+1) = 1.5.
        String defaultFShader = "#extension GL_OES_EGL_image_external : require\r\n" + //
                "\r\n" + //
                "// Set relating var properly in vertex shader as well\r\n" + //
                "#define VAR_REFL_ALPHA 1\r\n" + //
                "\r\n" + //
                "//varying lowp vec4 colorVarying;\r\n" + //
                "#define DUMMY 0\r\n" + //
                "#define VIEW_NORMALS 0\r\n" + //
                "#define VIEW_DEPTH 0\r\n" + //
                "// Have to use highp to avoid moires\r\n" + //
                "precision highp float;\r\n" + //
                "#define CHROME_BETA 0.6\r\n" + //
                "uniform vec4 color; // Material alpha is in color.a\r\n" + //
                "uniform bool isTextured;\r\n" + //
                "uniform bool isLit;\r\n" + //
                "uniform bool isFiltered;\r\n" + //
                "uniform bool hasAlphaTexture;\r\n" + //
                "uniform float ambient;\r\n" + //
                "uniform float diffuse;\r\n" + //
                "uniform sampler2D tex;\r\n" + //
                "uniform sampler2D alphaTex;\r\n" + //
                "uniform samplerCube cubeMap;\r\n" + //
                "uniform sampler2D filterTex;\r\n" + //
                "\r\n" + //
                "varying vec2 texCoord;\r\n" + //
                "varying vec3 normal; \r\n" + //
                "\r\n" + //
                "#if !REFLECTED_LIGHTMAP\r\n" + //
                "varying vec4 fragPosition;\r\n" + //
                "#endif\r\n" + //
                "\r\n" + //
                "uniform float ambientLightIntensity;\r\n" + //
                "\r\n" + //
                "#define diffuseLevel L.r\r\n" + //
                "#define specularLevel L.g\r\n" + //
                "#define chromeLevel L.b\r\n" + //
                "\r\n" + //
                "\r\n" + //
                "// Reflection\r\n" + //
                "uniform bool reflection;\r\n" + //
                "uniform bool gradient;\r\n" + //
                "\r\n" + //
                "#if VAR_REFL_ALPHA\r\n" + //
                "varying float reflectionAlpha;\r\n" + //
                "#else\r\n" + //
                "uniform vec4 reflectionPar;\r\n" + //
                "#endif\r\n" + //
                "\r\n" + //
                "uniform vec4 bgcolor;\r\n" + //
                "\r\n" + //
                "// DLDP\r\n" + //
                "uniform int isDLDP;\r\n" + //
                "uniform sampler2D outerDepthLayer;\r\n" + //
                "\r\n" + //
                "#define W 0.0009765625\r\n" + //
                "#define H 0.0013020833\r\n" + //
                "\r\n" + //
                "// Gradient\r\n" + //
                "\r\n" + //
                "uniform sampler2D gradientTex;\r\n" + //
                "uniform float frameWidthInv;\r\n" + //
                "uniform float frameHeightInv;\r\n" + //
                "uniform float fogNear; \r\n" + //
                "uniform float fogFar; \r\n" + //
                "uniform float fogZNear; \r\n" + //
                "uniform float fogZFar; \r\n" + //
                "\r\n" + //
                "uniform bool isVideo;\r\n" + //
                "uniform samplerExternalOES videoTex;\r\n" + //
                "uniform mat4 STMatrix;\r\n" + //
                "\r\n" + //
                "uniform bool impliedAlpha;\r\n" + //
                "uniform bool blend;\r\n" + //
                "\r\n" + //
                "// INCLUDE UNIFORMS HERE\r\n" + //
                "\r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "#if DUMMY         \r\n" + //
                "    gl_FragColor = vec4( 1.0, 1.0, 0.0, 1.0);\r\n" + //
                "#else\r\n" + //
                "    vec4 currColor;\r\n" + //
                "    vec4 L;\r\n" + //
                "    if ( isTextured ) // Regular texture. Getting rid of isTextured doesn't provide any performance benefits\r\n" + //
                "    {\r\n" + //
                "    \tif ( isVideo )\r\n" + //
                "    \t{\r\n" + //
                "\t\t\tvec2 t = (STMatrix*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\r\n" + //
                "//\t\t\tt.t = 1.0-t.t;\r\n" + //
                "    \t\tcurrColor.rgb = texture2D(videoTex, t).rgb;\r\n" + //
                "    \t\tcurrColor.a = 1.0;\r\n" + //
                "    \t}\r\n" + //
                "    \telse\r\n" + //
                "    \t{\r\n" + //
                "\t        currColor = texture2D(tex,texCoord);\r\n" + //
                "\t        currColor.rgb *= currColor.a*color.a;\r\n" + //
                "\t        if ( hasAlphaTexture )\r\n" + //
                "\t        {\r\n" + //
                "\t            currColor.a = texture2D(alphaTex,texCoord).r * color.a;\r\n" + //
                "\t        }\r\n" + //
                "\t        else\r\n" + //
                "\t        {\r\n" + //
                "\t        \tcurrColor.a *= color.a; \r\n" + //
                "\t        }\r\n" + //
                "   \t}\r\n" + //
                "    }\r\n" + //
                "    else\r\n" + //
                "        currColor = color;\r\n" + //
                "        \r\n" + //
                "\tif ( impliedAlpha )\r\n" + //
                "\t\tcurrColor.a = max(currColor.r,max(currColor.g,currColor.b)); // Imply alpha from RGB values\r\n" + //
                "        \r\n" + //
                "#if FILTERS         \r\n" + //
                "    if ( isFiltered )\r\n" + //
                "    {\r\n" + //
                "        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r;\r\n" + //
                "        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g;\r\n" + //
                "        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b;\r\n" + //
                "    }\r\n" + //
                "#endif\r\n" + //
                "#if ISLIT\r\n" + //
                "#if USE_ISLIT_UNIFORM\r\n" + //
                "    if ( isLit )\r\n" + //
                "#endif    \r\n" + //
                "    {\r\n" + //
                "\t#if REFLECTED_LIGHTMAP\r\n" + //
                "\t\t#if NORMALIZE_NORMALS\r\n" + //
                "\t\t\t// This explicit normalization is only needed on Mali T-604 of Nexus 10\r\n" + //
                "        \tL = textureCube( cubeMap, normalize(normal) );\r\n" + //
                "\t\t#else\r\n" + //
                "        \tL = textureCube( cubeMap, normal );\r\n" + //
                "        #endif\r\n" + //
                "        \r\n" + //
                "\t\t#if DIFFUSE_IN_LIGHTMAP        \r\n" + //
                "    \t    currColor.rgb *=  diffuseLevel;\r\n" + //
                "        #else\r\n" + //
                "\t        currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n" + //
                "\t\t#endif\r\n" + //
                "\t#else\r\n" + //
                "        if ( ambient<0.95 ) // If ambient component is too high no need to calculate diffuse. The sum will be higher than 1.0 anyway.\r\n" + //
                "        {\r\n" + //
                "            diffuseLevel = textureCube( cubeMap, normal ).r;\r\n" + //
                "            currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n" + //
                "        }\r\n" + //
                "    #endif\r\n" + //
                "\t#if !REFLECTED_LIGHTMAP\r\n" + //
                "        vec3 eye = normalize(fragPosition.xyz);\r\n" + //
                "        L = textureCube( cubeMap, reflect(eye,N) ).rgb;\r\n" + //
                "    #endif\r\n" + //
                "    \r\n" + //
                "        float sl = (specularLevel-chromeLevel)*color.a; // Fade specular/chrome effects when alpha<1\r\n" + //
                "        currColor.rgb += sl;\r\n" + //
                "        currColor.a = clamp( currColor.a+abs(sl), 0.0, 1.0);\r\n" + //
                "    }\r\n" + //
                "#endif\r\n" + //
                "\r\n" + //
                "// INCLUDE SHADERS HERE\r\n" + //
                "#if FOG \r\n" + //
                "\tfloat depth = gl_FragCoord.z*2.0 - 1.0; \r\n" + //
                "\tdepth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n" + //
                "\tfloat relDepth = (depth-fogZNear/0.25)/(fogZFar/4.0-fogZNear/0.25); \r\n" + //
                "\trelDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n" + //
                "\tfloat fogAlpha = 1.0 - clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n" + //
                "\t#if GRADIENT \r\n" + //
                "currColor.rgb = mix( texture2D( gradientTex, vec2( gl_FragCoord.x*frameWidthInv, gl_FragCoord.y*frameHeightInv ) ).rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n" + //
                "\t#else \r\n" + //
                "currColor.rgb = mix( bgcolor.rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n" + //
                "\t#endif \r\n" + //
                "\tif ( blend )\r\n" + //
                " \t{\r\n" + //
                " \t\tcurrColor.a *= fogAlpha; \r\n" + //
                " \t\tcurrColor.rgb *= fogAlpha; \r\n" + //
                " \t}\r\n" + //
                "#endif \r\n" + //
                "\r\n" + //
                "    gl_FragColor = currColor;\r\n" + //
                "    \r\n" + //
                "    \r\n" + //
                "#if VIEW_NORMALS\r\n" + //
                "    vec3 n = normal;\r\n" + //
                "//    vec3 n = normalize(normal);\r\n" + //
                "    gl_FragColor.xyz = abs(n.xyz);\r\n" + //
                "    gl_FragColor.a = 1.0;\r\n" + //
                "#endif\r\n" + //
                " \r\n" + //
                "#if VIEW_DEPTH\r\n" + //
                "    gl_FragColor.r = gl_FragCoord.z;\r\n" + //
                "    gl_FragColor.g = gl_FragCoord.z;\r\n" + //
                "    gl_FragColor.b = gl_FragCoord.z;\r\n" + //
                "    gl_FragColor.a = 1.0;\r\n" + //
                "#endif\r\n" + //
                "\r\n" + //
                "//\t\tfloat w = textureCube( cubeMap, normal ).r;\r\n" + //
                "//        gl_FragColor = vec4(w,w,w,1.0);\r\n" + //
                "\r\n" + //
                "//    gl_FragColor.r = texCoord.s;\r\n" + //
                "//    gl_FragColor.g = texCoord.t;\r\n" + //
                "//    gl_FragColor.b = 0.0;\r\n" + //
                "\r\n" + //
                "#endif\r\n" + //
                "}\r\n" + //
                "";
        // The GL_OES_EGL_image_external directive in this text requires that extension for the
        // main program to compile.
        shaderText.put("LeptonShader.glsl",defaultFShader);

        // Reflection vertex shader. fragPosition is the height normalized to minY..minY+rangeY, so
        // a y of minY+rangeY/2 gives 0.5. screenPosition maps clip x/w and y/w from -1..1 onto
        // 0..1, so -1 gives 0 and 1 gives 1.
        String reflectionVertex = s = "precision highp float; \r\n" + //
                "attribute vec4 position; \r\n" + //
                "attribute vec2 uv; \r\n" + //
                "attribute vec3 norm; \r\n" + //
                "uniform mat4 reflectionModelViewProjectionMatrix; \r\n" + //
                "uniform mat4 modelViewMatrix;\r\n" + //
                "uniform float du, dv; \r\n" + //
                "uniform float minY, rangeY; \r\n" + //
                "varying vec2 texCoord; \r\n" + //
                "varying vec3 normal; \r\n" + //
                "varying float fragPosition; \r\n" + //
                "varying vec2 screenPosition; \r\n" + //
                "void main() \r\n" + //
                "{ \r\n" + //
                "    vec4 scrP; \r\n" + //
                "    gl_Position = scrP = reflectionModelViewProjectionMatrix * position; \r\n" + //
                "    screenPosition = scrP.xy/scrP.w*0.5+0.5; \r\n" + //
                "    float y = (modelViewMatrix*position).y; \r\n" + //
                "    fragPosition = (y-minY)/rangeY; \r\n" + //
                "    texCoord = uv + vec2(du,dv); \r\n" + //
                "    normal = norm; \r\n" + //
                "} \r\n" + //
                "";
        // Stored under the name used by the reflection program.
        shaderText.put("ReflectionVertex.glsl",reflectionVertex);

        // Reflection fragment shader. The fade is clamp(reflectionPar.x·fragPosition +
        // reflectionPar.y, 0, reflectionPar.z), squared. For example, par (-1, 1, 1) at
        // fragPosition 0.25 gives 0.75, then 0.5625 of the surface colour over the background or
        // gradient. Here fogAlpha grows with distance, the reverse of the main shader, hence the
        // 1.0 - fogAlpha mix, and alpha is always written as 1.
        String reflectionFragment = s = "precision highp float; \r\n" + //
                "uniform vec4 color; // Material alpha is in color.a \r\n" + //
                "uniform bool isFiltered; \r\n" + //
                "uniform sampler2D tex; \r\n" + //
                "uniform sampler2D filterTex; \r\n" + //
                "uniform bool gradient; \r\n" + //
                "uniform vec4 reflectionPar; \r\n" + //
                "uniform vec4 bgcolor; \r\n" + //
                "uniform sampler2D gradientTex; \r\n" + //
                "uniform float frameWidthInv; \r\n" + //
                "uniform float frameHeightInv; \r\n" + //
                "uniform float fogNear; \r\n" + //
                "uniform float fogFar; \r\n" + //
                "uniform float fogZNear; \r\n" + //
                "uniform float fogZFar; \r\n" + //
                "varying vec2 texCoord; \r\n" + //
                "varying vec3 normal; \r\n" + //
                "varying float fragPosition; \r\n" + //
                "varying vec2 screenPosition; \r\n" + //
                "void main() \r\n" + //
                "{ \r\n" + //
                "    vec4 currColor; \r\n" + //
                "    vec3 L; \r\n" + //
                "    currColor = texture2D(tex,texCoord) * color ; // TODU check for white texture for untextured. // Pre-multiply by alpha. If it is untextured material texture2D(tex,texCoord)==[1,1,1,1] \r\n" + //
                "#if FILTERS \r\n" + //
                "    if ( isFiltered ) \r\n" + //
                "    { \r\n" + //
                "        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r; \r\n" + //
                "        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g; \r\n" + //
                "        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b; \r\n" + //
                "    } \r\n" + //
                "#endif \r\n" + //
                "    float reflectionAlpha = clamp( reflectionPar.x*fragPosition + reflectionPar.y , 0.0, reflectionPar.z ); \r\n" + //
                "    reflectionAlpha *= reflectionAlpha; \r\n" + //
                "    #if GRADIENT \r\n" + //
                "    \tcurrColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, reflectionAlpha ); \r\n" + //
                "\t#else \r\n" + //
                "       currColor.rgb = mix( bgcolor.rgb, currColor.rgb, reflectionAlpha ); \r\n" + //
                "\t#endif \r\n" + //
                "#if FOG \r\n" + //
                "\tfloat depth = gl_FragCoord.z*2.0 - 1.0; \r\n" + //
                "\tdepth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n" + //
                "\tfloat relDepth = (depth-fogZNear/0.25)/(fogZFar/4.0-fogZNear/0.25); \r\n" + //
                "\trelDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n" + //
                "\tfloat fogAlpha = clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n" + //
                "\t#if GRADIENT \r\n" + //
                "\t\tcurrColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, 1.0-fogAlpha ); \r\n" + //
                "\t#else \r\n" + //
                "\t\tcurrColor.rgb = mix( bgcolor.rgb, currColor.rgb, 1.0-fogAlpha ); \r\n" + //
                "\t#endif \r\n" + //
                "#endif \r\n" + //
                "\tgl_FragColor.rgb = currColor.rgb; \r\n" + //
                "    gl_FragColor.a = 1.0; \r\n" + //
                "} \r\n" + //
                "";
        // Stored under the name used by the reflection program.
        shaderText.put("ReflectionFragment.glsl",reflectionFragment);

        // Depth vertex shader. It writes view-space z normalized over minZ..maxZ into the varying
        // colour. With ACCU_MEASURE it splits d·15 into a coarse part and a fine part: a
        // normalized 0.5 gives d = 7.5, so g = 7/15 ≈ 0.467 and b = 0.5.
        String depthVertex = s = "precision highp float;\r\n" + //
                " \r\n" + //
                "attribute vec4 position;\r\n" + //
                "uniform mat4 modelViewProjectionMatrix;\r\n" + //
                "uniform mat4 modelViewMatrix;\r\n" + //
                "\r\n" + //
                "uniform float minZ;\r\n" + //
                "uniform float maxZ;\r\n" + //
                "varying vec4 depthColor;\r\n" + //
                "  \r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "\tgl_Position = modelViewProjectionMatrix * position;\r\n" + //
                "    vec4 pos = modelViewMatrix * position;\r\n" + //
                "#if ACCU_MEASURE\r\n" + //
                "    float d = (pos.z-minZ)/(maxZ-minZ);\r\n" + //
                "    d *= 15.0;\r\n" + //
                " //   int intd = int(d*255.0);\r\n" + //
                "    \r\n" + //
                "    float d0 = floor(d)/15.0;\r\n" + //
                "    float d1 = fract(d);\r\n" + //
                "    depthColor = vec4(0.0,d0,d1,0.0);\r\n" + //
                "#else\r\n" + //
                "    depthColor = vec4(0.0,0.0,(pos.z-minZ)/(maxZ-minZ),0.0);\r\n" + //
                "#endif\r\n" + //
                "}\r\n" + //
                "";
        // Stored under the name used by the depth program.
        shaderText.put("DepthVertex.glsl",depthVertex);

        // Depth fragment shader. It outputs the interpolated depth colour unchanged.
        String depthFragment = s = "precision highp float;\r\n" + //
                "varying vec4 depthColor;\r\n" + //
                "void main()\r\n" + //
                "{ \r\n" + //
                "    gl_FragColor = depthColor;\r\n" + //
                "} \r\n" + //
                "";
        // Stored under the name used by the depth program.
        shaderText.put("DepthFragment.glsl",depthFragment);

        // Texture vertex shader. It offsets the texture coordinates by texDU and texDV, which are
        // uniforms separate from the main shader's du and dv.
        String textureVertex = s = "attribute vec4 position;\r\n" + //
                "attribute vec2 uv;\r\n" + //
                "uniform mat4 modelViewProjectionMatrix;\r\n" + //
                "uniform float texDU, texDV;\r\n" + //
                "varying vec2 texCoord;\r\n" + //
                "\r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "    gl_Position = modelViewProjectionMatrix * position;\r\n" + //
                "    texCoord = uv+vec2(texDU,texDV);\r\n" + //
                "}\r\n" + //
                "";
        // Stored under the name used by the texture program.
        shaderText.put("TextureVertex.glsl",textureVertex);

        // Texture fragment shader. It tints the sampled texel by texColor, so a texColor of
        // (1,1,1,0.5) halves only the alpha.
        String textureFragment = s = "precision highp float;\r\n" + //
                "varying vec2 texCoord;\r\n" + //
                "uniform sampler2D textureTex;\r\n" + //
                "uniform vec4 texColor;\r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "    gl_FragColor = texture2D(textureTex, texCoord)*texColor;\r\n" + //
                "}\r\n" + //
                "";
        // Stored under the name used by the texture program.
        shaderText.put("TextureFragment.glsl",textureFragment);

        // Tango vertex shader. Positions are used directly as clip coordinates, so the supplied
        // geometry must already span -1..1.
        String tangoVertex = s = "attribute vec4 position;\r\n" + //
                "attribute vec2 uv;\r\n" + //
                "varying vec2 texCoord;\r\n" + //
                "\r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "    gl_Position =  position;\r\n" + //
                "    texCoord = uv;\r\n" + //
                "}\r\n" + //
                "";
        // This text serves both the tango and tango-depth programs.
        shaderText.put("TangoVertex.glsl",tangoVertex);

        // Tango fragment shader. It samples the external camera texture with t flipped and scales
        // all four channels by alpha.
        String tangoFragment = s = "#extension GL_OES_EGL_image_external : require\r\n" + //
                "uniform samplerExternalOES tangoTexture;\r\n" + //
                "uniform float alpha;\r\n" + //
                "varying vec2 texCoord;\r\n" + //
                "void main() {\r\n" + //
                "  gl_FragColor = texture2D(tangoTexture,vec2(texCoord.s,1.0-texCoord.t))*alpha;\r\n" + //
                "//  gl_FragColor = vec4(1.0,0.0,0.0,1.0);\r\n" + //
                "}";
        // Stored under the name used by the tango program.
        shaderText.put("TangoFragment.glsl",tangoFragment);

        // This pass-through text uses a_Position, a_TexCoord and v_TexCoord names and flips y
        // itself.
        String tangoPassThroughVertex = s = "attribute vec4 a_Position;\n" + //
                "attribute vec2 a_TexCoord;\n" + //
                "varying vec2 v_TexCoord;\n" + //
                "void main() {\n" + //
                "  v_TexCoord = vec2(a_TexCoord.x,1.0-a_TexCoord.y);\n" + //
                "  gl_Position = a_Position;\n" + //
                "}";
        // Stored under its own name. loadPrograms never requests this name.
        shaderText.put("TangoDepthVertex.glsl",tangoPassThroughVertex);

        // Tango depth fragment shader. It shows depth as inverted grey over near..far: with near
        // 0.5, far 4.5 and depth 2.5 the ratio is 0.5, giving grey 0.5. Depths below near clamp to
        // white, depths past far clamp to black, and a depth of exactly 0 is drawn black.
        String tangoDepthFragment = s = "precision mediump float;\n" + //
                "varying vec2 texCoord;\n" + //
                "uniform sampler2D depthTexture;\n" + //
                "uniform float near;\n" + //
                "uniform float far;\n" + //
                "void main() {\n" + //
                "  float depth = texture2D(depthTexture,vec2(texCoord.s,1.0-texCoord.t)).r;\n" + //
                "  float color = (depth-near)/(far-near);\n" + //
                "  color = 1.0 - clamp( color, 0.0, 1.0 );\n" + //
                "  if ( depth==0.0 ) \n" + //
                "      gl_FragColor = vec4( 0.0, 0.0, 0.0, 1.0 );\n" + //
                "  else  \n" + //
                "      gl_FragColor = vec4( color, color, color, 1.0 );\n" + //
                "}";
        // Stored under the name used by the tango-depth program.
        shaderText.put("TangoDepthFragment.glsl",tangoDepthFragment);

        // Video fragment shader. It samples the external video texture at the interpolated
        // coordinates with no flip and no tint.
        String videoFragment = s = "#extension GL_OES_EGL_image_external : require\r\n" + //
                "precision mediump float;\r\n" + //
                "varying vec2 texCoord;\r\n" + //
                "uniform samplerExternalOES videoTex;\r\n" + //
                "\r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "    gl_FragColor = texture2D(videoTex, texCoord);\r\n" + //
                "}\r\n" + //
                "\r\n" + //
                "\r\n" + //
                "";
        // Stored under the name used by the video program.
        shaderText.put("VideoFragment.glsl",videoFragment);


        // Shadow vertex shader. It only transforms the position to clip space.
        String shadowVertex = s = "attribute vec4 position;\r\n" + //
                "uniform mat4 modelViewProjectionMatrix;\r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "     gl_Position = modelViewProjectionMatrix * position;\r\n" + //
                "}\r\n" + //
                "";
        // Stored under the name used by the shadow program.
        shaderText.put("ShadowVertex.glsl",shadowVertex);

        // Shadow fragment shader. It writes one constant colour for every covered pixel.
        String shadowFragment = s = "void main()\r\n" + //
                "{\r\n" + //
                "     gl_FragColor = vec4(0.5, 1.0, 1.0, 1.0 );\r\n" + //
                "}\r\n" + //
                "";
        // Stored under the name used by the shadow program.
        shaderText.put("ShadowFragment.glsl",shadowFragment);



        // Floor vertex shader. It projects each vertex into shadow-map space and derives eight tap
        // coordinates, two per vec4 varying. The s offsets are odd multiples of rad1 and the t
        // offsets are three times as large, giving a scattered kernel around the projected point.
        String floorVertex = s = "precision mediump float; \r\n" + //
                "attribute vec4 position; \r\n" + //
                "uniform mat4 modelViewProjectionMatrix; \r\n" + //
                "uniform mat4 shadowTransformMatrix; \r\n" + //
                "varying vec4 shadowCoord0; \r\n" + //
                "varying vec4 shadowCoord1; \r\n" + //
                "varying vec4 shadowCoord2; \r\n" + //
                "varying vec4 shadowCoord3; \r\n" + //
                "const float v = 0.047; // (12.0/255.0) \r\n" + //
                "const float rad = 0.005; \r\n" + //
                "const float multiplier = v/8.0; \r\n" + //
                "const float rad1 = rad/7.0; \r\n" + //
                "const float rad3 = rad1*3.0; \r\n" + //
                "const float rad5 = rad1*5.0; \r\n" + //
                "const float rad7 = rad1*7.0; \r\n" + //
                "const float trad1 = 3.0*rad1; \r\n" + //
                "const float trad3 = 3.0*rad3; \r\n" + //
                "const float trad5 = 3.0*rad5; \r\n" + //
                "const float trad7 = 3.0*rad7; \r\n" + //
                "void main () \r\n" + //
                "{ \r\n" + //
                "    vec4 coord = shadowTransformMatrix*position; \r\n" + //
                "    coord.st = coord.st/coord.w; \r\n" + //
                "    shadowCoord0.st = vec2( coord.s-rad7, coord.t-trad1); \r\n" + //
                "    shadowCoord0.pq = vec2( coord.s+rad3, coord.t+trad7 ); \r\n" + //
                "    shadowCoord1.st = vec2(  coord.s+rad7, coord.t-trad7); \r\n" + //
                "    shadowCoord1.pq = vec2( coord.s+rad1, coord.t-trad3 ); \r\n" + //
                "    shadowCoord2.st = vec2( coord.s-rad1, coord.t+trad3); \r\n" + //
                "    shadowCoord2.pq = vec2( coord.s+rad5, coord.t+trad1 ); \r\n" + //
                "    shadowCoord3.st = vec2( coord.s-rad3, coord.t-trad5); \r\n" + //
                "    shadowCoord3.pq = vec2( coord.s-rad5, coord.t+trad5 ); \r\n" + //
                "    gl_Position = modelViewProjectionMatrix * position; \r\n" + //
                "} \r\n" + //
                "";
        // Stored under the name used by the floor program.
        shaderText.put("FloorVertex.glsl",floorVertex);

        // Floor fragment shader. It sums three shadow-map taps first, and only if that sum is
        // above 0 does it add the other five and scale by multiplier and shadowFadingAlpha. With
        // all eight taps at 1.0 the result is 8·0.005875 = 0.047 times the fading alpha. The
        // output is black with the shadow strength as alpha, and setting SOLID to 1 switches to a
        // yellow/grey coverage view.
        String floorFragment = s = "#define SOLID 0 \r\n" + //
                "precision mediump float; \r\n" + //
                "uniform sampler2D shadowMap; \r\n" + //
                "varying vec4 shadowCoord0; \r\n" + //
                "#if !SOLID \r\n" + //
                "uniform float shadowFadingAlpha; \r\n" + //
                "varying vec4 shadowCoord1; \r\n" + //
                "varying vec4 shadowCoord2; \r\n" + //
                "varying vec4 shadowCoord3; \r\n" + //
                "const float v = 0.047; // (12.0/255.0) \r\n" + //
                "const float multiplier = 0.005875; // v/8.0; \r\n" + //
                "#endif \r\n" + //
                "void main () \r\n" + //
                "{ \r\n" + //
                "#if !SOLID \r\n" + //
                "\tfloat sh = \r\n" + //
                "                 texture2D( shadowMap, shadowCoord0.st ).r \r\n" + //
                "               + texture2D( shadowMap, shadowCoord0.pq ).r \r\n" + //
                "               + texture2D( shadowMap, shadowCoord1.st ).r; \r\n" + //
                "\tif ( sh > 0.0 ) \r\n" + //
                "\t{ \r\n" + //
                "     \t sh = ( sh + texture2D( shadowMap, shadowCoord1.pq ).r \r\n" + //
                "               + texture2D( shadowMap, shadowCoord2.st ).r \r\n" + //
                "               + texture2D( shadowMap, shadowCoord2.pq ).r \r\n" + //
                "               + texture2D( shadowMap, shadowCoord3.st ).r \r\n" + //
                "               + texture2D( shadowMap, shadowCoord3.pq ).r )*multiplier*shadowFadingAlpha; \r\n" + //
                "    }  \r\n" + //
                "\tgl_FragColor = vec4(0.0,0.0,0.0,sh); \r\n" + //
                "#else \r\n" + //
                "\tif ( texture2D(shadowMap, shadowCoord0.st).r==0.0 ) \r\n" + //
                "\t    gl_FragColor = vec4(1.0,1.0,0.0,1.0); \r\n" + //
                "\telse \r\n" + //
                "\t    gl_FragColor = vec4(0.5,0.5,0.5,1.0); \r\n" + //
                "#endif \r\n" + //
                "} \r\n" + //
                "";
        // Stored under the name used by the floor program.
        shaderText.put("FloorFragment.glsl",floorFragment);

        // Feature vertex shader. It forces w to 1 whatever the fourth component of the attribute
        // holds, and draws points 10 pixels wide.
        String featureVertex = s = "attribute vec4 position;\r\n" + //
                "uniform mat4 modelViewProjectionMatrix;\r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "     gl_Position = modelViewProjectionMatrix * vec4(position.xyz,1.0);\r\n" + //
                "    gl_PointSize = 10.0;\r\n" + //
                "}\r\n" + //
                "";
        // Stored under the name used by the feature-point program.
        shaderText.put("FeatureVertex.glsl",featureVertex);

        // Feature fragment shader. It paints every point in the uniform colour.
        String featureFragment = s = "uniform vec4 color;\r\n" + //
                "void main()\r\n" + //
                "{\r\n" + //
                "     gl_FragColor = color; // Chartreuse color\r\n" + //
                "}\r\n" + //
                "";
        // Stored under the name used by the feature-point program.
        shaderText.put("FeatureFragment.glsl",featureFragment);

        // Image-background vertex shader. It transforms the texture coordinates by the uvTransform
        // matrix, which allows them to be flipped, scaled or offset without changing the geometry.
        s = "precision mediump float; \n" + //
                "attribute vec4 position; \n" + //
                "attribute vec2 uv; \n" + //
                "uniform mat4 modelViewProjectionMatrix; \n" + //
                " uniform mat4 uvTransform; \n" + //
                " varying vec2 texCoord; \n" + //
                "void main() \n" + //
                "{ \n" + //
                "gl_Position =  modelViewProjectionMatrix*position; \n" + //
                "texCoord = (uvTransform * vec4(uv.s, uv.t, 0.0, 1.0)).st; \n" + //
                "} \n" + //
                "";
        // Stored under the name used by the image-background program.
        shaderText.put("ImageBGVertex.glsl",s);


        // Image-background fragment shader. It cross-fades two textures: alpha 0 shows only
        // primaryTex, 1 only secondaryTex, and 0.25 gives 75% primary and 25% secondary.
        s = "precision mediump float; \n" + //
                "varying vec2 texCoord; \n" + //
                "uniform sampler2D primaryTex; \n" + //
                "uniform sampler2D secondaryTex; \n" + //
                "uniform float alpha; \n" + //
                "void main() \n" + //
                "{ \n" + //
                "vec4 primary = texture2D(primaryTex, texCoord); \n" + //
                "vec4 secondary = texture2D(secondaryTex, texCoord); \n" + //
                "gl_FragColor = mix(primary, secondary, alpha); \n" + //
                "} \n" + //
                "";
        // Stored under the name used by the image-background program.
        shaderText.put("ImageBGFragment.glsl",s);

     }
   
}
