/*
 * Checks how the background gradient and fog switch the GRADIENT and FOG shader defines and fill
 * the fog uniforms. It also samples the texture Gradient.texels builds. The statics both classes
 * set are cleared after each test.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class GradientFogTest {
    @After
    public void reset() {
        Fog.FOG_ENABLED = false;
        Gradient.release();
        Gradient.GRADIENT_360 = false;
        Lepton.MODEL = null;
    }

    private static final float[] PARS = {0, 1, 1, 1, 0, 0, 0.5f, 0.5f, 0.5f, 0, 0.5f};

    @Test
    public void bggradAndSetFogSwitchTheShaderDefines() {
        Lepton.MODEL = new LeptonModel();
        // All defines start at 0, so the asserts see only what the gradient and fog calls set.
        for (String v : new String[] {"FILTERS", "DUDV", "GRADIENT", "FOG"}) Shaders.setPreprocessorVariable(v, 0);
        Shaders.setPreprocessorVariable("ISLIT", LeptonMaterial.SCENE_UNLIT ? 0 : 1);

        Gradient.setGradientPars(PARS);
        Fog.setFog(true, 0.2f, 0.8f, 0);
        assertEquals(1, Shaders.getPreprocessorVariable("GRADIENT"));
        assertEquals(1, Shaders.getPreprocessorVariable("FOG"));
        Fog.setUniforms(1, 100);
        // Without a fade, the near value is stored as given and the far value is the z-far
        // argument, 100.
        assertEquals(0.2f, Uniforms.uniform[0].uniformFloatValue[Uniforms.fogNearUniform], 0);
        assertEquals(100f, Uniforms.uniform[0].uniformFloatValue[Uniforms.fogZFarUniform], 0);

        Fog.setFog(false, 0, 0, 0);
        Gradient.setBackground(new String[] {"setBackground", "none"});
        assertEquals(0, Shaders.getPreprocessorVariable("GRADIENT"));
        assertEquals(0, Shaders.getPreprocessorVariable("FOG"));

        // switched on with a fade, fog starts at the far plane
        Fog.setFog(true, 0.2f, 0.8f, 1000);
        Fog.setUniforms(1, 100);
        // Straight after a faded switch-on, the near uniform reads 5 rather than the 0.2 it fades
        // to.
        assertEquals(5f, Uniforms.uniform[0].uniformFloatValue[Uniforms.fogNearUniform], 0.01f);
    }

    private static int red(ByteBuffer b, float x, float y) {
        // Reads the red byte of a 64 x 64 RGBA texture. For example, (0.5, 0.5) gives row 32,
        // column 32, so offset (32 * 64 + 32) * 4 = 8320.
        return b.get(((int) (y * 64) * 64 + (int) (x * 64)) * 4) & 0xff;
    }

    @Test
    public void gradientFadesFromCentreAndFollowsTheHeadIn360() {
        Lepton.MODEL = null;
        Gradient.setGradientPars(PARS);
        // The sampling assumes 64 x 64 texels, whatever view size is passed.
        ByteBuffer b = Gradient.texels(200, 100);
        assertEquals(255, red(b, 0.5f, 0.5f), 10);       // inner colour at the centre
        assertEquals(0, red(b, 0.99f, 0.5f));            // outer beyond the outer radius
        assertEquals(128, red(b, 0.5f, 0.75f), 10);      // half way between the radii
        Gradient.GRADIENT_360 = true;
        Gradient.setAngles(0, 36);                       // turned: the centre moves 0.4 screens
        // The centre moved from 0.5 to 0.5 + 0.4 = 0.9, so the inner colour is found there.
        assertEquals(255, red(Gradient.texels(200, 100), 0.9f, 0.5f), 10);
    }
}
