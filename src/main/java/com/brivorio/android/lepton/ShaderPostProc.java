/*
 * Manages named GLSL post-processing snippets that are spliced into the main shader source and
 * faded in or out over time on chosen objects and materials. Commands may be queued from any
 * thread through addCommand; handleCommands drains them and calls applyShader, revertShader or
 * setShaderUniform. Applying one loads its text, points the targets at it, registers it in
 * postShaders and raises RELOAD_MAIN. addPostShaders then splices every registered snippet into a
 * main source string, and getUniforms reads uniform locations from Shaders.program[0]. Each frame
 * setPostShaderParams ramps every snippet's _t uniform and uploads user uniforms, and
 * setPostShaderUniform switches each snippet's bool uniform per draw.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ShaderPostProc {
    private static String TAG = "Lepton";

    /**
     * Set whenever the registered snippets or their targets change; nothing in this class clears
     * it.
     */
    public static boolean RELOAD_MAIN = false;
    /**
     * Registered snippets keyed by name; at most one instance per name, and a replacement waits in
     * the current entry's postponed field.
     */
    static Hashtable<String, ShaderPostProc> postShaders = null;
    /**
     * The snippet whose bool uniform was last set to 1, so setPostShaderUniform can switch it off
     * before enabling another.
     */
    static ShaderPostProc activeShader = null;

    /**
     * True after setPostShaderParams when at least one ramp value lay strictly between 0 and 1
     * that frame.
     */
    public static boolean postProcShadersChanging = false;

    private static String INCLUDE_UNIFORMS_HERE = "// INCLUDE UNIFORMS HERE";
    private static String INCLUDE_SHADERS_HERE = "// INCLUDE SHADERS HERE";

    /**
     * Uniform name to the full setShaderUniform command, e.g. "tint 1 0.5 0" stored under "tint".
     */
    private static Hashtable<String, String> postProcShaderUniformsDefined = null;
    /**
     * Uniform name to GLSL type, taken from uniform lines found in the snippets by addPostShaders.
     */
    private static Hashtable<String, String> postProcShaderUniformsDeclared = null;
    /**
     * Uniform name to the command last uploaded; rebuilt empty in addPostShaders so every value is
     * sent again to the new program.
     */
    private static Hashtable<String, String> postProcShaderUniformsSet = null;

    public static final boolean POSTPROC_SHADER_UNIFORMS = true;
    public static boolean UNIFORM_CHANGED = false;

    private int nameLocation;
    private String name;
    private String codepath;

    private String timeVar;
    private int timeVarLocation;

    private String objects, materials;
    private float duration;
    private double startTime;
    private String shaderText;

    private boolean reverseMode;

    /**
     * Snippet of the same name that takes this one's place once its reverse ramp reaches zero.
     */
    private ShaderPostProc postponed;

    private static Vector<String[]> commandsQueue = new Vector<String[]>();

    /**
     * Synchronized with handleCommands, so commands added while the queue is being processed wait
     * until it has been cleared.
     */
    public static synchronized void addCommand(String cmds[]) {
        commandsQueue.add(cmds);
    }

    /**
     * Formats: applyShader name objects materials duration [path]; revertShader name [duration];
     * setUniform "uniform values". Unknown commands are skipped, and the queue is cleared only
     * after every entry has run.
     */
    public static synchronized void handleCommands() {
        if (commandsQueue.size() > 0) {
            Log.w(TAG, "ShaderPostProc.handleCommands:");
            for (int j = 0; j < commandsQueue.size(); j++) {
                String parts[] = commandsQueue.elementAt(j);

                if (parts[0].equals("applyShader")) {
                    String name = parts[1];
                    String objects = parts[2];
                    String materials = parts[3];
                    String duration = parts[4];
                    String path = null;
                    if (parts.length > 5)
                        path = parts[5];
                    Log.w(TAG, parts[0] + " " + parts[1] + " " + parts[2] + " " + parts[3] + " " + parts[4] + " " + path);
                    applyShader(name, objects, materials, duration, path);
                } else if (parts[0].equals("revertShader")) {
                    String duration = "undefined";
                    if (parts.length > 2)
                        duration = parts[2];

                    Log.w(TAG, parts[0] + " " + parts[1] + " " + duration);
                    revertShader(parts[1], duration);
                } else if (parts[0].equals("setUniform")) {
                    Log.w(TAG, parts[0] + " " + parts[1]);
                    setShaderUniform(parts[1]);
                }
            }
            commandsQueue.clear();
        }
    }

    /**
     * On a duration that does not parse, returns before setting timeVar or loading text, so
     * shaderText stays null and addPostShaders later skips this snippet.
     */
    public ShaderPostProc(String nm, String objs, String mats, String durtn, String codepath) {
        name = nm;
        reverseMode = false;

        objects = objs;
        materials = mats;

        try {
            duration = Float.parseFloat(durtn);
        } catch (Exception e) {
            Log.e(TAG, "Invalid duration parameter of shader: " + nm);
            return;
        }
        startTime = 0;

        timeVar = name + "_t";
        postponed = null;

        String filename;
        // An explicit codepath wins; otherwise the file is name.glsl, prefixed by the webView
        // folder when that folder is non-empty.
        if (codepath != null)
            filename = codepath;
        else {
            String folder = UI.webView.getFolder();
            if (folder.equals(""))
                filename = name + ".glsl";
            else
                filename = folder + File.separator + name + ".glsl";
        }

        Log.d(TAG, "Load shader " + filename);
        byte[] bytes = ContentManagerQS.loadFileBytes(filename,
                (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) ? true : false);
        if (bytes == null)
            Log.e(TAG, "Shader text not found: " + filename);
        else
            shaderText = new String(bytes);
    }

    /**
     * Keys the command by its first space-separated token, so a later command for the same uniform
     * replaces the earlier one; values are parsed only at upload time in setPostShaderParam.
     */
    public static void setShaderUniform(String cmnd) {
        if (postProcShaderUniformsDefined == null)
            postProcShaderUniformsDefined = new Hashtable<String, String>(20);

        String parts[] = cmnd.split(" ");
        Log.d(TAG, "setShaderUniform " + cmnd);
        postProcShaderUniformsDefined.put(parts[0], cmnd);
        UNIFORM_CHANGED = true;
    }

    /**
     * Returns without effect while no model is loaded; otherwise builds the instance, which loads
     * its text, and hands it to the instance applyShader.
     */
    public static void applyShader(String nm, String objs, String mats, String durtn, String codepath) {
        if (Lepton.MODEL == null)
            Log.e(TAG, "applyShader() is ignored. Model is not loaded yet");
        else {
            ShaderPostProc shader = new ShaderPostProc(nm, objs, mats, durtn, codepath);
            shader.applyShader();
        }
    }

    public static void revertShader(String nm, String durtn) {
        Log.d(TAG, "************************************** revertShader called");

        if (Lepton.MODEL == null) {
            Log.d(TAG, "Error: revertShader is ignored. Model is not loaded yet");
            return;
        }

        if (postShaders == null)
            return;

        ShaderPostProc shader = postShaders.get(nm);
        if (shader == null)
            Log.d(TAG, "Error: Invalid shader name in revertShader: " + nm);
        else {
            // "undefined", which handleCommands passes when no duration is given, keeps the
            // duration set at construction; an unparsable value also keeps it.
            if (!durtn.equals("undefined")) {
                try {
                    shader.duration = Float.parseFloat(durtn);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid time parameter of revertShader()");
                }
            }
            shader.revert();
        }
    }

    private void applyShader() {
        Log.d(TAG, "******************************************** applyShader called");

        if (Lepton.MODEL == null) {
            Log.e(TAG, "Error: applyShader is ignored. Model is not loaded yet");
            return;
        }

        if (postShaders == null)
            postShaders = new Hashtable<String, ShaderPostProc>();

        // With a same-named snippet already registered, this one becomes its postponed successor
        // and the old one starts reverting; the swap happens when its ramp ends or, with a zero
        // duration, inside revert.
        ShaderPostProc shader = postShaders.get(name);
        if (shader != null) {
            shader.postponed = this;
            shader.revert();
        } else
        {
            // Apply the shader for the first time
            int res = setShaderToObjsMats(this);
            // Registered only if at least one object or material matched; otherwise the instance
            // is dropped and no rebuild is requested.
            if (res > 0) {
                postShaders.put(name, this);
                Log.d(TAG, "call reloadMain");
                RELOAD_MAIN = true;
            }
        }
    }

    private void getPostShaderUniforms() {
        // glGetUniformLocation gives -1 for a name missing from the linked program, and GL ignores
        // uniform calls at -1.
        nameLocation = GLES20.glGetUniformLocation(Shaders.program[0], name);
        timeVarLocation = GLES20.glGetUniformLocation(Shaders.program[0], name + "_t");
    }

    public static void getUniforms() {
        if (postShaders != null) {
            Enumeration<String> names = postShaders.keys();
            while (names.hasMoreElements()) {
                ShaderPostProc shader = postShaders.get(names.nextElement());
                shader.getPostShaderUniforms();
            }
        }
    }

    /**
     * Starts the reverse ramp on the next frame. With a zero duration the targets are cleared and
     * the entry is dropped at once, and any postponed successor is applied in its place.
     */
    private void revert() {
        reverseMode = true;
        // Resetting the clock makes the reverse ramp start at full strength, so a snippet reverted
        // midway through fading in first jumps to 1, then fades down.
        startTime = 0;

        if (duration == 0) {
            Log.w(TAG, "Revert shader " + name + " immediately");

            setShaderToObjsMats(null);
            postShaders.remove(name);
            if (postponed != null)
                postponed.applyShader();
        }
    }

    /**
     * Passing null clears the targets. In the object list a leading '-' marks an exclusion, set to
     * no shader, and surrounding parentheses set the only flag. Example: "a,-b,(c)" with all three
     * present applies to a, excludes b, applies to c with only set, and counts 2.
     */
    private int setShaderToObjsMats(ShaderPostProc sh) {
        int appliedTo = 0;
        if (Lepton.MODEL == null)
            return appliedTo;

        String objectList[] = objects.split(",");

        for (int j = 0; j < objectList.length; j++) {
            String objID = objectList[j];
            // Splitting an empty string yields one empty entry, so empty lists and trailing commas
            // are skipped here.
            if (objID.length() == 0)
                continue;
            boolean only = false;

            boolean exclude = false;
            if (objID.charAt(0) == '-') {
                exclude = true;
                objID = objID.substring(1);
            }
            if (objID.charAt(0) == '(') {
                only = true;
                objID = objID.substring(1, objID.length() - 1);
            }

            LeptonObject obj = Lepton.MODEL.objects.get(objID);

            if (obj == null)
                Log.e(TAG, "Error: non-existing object in applyShader: " + objID);
            else {
                if (exclude) {
                    obj.setShader(null, only); // object just excluded from shader application
                    Log.d(TAG, "Shader " + (sh != null ? sh.name : null) + ": object " + objID + " excluded");
                } else {
                    if (sh != null)
                        Log.d(TAG, "Shader " + name + " applied to object " + objID);
                    else
                        Log.d(TAG, "Shader " + name + " reset for object " + objID);
                    obj.setShader(sh, only);
                    appliedTo++;
                }
            }
        }

        String matList[] = materials.split(",");

        for (int j = 0; j < matList.length; j++) {
            String matID = matList[j];
            if (matID.length() == 0)
                continue;

            LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);

            if (mat == null)
                Log.e(TAG, "Error: non-existing material in applyShader: " + matID);
            else {
                // Materials have no exclusion or only form; each found material gets the snippet
                // directly and counts toward the result.
                mat.shader = sh;
                appliedTo++;
                if (sh != null)
                    Log.d(TAG, "Shader " + name + " applied to material " + matID);
                else
                    Log.d(TAG, "Shader " + name + " reset for material " + matID);
            }
        }
        return appliedTo;
    }

    /**
     * Returns the source unchanged when nothing is registered or the uniforms marker is absent.
     * Each snippet's uniform lines go in at the uniforms marker, and its other lines go inside an
     * if block on its bool uniform at the shaders marker.
     */
    public static String addPostShaders(String sourceString) {
        if (postShaders != null) {
            if (sourceString.indexOf(INCLUDE_UNIFORMS_HERE) == -1)
                return sourceString;

            Log.d(TAG, "addPostShaders called");

            Enumeration<String> names = postShaders.keys();
            while (names.hasMoreElements()) {
                ShaderPostProc shader = postShaders.get(names.nextElement());

                if (shader.shaderText != null) {
                    // Every occurrence of the substring "time" becomes the per-snippet ramp
                    // uniform, e.g. "time" in snippet glow becomes glow_t, so each snippet reads
                    // its own ramp.
                    String shaderText = shader.shaderText.replace("time", shader.timeVar);

                    String replacement = INCLUDE_UNIFORMS_HERE + "\nuniform bool " + shader.name + ";\n" +
                            "uniform float " + shader.timeVar + ";\n";

                    StringBuffer sb = new StringBuffer(sourceString);

                    String newText = "";
                    String[] lines = shaderText.split("\n");

                    for (int j = 0; j < lines.length; j++) {
                        String line = lines[j];
                        // Example: "uniform vec3 tint;" splits into uniform, vec3 and "tint;",
                        // recording tint with type vec3 and moving the line into the declarations.
                        String[] comps = line.split(" ");

                        if (comps[0].equals("uniform")) {
                            replacement += line + "\n";

                            String type = comps[1];

                            String s = comps[2];
                            String[] ss = s.split(";");

                            String name = ss[0];

                            if (postProcShaderUniformsDeclared == null)
                                postProcShaderUniformsDeclared = new Hashtable<String, String>(20);

                            postProcShaderUniformsDeclared.put(name, type);
                        } else if (!comps[0].equals("//"))
                            newText += line + "\n";
                    }

                    shaderText = newText;

                    int j = sb.indexOf(INCLUDE_UNIFORMS_HERE);
                    // The replacement begins with the marker again, so the next snippet can splice
                    // in as well; each later snippet's text lands above the earlier ones.
                    sb.replace(j, j + INCLUDE_UNIFORMS_HERE.length(), replacement);


                    j = sb.indexOf(INCLUDE_SHADERS_HERE);
                    String s = INCLUDE_SHADERS_HERE + "\nif (" + shader.name + ") {\n" + shaderText + "}\n";

                    sb.replace(j, j + INCLUDE_SHADERS_HERE.length(), s);

                    sourceString = sb.toString();
                }
            }

            // Fresh table, so the next setPostShaderParam uploads every defined uniform to the
            // program built from this source.
            postProcShaderUniformsSet = new Hashtable<String, String>();
        }
        return sourceString;
    }

    public static void setPostShaderParams() {
        postProcShadersChanging = false;
        if (postShaders != null) {
            // One time sample is shared by all snippets, so ramps started on the same frame stay
            // in step.
            double time = Lepton.getTime();

            Enumeration<String> names = postShaders.keys();
            while (names.hasMoreElements()) {
                ShaderPostProc shader = postShaders.get(names.nextElement());
                if (shader != null) {
                    shader.setPostShaderParam(time);
                }
            }
        }

        // Switches off the last enabled snippet and forgets it, so the first setPostShaderUniform
        // call afterwards always issues its GL calls.
        if (activeShader != null) {
            GLES20.glUniform1i(activeShader.nameLocation, 0);
            activeShader = null;
        }
    }

    private void setPostShaderParam(double time) {
        double param;

        // A zero startTime, set by the constructor or revert, starts the clock on this frame with
        // param 0. Example: duration 2, one second later gives 0.5, or 0.5 again in reverse mode.
        if (startTime == 0) {
            startTime = time;
            param = 0;

        } else {
            // Zero duration jumps straight to full value from the second frame on.
            if (duration == 0)
                param = 1;
            else
                param = (time - startTime) / (double)duration;
        }

        if (param > 1)
            param = 1;

        if (reverseMode)
            param = 1 - param;

        if (param > 0 && param < 1)
            postProcShadersChanging = true;

        // Leaves the snippet disabled; setPostShaderUniform enables it per draw.
        GLES20.glUniform1i(nameLocation, 0);
        GLES20.glUniform1f(timeVarLocation, (float) param);

        if (postProcShaderUniformsDeclared != null && postProcShaderUniformsDefined != null) {
            Enumeration<String> declared = postProcShaderUniformsDeclared.keys();
            while (declared.hasMoreElements()) {
                String uniform = declared.nextElement();
                String type = postProcShaderUniformsDeclared.get(uniform);
                String defined = postProcShaderUniformsDefined.get(uniform);

                if (defined != null) {
                    String prev = postProcShaderUniformsSet.get(uniform);
                    // Uploads only when the command text differs from the last upload, so one
                    // change is sent once even though every registered snippet walks this table.
                    if (prev == null || !defined.equals(prev)) {
                        postProcShaderUniformsSet.put(uniform, defined);

                        String comps[] = defined.split(" ");

                        int loc = GLES20.glGetUniformLocation(Shaders.program[0], uniform);

                        // Values are the tokens after the name; e.g. "tint 1 0.5 0" for a vec3
                        // uploads (1, 0.5, 0), and a value that fails to parse uploads zeros.
                        String val = comps[1];
                        if (type.equals("bool")) {
                            if (val.equals("true"))
                                GLES20.glUniform1i(loc, 1);
                            else
                                GLES20.glUniform1i(loc, 0);
                        } else if (type.equals("int")) {
                            try {
                                GLES20.glUniform1i(loc, Integer.parseInt(val));
                            } catch (Exception e) {
                                GLES20.glUniform1i(loc, 0);
                            }
                        } else if (type.equals("float")) {
                            try {
                                GLES20.glUniform1f(loc, Float.parseFloat(val));
                            } catch (Exception e) {
                                GLES20.glUniform1f(loc, 0);
                            }

                        } else {
                            String val1 = comps[2];
                            if (type.equals("vec2"))
                                try {
                                    GLES20.glUniform2f(loc, Float.parseFloat(val), Float.parseFloat(val1));
                                } catch (Exception e) {
                                    GLES20.glUniform2f(loc, 0, 0);
                                }
                            else {
                                String val2 = comps[3];
                                if (type.equals("vec3")) {
                                    try {
                                        GLES20.glUniform3f(loc, Float.parseFloat(val), Float.parseFloat(val1), Float.parseFloat(val2));
                                    } catch (Exception e) {
                                        GLES20.glUniform3f(loc, 0, 0, 0);
                                    }
                                } else {
                                    String val3 = comps[4];
                                    if (type.equals("vec4")) {
                                        try {
                                            GLES20.glUniform4f(loc, Float.parseFloat(val), Float.parseFloat(val1), Float.parseFloat(val2), Float.parseFloat(val3));
                                        } catch (Exception e) {
                                            GLES20.glUniform4f(loc, 0, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // When the reverse ramp reaches zero the targets are cleared. A postponed successor then
        // takes over the same name, and its first call here starts its clock at 0; otherwise the
        // name is unregistered.
        if (reverseMode && param <= 0) {
            setShaderToObjsMats(null);
            if (postponed != null) {
                postponed.setShaderToObjsMats(postponed);
                postShaders.put(name, postponed);
                RELOAD_MAIN = true;
                postponed.setPostShaderParam(Lepton.getTime());
            } else
                postShaders.remove(name);
        }
    }

    /**
     * Per draw, an object's snippet takes precedence over its material's. GL calls are made only
     * when the choice changes: the previous bool is switched off and the new one on, and when both
     * are null and nothing is active, nothing is done.
     */
    public static void setPostShaderUniform(ShaderPostProc matshader, ShaderPostProc objshader) {
        ShaderPostProc sh = objshader;

        if (sh == null)
            sh = matshader;

        if (sh != activeShader) {
            if (sh == null) {
                GLES20.glUniform1i(activeShader.nameLocation, 0);
            } else {
                if (activeShader != null)
                    GLES20.glUniform1i(activeShader.nameLocation, 0);

                GLES20.glUniform1i(sh.nameLocation, 1);
            }
            activeShader = sh;
        }
    }

    /**
     * Clears the snippet registry and uniform tables; the command queue, activeShader and
     * RELOAD_MAIN are left as they are.
     */
    public static void release(){
        postProcShaderUniformsDefined = null;
        postProcShaderUniformsDeclared = null;
        postProcShaderUniformsSet = null;
        postShaders = null;
    }
}
