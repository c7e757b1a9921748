/*
 * Precomputes a six-face 32×32 RGBA cube map in which each texel stores levels for the direction
 * through it: diffuse in red, specular in green and chrome in blue, summed over the non-ambient
 * lights of Lepton.MODEL. The lighting constructor fills all six byte arrays at once by calling
 * light() for each texel. The default constructor builds blank faces, with red at 255 only when
 * DIFFUSE_IN_LIGHTMAP is set. setLightMap() must then run with a GL context to create the texture,
 * upload the faces once and drop the arrays. bindTexture() skips rebinding through a static id
 * shared by every instance.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class LightMap {
    private static final String TAG = "Lepton";


    /**
     * Edge length of each face in texels, so each face array holds 32 * 32 * 4 = 4096 bytes.
     */
    private final int LIGHTMAP_SIZE = 32;
    /**
     * Fixed threshold that takes the place of glossiness for the chrome term, both in chromeGamma
     * and in light().
     */
    private final float CHROME_BETA = 0.6f;
    /**
     * Id that bindTexture last bound to the cube-map target on texture unit 1. It is static, so
     * all light maps share one cache, and -1 means none.
     */
    public static int currentlyBoundLightMapTexID = -1;

    private float ambient, diffuse;
    private int texID[] = new int[1];

    /**
     * Scratch vectors reused by every light() call: the texel direction, its reflection, and the
     * direction toward the current light.
     */
    private float NORM[] = new float[3];
    private float REFLECT[] = new float[3];
    /**
     * Fixed view direction down negative z, which is mirrored about the texel normal when
     * REFLECTED_LIGHTMAP is 1.
     */
    private float EYE[] = new float[] {0.0f, 0.0f, -1.0f};
    private float DIR[] = new float[3];

    /**
     * One RGBA byte array per cube face, filled by initialize and set to null by setLightMap once
     * uploaded.
     */
    private byte posX[], negX[], posY[], negY[], posZ[], negZ[];
    private boolean loaded;

    private boolean error = false;


    /**
     * Leaves ambient and diffuse at 0 and builds the faces without running any lighting pass.
     */
    public LightMap() {
        super();
        initialize();
    }


    public LightMap(float argAmbient, float argDiffuse, float glossiness,
                    float specular, float chrome) {
        super();
        ambient = argAmbient;
        diffuse = argDiffuse;
        initialize(glossiness, specular, chrome);
    }


    /**
     * Scales specular by 1 / (1 - glossiness)^2; for example, glossiness 0.5 and specular 0.2 give
     * 0.2 / 0.25 = 0.8.
     */
    private float Gamma(float glossiness, float specular) {
        return 1/((1-glossiness) * (1-glossiness)) * specular;
    }


    /**
     * Same form as Gamma but with the fixed CHROME_BETA of 0.6, so the factor is chrome / 0.16;
     * chrome 0.5 gives 3.125.
     */
    private float chromeGamma(float chrome) {
        return 1 / ((1 - CHROME_BETA) * (1 - CHROME_BETA)) * chrome;
    }


    private void initialize() {
        final int MAX_BYTES = LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4;
        posX = new byte[MAX_BYTES];
        negX = new byte[MAX_BYTES];
        posY = new byte[MAX_BYTES];
        negY = new byte[MAX_BYTES];
        posZ = new byte[MAX_BYTES];
        negZ = new byte[MAX_BYTES];

        // Writing -1 into the red byte of each texel stores 255 (full diffuse) and leaves green,
        // blue and alpha at 0.
        if(Lepton.DIFFUSE_IN_LIGHTMAP) {
            for(int j = 0; j < MAX_BYTES; j += 4) {
                posX[j] = negX[j] = -1;
                posY[j] = negY[j] = -1;
                posZ[j] = negZ[j] = -1;
            }
        }

        texID[0] = -1;
        loaded = false;
    }


    private void initialize(float glossiness, float specular, float chrome) {
        Lepton.getTime();
        float gm = Gamma(glossiness, specular);
        float chromeGM = chromeGamma(chrome);

        final int MAX_BYTES = LIGHTMAP_SIZE * LIGHTMAP_SIZE * 4;

        posX = new byte[MAX_BYTES];
        negX = new byte[MAX_BYTES];
        posY = new byte[MAX_BYTES];
        negY = new byte[MAX_BYTES];
        posZ = new byte[MAX_BYTES];
        negZ = new byte[MAX_BYTES];

        texID[0] = -1;
        loaded = false;

        float XYZ[] = new float[3];
        XYZ[0] = 1.0f;
        int t, s;
        // Texel (s, t) maps to face coordinates that step by 2/32. For example, s = 0 gives 1, s =
        // 16 gives 0 and s = 31 gives -0.9375, so samples sit at texel corners. The row index
        // (SIZE - t - 1) puts t = 0 in the last row, flipping each face vertically.
        for (t = 0; t < LIGHTMAP_SIZE; ++t) {
            for (s = 0; s < LIGHTMAP_SIZE; ++s) {
                XYZ[2] = 1.0f - 2.0f * s / LIGHTMAP_SIZE;
                XYZ[1] = -1.0f + 2.0f * t / LIGHTMAP_SIZE;
                light( posX, (LIGHTMAP_SIZE - t - 1) * LIGHTMAP_SIZE + s,
                        XYZ, glossiness, gm, chromeGM);
            }
        }

        // The remaining faces repeat the pass with one axis fixed at ±1 and the other two swept in
        // face-specific directions. For example, negative X sweeps z up from -1, while positive X
        // sweeps it down from 1.
        XYZ[0] = -1.0f;
        for (t = 0; t < LIGHTMAP_SIZE; ++t) {
            for (s = 0; s < LIGHTMAP_SIZE; ++s) {
                XYZ[2] = -1.0f + 2.0f * s / LIGHTMAP_SIZE;
                XYZ[1] = -1.0f + 2.0f * t / LIGHTMAP_SIZE;
                light( negX, (LIGHTMAP_SIZE - t - 1) * LIGHTMAP_SIZE + s,
                        XYZ, glossiness, gm, chromeGM);
            }
        }

        XYZ[1] = 1.0f;
        for (t = 0; t < LIGHTMAP_SIZE; ++t) {
            for (s = 0; s < LIGHTMAP_SIZE; ++s) {
                XYZ[0] = -1.0f + 2.0f * s / LIGHTMAP_SIZE;
                XYZ[2] = 1.0f - 2.0f * t / LIGHTMAP_SIZE;
                light( posY, (LIGHTMAP_SIZE - t - 1) * LIGHTMAP_SIZE + s,
                        XYZ, glossiness, gm, chromeGM);
            }
        }

        XYZ[1] = -1.0f;
        for (t = 0; t < LIGHTMAP_SIZE; ++t) {
            for (s = 0; s < LIGHTMAP_SIZE; ++s) {
                XYZ[0] = -1.0f + 2.0f * s / LIGHTMAP_SIZE;
                XYZ[2] = -1.0f + 2.0f * t / LIGHTMAP_SIZE;
                light( negY, (LIGHTMAP_SIZE - t - 1) * LIGHTMAP_SIZE + s,
                        XYZ, glossiness, gm, chromeGM);
            }
        }

        XYZ[2] = 1.0f;
        for (t = 0; t < LIGHTMAP_SIZE; ++t) {
            for (s = 0; s < LIGHTMAP_SIZE; ++s) {
                XYZ[0] = -1.0f + 2.0f * s / LIGHTMAP_SIZE;
                XYZ[1] = -1.0f + 2.0f * t / LIGHTMAP_SIZE;
                light( posZ, (LIGHTMAP_SIZE - t - 1) * LIGHTMAP_SIZE + s,
                        XYZ, glossiness, gm, chromeGM);
            }
        }

        XYZ[2] = -1.0f;
        for (t = 0; t < LIGHTMAP_SIZE; ++t) {
            for (s = 0; s < LIGHTMAP_SIZE; ++s) {
                XYZ[0] = 1.0f - 2.0f * s / LIGHTMAP_SIZE;
                XYZ[1] = -1.0f + 2.0f * t / LIGHTMAP_SIZE;
                light( negZ, (LIGHTMAP_SIZE - t - 1) * LIGHTMAP_SIZE + s,
                        XYZ,glossiness, gm, chromeGM);
            }
        }
    }


    /**
     * Computes one texel. Each light whose direction meets NORM at a positive cosine adds to the
     * three levels, which are then scaled, clamped and written as four bytes starting at index *
     * 4.
     */
    private void light(byte[] arr, int index,
                       float[] XYZ, float glossiness, float gamma, float chromeGamma) {
        MatrUtil.vec3Normalize(NORM, XYZ);

        float diffuseLevel = 0.0f;
        float specularLevel = 0.0f;
        float chromeLevel = 0.0f;
        float r, g, b, alpha;

        // A model whose lights are all ambient leaves specular and chrome at 0, and leaves diffuse
        // at its starting value.
        final float lightsCount = Lepton.MODEL.lights.size();

        if (Lepton.REFLECTED_LIGHTMAP == 1) {
            reflect(REFLECT, EYE, NORM);
        }
        if(Lepton.DIFFUSE_IN_LIGHTMAP)  {
            // In this mode, ambient starts the diffuse sum and each light is scaled by the diffuse
            // field. Otherwise, only directional light counts, at full intensity.
            diffuseLevel = Lepton.ambientLightIntensity * ambient;
        }
        for (int j = 0; j < lightsCount; j++) {
            LeptonModel.LeptonLight light = Lepton.MODEL.lights.elementAt(j);

            if (light.ambient == true)
                continue;

            // Negates and normalizes the light's position to get DIR; a light at (0, 0, 5) gives
            // DIR (0, 0, -1).
            DIR[0] = -light.x;
            DIR[1] = -light.y;
            DIR[2] = -light.z;
            MatrUtil.vec3Normalize(DIR, DIR);

            float cos_i = MatrUtil.vec3DotProduct(NORM, DIR);
            if (cos_i > 0) {
                if(Lepton.DIFFUSE_IN_LIGHTMAP)  {
                    diffuseLevel += diffuse * light.intensity * cos_i;
                } else {
                    diffuseLevel += light.intensity * cos_i;
                }
                // The clamp sits inside the loop, so once red reaches 1, later lights add nothing
                // more to diffuse.
                if (diffuseLevel > 1.0f) {
                    diffuseLevel = 1.0f;
                }

                float d;
                if (Lepton.REFLECTED_LIGHTMAP == 1) {
                    // The 0.25 power lifts cosines in (0, 1) toward 1 before glossiness is
                    // subtracted. A cosine of 0.6561 gives 0.9, and with glossiness 0.5, d = 0.4
                    // adds 0.16 times the intensity. A negative dot product makes Math.pow return
                    // NaN, which fails both d > 0 tests.
                    d = ((float)Math.pow(MatrUtil.vec3DotProduct(REFLECT, DIR), 0.25)) - glossiness;
                } else {
                    d = ((float)Math.pow(MatrUtil.vec3DotProduct(NORM, DIR), 0.25)) - glossiness;
                }
                if (d > 0) {
                    specularLevel += d*d  * light.intensity;
                }
                // Swaps glossiness for CHROME_BETA, so d becomes pow - 0.6; with the 0.9 above,
                // chrome gains 0.09 times the intensity.
                d += glossiness - CHROME_BETA;
                if (d > 0) {
                    chromeLevel += d * d  * light.intensity;
                }
            }
        }

        // The gamma factors apply only after all lights are summed; both levels are then capped at
        // 1, and chrome is also kept at 0 or above.
        specularLevel *= gamma;
        chromeLevel *= chromeGamma;

        if (specularLevel > 1.0f) {
            specularLevel = 1.0f;
        }
        if (chromeLevel > 1.0f) {
            chromeLevel = 1.0f;
        }
        if (chromeLevel < 0.0f) {
            chromeLevel = 0.0f;
        }
        r = diffuseLevel;
        g = specularLevel;
        b = chromeLevel;
        alpha = 1.0f;

        // Maps levels in [0, 1] to 0..255. Casting 255 to byte gives -1, which GL reads back as
        // unsigned 255.
        int R = (int)Math.floor(r * 255);
        int G = (int)Math.floor(g * 255);
        int B = (int)Math.floor(b * 255);
        int A = (int)Math.floor(alpha * 255);

        arr[index * 4] = (byte)R;
        arr[index * 4+1] = (byte)G;
        arr[index * 4+2] = (byte)B;
        arr[index * 4+3] = (byte)A;
    }


    private void reflect(float[] RES, float[] I, float[] N) {
        final float dot2 = 2 * MatrUtil.vec3DotProduct(N, I);
        MatrUtil.vec3MultByScalar(RES, N, dot2);
        MatrUtil.vec3Subtract(RES, I, RES);
    }


    /**
     * Binds the id as a cube map on unit 1 and passes 11 and 1 to Uniforms.setUniform1i. All three
     * calls are skipped when the shared cache already holds that id.
     */
    public void bindTexture(int texID) {
        if (texID != currentlyBoundLightMapTexID) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texID);
            Uniforms.setUniform1i(11, 1);
            currentlyBoundLightMapTexID = texID;
        }
    }


    /**
     * The texture id is generated on the first call. The six faces upload only while loaded is
     * false, after which the arrays are nulled and the upload cannot run again.
     */
    public void setLightMap() {
        if (texID[0] == -1) {
            GLES20.glGenTextures(1, texID, 0);
        }
        bindTexture(texID[0]);

        if (!loaded) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, GLES20.GL_RGBA,
                    LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(posX));
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, GLES20.GL_RGBA,
                    LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(negX));
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, GLES20.GL_RGBA,
                    LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(posY));
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, GLES20.GL_RGBA,
                    LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(negY));
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, GLES20.GL_RGBA,
                    LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(posZ));
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, GLES20.GL_RGBA,
                    LIGHTMAP_SIZE, LIGHTMAP_SIZE, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(negZ));

            // Mipmaps are built after all six faces exist, because the GL_LINEAR_MIPMAP_LINEAR min
            // filter set below samples them.
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_CUBE_MAP);
            posX = negX = posY = negY = posZ = negZ = null;
            loaded = true;

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }


    /**
     * Deletes the GL texture and clears the shared cache if it still names this id. Otherwise a
     * later texture given the same reused name would have its bind skipped.
     */
    public void release() {
        if (texID[0] != -1) {
            GLES20.glDeleteTextures(1, texID, 0);
            if (currentlyBoundLightMapTexID == texID[0]) {
                currentlyBoundLightMapTexID = -1;
            }
        }
    }
}
