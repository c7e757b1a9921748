/*
 * Sends the page's look commands as text through AppStarter to the started sample product, then
 * checks their effect after a frame on shader uniforms, shader preprocessor variables, renderer
 * flags and the loaded model's objects and materials. Every test starts from the sample with one
 * frame already drawn. Many of the values touched are static, so reset after each test puts back
 * those this file changes, and no test sees another's fog, post-processing shader or image
 * background.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// The page's look commands on the sample product: background, fog, floor effects, object alpha,
// post-processing shaders, image background and swapped material images.
@RunWith(RobolectricTestRunner.class)
public class LookCommandsTest {

    @Before
    public void start() throws Exception {
        AppStarter.startWithSample();
        AppStarter.frame();
    }

    /**
     * Only the first three reflection parameters are restored; the fourth keeps whatever the last
     * command left, which the main test expects to be 0.
     */
    @After
    public void reset() {
        Fog.FOG_ENABLED = false;
        Gradient.release();
        ShaderPostProc.release();
        Lepton.imageBG = null;
        Lepton.SHADOW_ENABLED = Lepton.SHADOW_VISIBLE = Lepton.REFLECTION_ENABLED = true;
        LeptonAlphaSort.setAlphaSortMode(0);
        System.arraycopy(new float[] {-2.5f, 1f, 0.4f}, 0, LeptonRenderer.REFLECTION_PAR, 0, 3);
    }

    private static void exec(String command) {
        AppStarter.send(command);
    }

    private static void frame() {
        AppStarter.frame();
    }

    /**
     * Gives a second file name to the same image bytes, replacing an earlier copy, so the page can
     * switch to a name the model has not loaded yet.
     */
    private static void copy(String from, String to) throws Exception {
        File dir = new File(ContentManagerQS.APP_DIR, "product");
        Files.copy(new File(dir, from).toPath(), new File(dir, to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void lookCommandsChangeTheFrame() throws Exception {
        exec("bgcolor 0.1, 0.2, 0.3");
        exec("bggrad 1 1 1 0 0 0 0.5 0.5 0 1");
        exec("setFog true 0.2 0.8 0");
        exec("reflection -3 undefined 0.5");
        exec("shadow false");
        exec("setAlpha body 0.5");
        frame();
        // The comma-separated colour 0.1, 0.2, 0.3 becomes the four floats 0.1, 0.2, 0.3, 1; alpha
        // is filled in as 1.
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 1}, Uniforms.uniform[0].uniformFloat4Value[Uniforms.bgcolor], 0);
        assertEquals(1, Shaders.getPreprocessorVariable("GRADIENT"));
        assertEquals(1, Shaders.getPreprocessorVariable("FOG"));
        assertEquals(0.2f, Uniforms.uniform[0].uniformFloatValue[Uniforms.fogNearUniform], 0);
        // The "undefined" middle argument leaves the value reset wrote (1), so -3 undefined 0.5
        // gives -3, 1, 0.5, 0.
        assertArrayEquals(new float[] {-3, 1, 0.5f, 0}, LeptonRenderer.REFLECTION_PAR, 0);
        assertFalse(Lepton.SHADOW_VISIBLE);
        assertEquals(2, Lepton.TRI_COUNT);                  // the body fades: only the base is opaque
        assertEquals(4, Lepton.ALPHA_SORT_COUNT);           // the glass

        exec("setAlphaSort 1");                             // unsorted
        exec("setBackground none");
        frame();
        // Mode 1 skips the sort, so nothing is counted as handed to it.
        assertEquals(0, Lepton.ALPHA_SORT_COUNT);
        assertEquals(0, Shaders.getPreprocessorVariable("GRADIENT"));

        // a post-processing shader on the body, written as the page's folder holds it
        Files.write(new File(ContentManagerQS.APP_DIR, "glow.glsl").toPath(),
                "uniform vec3 glowColor;\ngl_FragColor.rgb += glowColor * time;\n".getBytes());
        // Remembered so that a changed program id shows the main shader was rebuilt.
        int main = Shaders.program[Shaders.MAIN_SHADER];
        exec("applyShader glow body paint 0.5 glow.glsl");
        frame();                                            // drawn before the page sets the shader's uniform
        exec("setUniform glowColor 1 0 0");
        frame();
        LeptonObject body = Lepton.MODEL.objects.get("body");
        assertSame(ShaderPostProc.postShaders.get("glow"), body.shader);
        assertSame(body.shader, Lepton.MODEL.materialsByName.get("paint").shader);
        assertNotEquals(main, Shaders.program[Shaders.MAIN_SHADER]);   // rebuilt with the shader's text
        // The two marker lines show where declarations and shader bodies go: the uniform line is
        // copied as it is, and the body is wrapped in if (glow) with time renamed glow_t.
        String source = ShaderPostProc.addPostShaders("// INCLUDE UNIFORMS HERE\n// INCLUDE SHADERS HERE\n");
        assertTrue(source, source.contains("uniform vec3 glowColor;") && source.contains("if (glow) {\ngl_FragColor.rgb += glowColor * glow_t;"));
        // A ramp of 0 removes the shader at once, from the object, its material and the registry.
        exec("revertShader glow 0");
        frame();
        assertNull(body.shader);
        assertNull(ShaderPostProc.postShaders.get("glow"));
        // the name applied again while its shader, with no ramp, is on: the new one takes its place
        exec("applyShader glow body paint 0 glow.glsl");
        frame();
        // Applying the same name to base takes the shader off body, so a name is held by one
        // object at a time.
        exec("applyShader glow base metal 0 glow.glsl");
        frame();
        LeptonObject base = Lepton.MODEL.objects.get("base");
        assertNull(body.shader);
        assertTrue(base.shader != null && base.shader == ShaderPostProc.postShaders.get("glow"));
        assertSame(base.shader, Lepton.MODEL.materialsByName.get("metal").shader);

        // image background: shown instead of the floor reflection, then cross-faded to a second image
        copy("body.jpg", "sky.jpg");
        exec("setImageBG body.jpg undefined");
        exec("setImageBGUV 0 0 0.5 0.5 undefined");
        frame();
        assertFalse(Lepton.REFLECTION_ENABLED);
        assertTrue(Lepton.imageBG.renderImageBG());
        assertEquals(1, LeptonRenderer.TEMP_MATRIX[0], 0);  // the UV window, not the screen's aspect
        exec("setImageBG sky.jpg 10");
        frame();
        // The image background shader's float uniform 4 sits strictly between 0 and 1 one frame
        // into the 10-unit cross-fade.
        float fade = Uniforms.uniform[Shaders.IMAGEBG_SHADER].uniformFloatValue[4];
        assertTrue(fade > 0 && fade < 1);
        // Clearing the image background turns the floor reflection back on without a frame.
        exec("setImageBG undefined undefined");
        assertTrue(Lepton.REFLECTION_ENABLED);

        // the paint material shows another image
        exec("showimagetexture paint sky.jpg");
        assertSame(Lepton.MODEL.textures.get("sky.jpg"), Lepton.MODEL.materialsByName.get("paint").texture);
    }

    @Test
    public void bgcolorWithAWordForANumberKeepsTheColour() throws Exception {
        float[] colour = Uniforms.uniform[0].uniformFloat4Value[Uniforms.bgcolor].clone();
        exec("bgcolor 0.1 red 0.3");
        // The error reaches the page through the main thread, so the looper is run before the last
        // script is read.
        ShadowLooper.idleMainLooper();
        assertEquals("console.error('Invalid parameter of lepton.bgcolor')",
                shadowOf((WebView) UI.webView.getWebView()).getLastEvaluatedJavascript());
        frame();
        // A word among the numbers rejects the whole command, so none of the three channels
        // changes.
        assertArrayEquals(colour, Uniforms.uniform[0].uniformFloat4Value[Uniforms.bgcolor], 0);
    }
}
