package com.google.atap.tango.dataset.recorder;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links the GLES shader programs of the recorder. Needs a current GL context on the
 * calling thread.
 */
class ShaderHelper {
    private static final String TAG = ShaderHelper.class.getSimpleName();

    /**
     * Compiles both shaders and links them into a program.
     *
     * @return the program, or 0 if a shader did not compile or the program did not link.
     */
    static int createAndLinkProgram(String vertexShaderCode, String fragmentShaderCode) {
        // Both are compiled before either is checked, so errors from both shaders are logged.
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program == 0) {
            Log.e(TAG, "Could not create program");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The linked program keeps the shaders it needs; the shader objects are flagged for
        // deletion with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On link failure the program is deleted; the shaders, already flagged for deletion, go
        // with it.
        if (linkStatus[0] == 0) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String shaderCode) {
        // glCreateShader returns 0 on error, for example with no current context.
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            Log.e(TAG, "Could not create shader of type " + type);
            return 0;
        }
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            Log.e(TAG, "Could not compile shader of type " + type + ": "
                    + GLES20.glGetShaderInfoLog(shader));
            // Callers get either 0 or a compiled shader, never a failed one.
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
