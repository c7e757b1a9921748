/*
 * Draws a camera frame as a full-screen quad, turning its YUV bytes into RGB in a fragment shader.
 * The constructor links the shader program through ShaderHelper and puts the quad's positions,
 * texture coordinates and indices into three GL buffer objects. Each draw call runs
 * updateTextures, which packs the frame into one single-channel texture: the luma plane on top,
 * with two half-width chroma planes below it. draw then binds the buffers and draws the two
 * triangles. Every method calls GLES20, so each one needs a current GL context on the calling
 * thread.
 */
package com.google.atap.tango.dataset.recorder;

import android.opengl.GLES20;

import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class YuvTextureRenderer {
    private static final String TAG = YuvTextureRenderer.class.getSimpleName();

    /**
     * Quad corners in clip space, which cover the whole viewport; INDICES draws them as two
     * triangles.
     */
    private static final float[] VERTICES = {
            -1f, -1f, 0f,
            1f, -1f, 0f,
            1f, 1f, 0f,
            -1f, 1f, 0f
    };
    /**
     * One texture coordinate for each corner of VERTICES, in the same order. The left edge samples
     * s = 1 and the right edge samples s = 0, so the image is mirrored left to right. The top edge
     * samples t = 0, which is the first row uploaded.
     */
    private static final float[] TEX_COORDS = {
            1f, 1f,
            0f, 1f,
            0f, 0f,
            1f, 0f
    };
    private static final byte[] INDICES = {
            0, 1, 2,
            2, 3, 0
    };

    private static final String VERTEX_SHADER =
            "attribute vec4 a_Position;" +
            "attribute vec2 a_Texcoord;" +
            "varying vec2 v_Texcoord;" +
            "void main() {"+
            "    v_Texcoord  = a_Texcoord.xy;"+
            "    gl_Position = a_Position;" +
            "}";

    /**
     * Reads the texture as luma in the top two thirds and two half-width chroma planes in the
     * bottom third: V comes from the left half and U from the right half. Each chroma value is
     * centred by subtracting 0.5 before the RGB mix. The two-thirds split holds when uvHeight is
     * half of imageHeight, for example 480 luma rows plus 240 chroma rows.
     */
    private static final String PIXEL_SHADER =
            "precision highp float;" +
            "varying vec2 v_Texcoord;" +
            "uniform sampler2D u_Texture;" +
            "const float one_third = 0.333333333;" +
            "const float two_thirds = 0.666666666;" +
            "void main() {" +
            "   highp float y_height = v_Texcoord.y * two_thirds;" +
            "   highp float uv_height = two_thirds + v_Texcoord.y * one_third;" +
            "   highp float uv_width = v_Texcoord.x * 0.5;" +
            "   highp float y = texture2D(u_Texture, vec2(v_Texcoord.x, y_height)).r;" +
            "   highp float u = texture2D(u_Texture, vec2(0.5 + uv_width, uv_height)).r - 0.5;" +
            "   highp float v = texture2D(u_Texture, vec2(uv_width, uv_height)).r - 0.5;" +
            "   highp float r = y + 1.370705 * v;" +
            "   highp float g = y - 0.337633 * u - 0.698001 * v;" +
            "   highp float b = y + 1.732446 * u;" +
            "   gl_FragColor = vec4(r, g, b, 1.0);" +
            "}";

    /**
     * -1 means no GL texture exists yet; updateTextures creates one on first use and stores its
     * name here.
     */
    private int mTextureId = -1;
    private int mShaderProgram;
    private int mAttrPositionLocation;
    private int mAttrTexCoordLocation;

    /**
     * GL buffer object names: [0] positions, [1] texture coordinates, [2] indices, bound in that
     * order by draw.
     */
    private int[] mBuffers;

    public YuvTextureRenderer() {
        mShaderProgram = ShaderHelper.createAndLinkProgram(VERTEX_SHADER, PIXEL_SHADER);

        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        vertexBuffer.put(VERTICES);
        ((Buffer) vertexBuffer).position(0);

        FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(TEX_COORDS.length * 4).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        texCoordBuffer.put(TEX_COORDS);
        ((Buffer) texCoordBuffer).position(0);

        ByteBuffer indexBuffer = ByteBuffer.allocateDirect(INDICES.length).order(ByteOrder.nativeOrder());
        indexBuffer.put(INDICES);
        ((Buffer) indexBuffer).position(0);

        mBuffers = new int[3];
        GLES20.glGenBuffers(3, mBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0]);
        // The size in bytes is capacity times 4, because each float takes four bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                vertexBuffer.capacity() * 4,
                vertexBuffer,
                GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                texCoordBuffer.capacity() * 4,
                texCoordBuffer,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBuffers[2]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                indexBuffer.capacity(),
                indexBuffer,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);

        // Attribute locations are looked up once here and reused in every draw.
        GLES20.glUseProgram(mShaderProgram);
        mAttrPositionLocation = GLES20.glGetAttribLocation(mShaderProgram, "a_Position");
        mAttrTexCoordLocation = GLES20.glGetAttribLocation(mShaderProgram, "a_Texcoord");
    }

    /**
     * Repacks the frame into a texture imageWidth wide and imageHeight + uvHeight tall. For
     * 640x480: uvWidth 320, uvHeight 240, ySize 307200, uvSize 153600, totalFrameSize 460800
     * bytes, texture 640x720.
     */
    void updateTextures(TangoImageBuffer frame) {
        int imageWidth = frame.width;
        int imageHeight = frame.height;
        int uvWidth = (imageWidth+1) >> 1;
        int uvHeight = (imageHeight + 1) >> 1;
        int ySize = imageWidth * imageHeight;
        int uvSize = imageWidth * uvHeight;
        int chromaOffset = ySize;

        int totalFrameSize = ySize + uvSize;

        ByteBuffer buffer = frame.data;
        ((Buffer) buffer).position(0);
        // A frame whose data length differs from the expected size is skipped, so the texture
        // keeps its previous contents.
        if(buffer.remaining() != totalFrameSize)
            return;

        ByteBuffer triPlanar = ByteBuffer.allocateDirect(totalFrameSize);
        // Luma bytes are copied unchanged into the top rows.
        for(int i = 0; i < ySize; i++) {
            triPlanar.put(i, buffer.get(i));
        }

        // Split the interleaved chroma bytes into two side-by-side half-width planes below the luma plane
        for(int j = 0; j < uvHeight; j++) {
            for(int k = 0; k < uvWidth; k++) {
                int bufferIdx = (j * uvWidth + k);
                int texIdx = (j * imageWidth + k);
                // For chroma pair n = j*uvWidth+k, the byte at even offset 2n goes to the right
                // half of row j and the byte at 2n+1 to the left half, imageWidth/2 columns away.
                triPlanar.put(texIdx + chromaOffset, buffer.get((bufferIdx * 2) + chromaOffset));
                triPlanar.put(texIdx + chromaOffset + (imageWidth/2), buffer.get((bufferIdx * 2) + chromaOffset + 1));
            }
        }
        ((Buffer) triPlanar).position(0);

        if(mTextureId < 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Nearest filtering keeps each sample from blending across the edges between the luma
            // and chroma planes.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            ((Buffer) buffer).position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, imageWidth, imageHeight + uvHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, triPlanar);
            mTextureId = textures[0];
        } else {
            // Later frames overwrite the existing texture in place, at the same width and height.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, imageWidth, imageHeight + uvHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, triPlanar);
        }
    }

    /**
     * Needs the program and buffers made by the constructor. It runs updateTextures before binding
     * the quad, so the draw samples the current frame.
     */
    public void draw(TangoImageBuffer image) {
        GLES20.glUseProgram(mShaderProgram);

        ((Buffer) image.data).position(0);
        updateTextures(image);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0]);
        GLES20.glVertexAttribPointer(mAttrPositionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(mAttrPositionLocation);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[1]);
        GLES20.glVertexAttribPointer(mAttrTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(mAttrTexCoordLocation);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBuffers[2]);
        // Six byte indices from the element buffer draw the quad's two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_BYTE, 0);

    }
}
