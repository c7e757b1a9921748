/*
 * Draws the Daydream controller's laser beam as nested translucent open cylinders and turns what
 * it points at into UI events. getLaserBeamProperties loads colours, offsets and the cylinder
 * count from UI properties. init builds the triangle list on the CPU, and render uploads it to a
 * VBO on first use or when the count changes. Each update reads the controller, fires an
 * activation event when the pad is released and forwards the raw controller state to the script
 * layer. render's first stereo pass picks the hotspot or sensor under the beam and sets the beam
 * length, and all this state is static and shared between the calls.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.Orientation;

import java.nio.FloatBuffer;

// Renders a cylinder as the VR Controller (based on Daydream controller orientation data).

public class VR_Controller
{
    static private String TAG = "Lepton";

    // Geometry data:
    private static int SEGMENTS_AROUND=8;       // Detalization along the cylinder surface
    /**
     * Default used until getLaserBeamProperties replaces it; a different value there sets
     * cylinderCountChanged so render rebuilds the mesh.
     */
    private static int CYLINDER_COUNT=2;        // Number of concentric cylinders

    /**
     * One-element array so it can be passed to glGenBuffers and glDeleteBuffers; -1 means no
     * buffer exists yet and render must create one.
     */
    private static int[] vboID = new int[] {-1};
    /**
     * Number of vertices written into mesh, also used as the draw count; a non-zero value makes
     * init skip rebuilding.
     */
    private static int vertCount = 0;
    /**
     * Scratch ring of SEGMENTS_AROUND vertices of 8 floats, refilled for each cylinder before its
     * triangles are copied out.
     */
    private static float[] vert = null;               // vertices
    /**
     * Flat list of 8-float vertices, 6 per segment per cylinder, uploaded as is to the VBO.
     */
    private static float[] mesh = null;               // triangles

    // Current rendering properties
    private static float BEAM_R = 0;
    private static float BEAM_G = 0.5f;
    private static float BEAM_B = 1;
    private static float BEAM_A = 0.5f;

    private static float ACTIVE_BEAM_R = 0;
    private static float ACTIVE_BEAM_G = 1.0f;
    private static float ACTIVE_BEAM_B = 0;

    private static float BEAM_THICK = 3f;
    private static float BEAM_LENGTH = 100000f;
    private static float BEAM_POS_X = 150;
    private static float BEAM_POS_Y = -450;
    public static float BEAM_POS_Z = -150;       // some offset in front
    private static float HAND_LENGTH = 50;   // distance from controller to the beam start
    public static boolean BEAM_VISIBLE=true;
    /**
     * Set after the first property load so render reads the properties only once.
     */
    private static boolean propertiesAreSet = false;
    private static boolean cylinderCountChanged = false;

    /**
     * Reused every frame; after render it holds the eye transform combined with the beam's model
     * transform.
     */
    public static float[] worldTransform = new float[16];
    private static float[] rotationTransform = new float[16];
    private static float[] tempMatrix = new float[16];
    public static float[] tempVec0 = new float[4];
    public static float[] tempVec1 = new float[4];
    public static float[] tempVec2 = new float[4];

    private static float[] projectionModelViewMatrix = new float[16];

    // Current controller position and direction:
    private static float[] controllerPos = new float[3];
    /**
     * Both are written in stereo pass 0 after picking, so picking uses the previous frame's
     * values; directionPos is the beam's far end, not a unit direction.
     */
    private static float[] directionPos = new float[3];

    private static float beamLength;
    /**
     * Distance to the pointed hotspot or sensor; 0 means nothing was hit and the full BEAM_LENGTH
     * is used.
     */
    private static float beamLengthToSensor;
    private static float imageU;
    private static float imageV;

    private static LeptonVRImage.Sensor pointsToSensor=null;
    /**
     * Sensor from the previous pick, compared with the new one so sensorOver events fire only when
     * the target changes.
     */
    private static LeptonVRImage.Sensor lastPointsToSensor=null;
    /**
     * Pad click state from the previous update, used to detect the release.
     */
    private static boolean clickButtonState = false;

    private static LeptonHotspot pointsToHotspot = null;
    /**
     * Time the hotspot was last hit; the hotspot stays selected for 0.5 s after the beam leaves
     * it.
     */
    private static double startPointingTime = 0;


    private static Orientation oriQuaternion;
    private static float angles[] = new float[3];

    private static boolean gamepadsSet = false;
    private static double homeButtonPressed = 0;

    /**
     * Reused builder so each frame's gamepad script is appended into the same storage.
     */
    private static StringBuilder sb = new StringBuilder(1000);


    public static void getLaserBeamProperties()
    {

        // Colours are six hex digits RRGGBB: the default 0077ff gives R=0, G=119/255≈0.47, B=1; a
        // non-hex string makes parseInt throw.
        String color = UI.getStringProp("laserbeam-color", "0077ff");
        int c = Integer.parseInt(color, 16);
        BEAM_R = ((c >> 16) & 0xff)/255f;
        BEAM_G = ((c >> 8) & 0xff)/255f;
        BEAM_B = ((c >> 0) & 0xff)/255f;

        c = Integer.parseInt(UI.getStringProp("laserbeam-color-active", "00ff00"), 16);
        ACTIVE_BEAM_R = ((c >> 16) & 0xff)/255f;
        ACTIVE_BEAM_G = ((c >> 8) & 0xff)/255f;
        ACTIVE_BEAM_B = ((c >> 0) & 0xff)/255f;

        // Comma-separated x,y,z; z is negated, so a positive configured value places the beam
        // start toward -Z, and parseFloat trims the space in the default " 0".
        String[] coord = UI.getStringProp("laserbeam-xyz", "0,-450, 0").split(",");
        BEAM_POS_X = Float.parseFloat(coord[0]);
        BEAM_POS_Y = Float.parseFloat(coord[1]);
        BEAM_POS_Z = -Float.parseFloat(coord[2]);

        BEAM_A = UI.getFloatProp("laserbeam-alpha", 0.25f);
        BEAM_THICK = UI.getFloatProp("laserbeam-thickness-mm", 3f);
        HAND_LENGTH = UI.getFloatProp("laserbeam-hand-mm", 150f);

        int cc =  UI.getIntProp("laserbeam-cylinder-count", 4);
        // Only a real change flags a rebuild, so re-reading unchanged properties keeps the current
        // VBO.
        if (cc!=CYLINDER_COUNT) { CYLINDER_COUNT=cc; cylinderCountChanged = true;}

        BEAM_VISIBLE=UI.getBooleanProp("laserbeam-visible", true);
        propertiesAreSet = true;
    }


    /**
     * Builds the beam mesh: CYLINDER_COUNT rings of radius 0.5*cyl/CYLINDER_COUNT, each extruded
     * from z=0 to z=-1 as SEGMENTS_AROUND quads of two triangles. For 4 cylinders the radii are
     * 0.125, 0.25, 0.375 and 0.5, so the outer diameter is 1 and scaling by BEAM_THICK gives the
     * beam thickness. It rebuilds only when vertCount is 0 and marks the VBO as missing without
     * deleting it, so a changed count needs releaseBuffer and vertCount=0 first, as render does.
     */
    public static void init()
    {
        if (vertCount==0) // kind of singleton
        {
            vert = new float[CYLINDER_COUNT*SEGMENTS_AROUND*8];
            // 6 vertices per segment, 8 floats each: 4 cylinders of 8 segments give 4*8*48 = 1536
            // floats.
            mesh = new float[CYLINDER_COUNT*SEGMENTS_AROUND*2*3*8];

            for (int cyl=1;cyl<=CYLINDER_COUNT;cyl++)
            {
                float R=0.5f / CYLINDER_COUNT * cyl;
                int j;
                for (j=0;j<SEGMENTS_AROUND;j++)
                {
                    float angle = (float)(2*Math.PI / SEGMENTS_AROUND * j);
                    vert[j*8 + 0] = (float) Math.sin(angle) * R;
                    vert[j*8 + 1] = (float) Math.cos(angle) * R;
                    // The last attribute slot is 1 for every vertex; the other uv slots stay 0
                    // from array creation.
                    vert[j*8 + 7] = 1;
                }

                // combine into a mesh:
                for (j=0;j<SEGMENTS_AROUND;j++)
                {
                    // Each quad spans ring points j and j+1 between z=0 and z=-1, split into two
                    // triangles along the (j,0)-(j+1,-1) diagonal.
                    copyVertex(mesh, j, 0);
                    copyVertex(mesh, j, -1);
                    copyVertex(mesh, j + 1, -1);

                    copyVertex(mesh, j, 0);
                    copyVertex(mesh, j + 1, -1);
                    copyVertex(mesh, j + 1, 0);
                }
            }

        }

        vboID[0] = -1;

    }

    /**
     * Appends ring vertex j at position vertCount with its z replaced; j%SEGMENTS_AROUND wraps j+1
     * at the last segment back to vertex 0, closing the ring.
     */
    private static void copyVertex(float[] mesh, int j, float z) {
        int offset = vertCount*8;
        System.arraycopy(vert, (j%SEGMENTS_AROUND)*8 , mesh, offset, 8);
        mesh[offset+2] = z;
        vertCount++;
    }

    public static void headsetRecentered()
    {

    }

    public static void releaseBuffer() {
        // Cleanup allocated GL resources
        if (vboID[0]!=-1) GLES20.glDeleteBuffers(1, vboID, 0);
        // Resetting the id makes the next render call generate and upload a new buffer.
        vboID[0] = -1;
    }


    /**
     * Reads the controller each frame. The activation event fires on the frame the pad goes from
     * pressed to released, using the hotspot or sensor chosen by the latest render pass, and a
     * hotspot takes priority over a sensor.
     */
    public static void update()
    {
        LeptonRenderer.VR_FPS++;

        oriQuaternion = VR_Activity.controller.orientation;

        if (!VR_Activity.VR_ONLY_MODE)
        {
            // Track how long the Home button is held down
            if (VR_Activity.controller.homeButtonState) {
                // Records the press start only once per hold; releasing resets it to 0.
                if (homeButtonPressed==0) homeButtonPressed = Lepton.getTime();
            }
            else {
                if (Lepton.getTime() - homeButtonPressed < 0.5) {

                }
                homeButtonPressed = 0;
            }
        }

        // Pad released - fire event for the pointed hotspot or sensor
        if (BEAM_VISIBLE)
        if (!VR_Activity.controller.clickButtonState && clickButtonState) {
            Log.d(TAG, " pointsToSensor="+pointsToSensor +" pointsToHotspot="+pointsToHotspot);
            if (pointsToHotspot!=null)
            {
                String event = "vrHotspotActivated("+pointsToHotspot.hotspotID+")";
                Log.w(TAG, "***** Fire event: "+event);
                UI.fireEvent(event);
            }
            else
            if (pointsToSensor!=null)
            {
                LeptonVRImage vrImage = pointsToSensor.image;
                // Carries the image, the sensor and the UV coordinates where the beam hit it.
                String event = "sensorActivated("+vrImage.imageID+","+pointsToSensor.sensorID+","+vrImage.pointedUV[0]+","+vrImage.pointedUV[1]+")";
                Log.w(TAG, "***** Fire event: "+event);
                UI.fireEvent(event);
            }

        }
        updateUI(VR_Activity.controller);

        // Stored after the release check, so that check compares this frame with the previous one.
        clickButtonState = VR_Activity.controller.clickButtonState; // save flag, react on button up

    }

    public static void resetGamepad()
    {
        gamepadsSet = false;
    }

    /**
     * Draws the beam for one eye. Only stereoPass 0 picks targets and updates the controller
     * position, so the other pass reuses the same selection and length. Properties and the VBO are
     * loaded here on first use.
     */
    public static void render(int stereoPass)
    {

        if (BEAM_VISIBLE) {

            if (!propertiesAreSet) getLaserBeamProperties();

            // A changed cylinder count frees the old buffer and rebuilds the mesh before a new VBO
            // is uploaded; 4*mesh.length is its size in bytes.
            if (vboID[0]==-1||cylinderCountChanged) {
                if (cylinderCountChanged) {
                    releaseBuffer();
                    vertCount = 0;
                    init();
                }
                GLES20.glGenBuffers(1, vboID, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * mesh.length, FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);
                LeptonRenderer.currentVBO = vboID[0];
                Log.d(TAG, "Laser beam geometry loaded");
                cylinderCountChanged = false;

            }

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
            LeptonRenderer.currentVBO = vboID[0];

            int stride = 8 * Float.BYTES;   // vertex data(3) + uv0(2) + uv1(2) + uv2(1)
            int size = Float.BYTES;

            GLES20.glEnableVertexAttribArray(0);
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, 0 * size);  // offset - vec3 coordinates

            GLES20.glEnableVertexAttribArray(1);
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, stride, 3 * size); // uv0

            GLES20.glEnableVertexAttribArray(2);
            // Three floats from offset 5 cover slots 5 to 7 of each vertex.
            GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, stride, 5 * size); // uv1 & uv2

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glColorMask(true, true, true, true);        //  enable write to color buffer
            // The beam still tests depth but writes none, so the translucent beam does not hide
            // geometry drawn after it.
            GLES20.glDepthMask(false);           //  disable write to z-buffer
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);   // enable appropriate z-buffering

            LeptonMaterial.enableCullFace(true);  // enable backface culling
            Uniforms.setUniform1i(Uniforms.hasAlphaTexture, 0);
            Uniforms.setUniform1i(20, 0); // disable second texture
            Uniforms.setUniform1i(3, 0); /// no lighting
            if (Lepton.USE_ISLIT_UNIFORM) {
                Uniforms.setUniform1i(Uniforms.isLit, 0);
            }
            else  Uniforms.setUniform1f(Uniforms.ambient, 1.0f);

            // For example, with MODEL.mm = 10 the default y of -450 becomes -45.
            float cx = BEAM_POS_X/Lepton.MODEL.mm;       // Translate to model units
            float cy = BEAM_POS_Y/Lepton.MODEL.mm;
            float cz = BEAM_POS_Z/Lepton.MODEL.mm;

            if (stereoPass==0)
            {
                // Stops the old hotspot's fast blink before picking; it is switched back on if the
                // same or another hotspot is hit.
                if (pointsToHotspot!=null) pointsToHotspot.blinkFast(false);
                LeptonHotspot hotspot = LeptonHotspot.pointingToHotspot(controllerPos, directionPos);
                if (hotspot!=null) {
                    pointsToHotspot = hotspot;
                    pointsToHotspot.blinkFast(true);
                    // The third component of resXY is used as the hit distance and becomes the
                    // beam length.
                    beamLengthToSensor = pointsToHotspot.resXY[2];
                    startPointingTime = Lepton.getTime();
                }

                if (pointsToHotspot == null) {
                    beamLengthToSensor = 0;
                    pointsToSensor = LeptonVRImage.pointingToSensor(controllerPos, directionPos);

                    // On a change the leave event (false) for the old sensor fires before the
                    // enter event (true) for the new one; either is skipped when that side is
                    // empty space.
                    if (pointsToSensor != lastPointsToSensor) {
                        String true_event = null, false_event = null;

                        if (pointsToSensor != null) {
                            LeptonVRImage vrImage = pointsToSensor.image;
                            true_event = "sensorOver(" + vrImage.imageID + "," + pointsToSensor.sensorID + "," + vrImage.pointedUV[0] + "," + vrImage.pointedUV[1] + ",true)";
                        }

                        if (lastPointsToSensor != null) {
                            LeptonVRImage vrImage = lastPointsToSensor.image;
                            false_event = "sensorOver(" + vrImage.imageID + "," + lastPointsToSensor.sensorID + "," + vrImage.pointedUV[0] + "," + vrImage.pointedUV[1] + ",false)";
                        }

                        if (false_event != null) UI.fireEvent(false_event);
                        if (true_event != null) UI.fireEvent(true_event);
                        lastPointsToSensor = pointsToSensor;
                    }


                    if (pointsToSensor != null && beamLengthToSensor == 0) {
                        beamLengthToSensor = beamLength;
                        // The beam stops at the hit distance held in pointedUV[2].
                        beamLengthToSensor = pointsToSensor.image.pointedUV[2];
                    }
                }
                // With no hit this frame, the last hotspot is kept until 0.5 s have passed since
                // it was last hit, so brief misses don't drop the selection.
                if (hotspot==null && Lepton.getTime()-startPointingTime>0.5) {     // erase hotspot
                    if (pointsToHotspot != null) beamLengthToSensor = 0;
                    pointsToHotspot = null;
                }

                // Beam length in model units: the hit distance when something was hit, otherwise
                // BEAM_LENGTH converted.
                if (beamLengthToSensor>0) beamLength = beamLengthToSensor; else beamLength = (BEAM_LENGTH / Lepton.MODEL.mm);
            }

            // The transform chain offsets the beam to the hand position, rotates it by the
            // controller orientation tilted by -15 about X, moves it forward by HAND_LENGTH,
            // scales the unit mesh to BEAM_THICK by beamLength and then applies the eye transform.
            MatrUtil.loadIdentity(worldTransform);
            MatrUtil.translateApply(worldTransform, cx, cy, cz);

            // Without a controller orientation nothing is drawn and the positions are not updated.
            if (oriQuaternion!=null) {

                oriQuaternion.toRotationMatrix(rotationTransform);

                MatrUtil.rotateXApply(rotationTransform, -15);

                MatrUtil.multiply(tempMatrix, worldTransform, rotationTransform);
                MatrUtil.translateApply(tempMatrix, 0, 0, -HAND_LENGTH/Lepton.MODEL.mm); // translate from palm down to the tip of the gun
                MatrUtil.scaleApply(tempMatrix, BEAM_THICK/Lepton.MODEL.mm, BEAM_THICK/Lepton.MODEL.mm, beamLength); // create beam in modelscale
                MatrUtil.multiply(worldTransform, VR.EYE_TRANSFORM_MATRIX,tempMatrix);

                // Get VR position of the controller
                if (stereoPass==0)
                {
                    // Local (0,0,0) and (0,0,-1), the latter scaled by beamLength, give the beam's
                    // start and end after the eye transform for the next frame's picking.
                    MatrUtil.multiplyByVec3XYZ(controllerPos, worldTransform, 0, 0, 0);
                    MatrUtil.multiplyByVec3XYZ(directionPos, worldTransform, 0, 0, -1);
                }

                if (pointsToSensor != null || pointsToHotspot!=null)
                {

                    // RGB are multiplied by alpha: alpha 0.25 with the default blue 0,0.47,1 gives
                    // 0,0.12,0.25,0.25.
                    Uniforms.setUniform4f(Uniforms.color, ACTIVE_BEAM_R*BEAM_A, ACTIVE_BEAM_G*BEAM_A, ACTIVE_BEAM_B*BEAM_A ,BEAM_A);
                }
                else  Uniforms.setUniform4f(Uniforms.color, BEAM_R*BEAM_A, BEAM_G*BEAM_A, BEAM_B*BEAM_A ,BEAM_A);

                if (StereoRenderer.eye!=null) {

                    float far = LeptonRenderer.FOG_ZFAR;
                    // The near plane is 500 divided by MODEL.mm, and the far plane matches the fog
                    // distance.
                    float near = 500/Lepton.MODEL.mm;
                    float[] p = StereoRenderer.eye.getPerspective(near, far);
                    MatrUtil.multiply(projectionModelViewMatrix, p, worldTransform);
                } else
                    MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX,worldTransform);

                Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix,worldTransform);
                Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix,projectionModelViewMatrix);

                // One call draws all vertCount vertices, every cylinder at once.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,vertCount);
                LeptonMaterial.enableCullFace(true);  // restore

                LeptonRenderer.setGlobalBufferObject(0,true);
            }

        }
    }

    /**
     * Transforms the hotspot's local point by its world matrix and returns its distance from
     * controllerPos, using tempVec0 and tempVec1 as scratch.
     */
    private static float distanceToHotspot(LeptonHotspot h)
    {
        MatrUtil.multiplyByVec3XYZ(tempVec0, h.worldTransform, h.x, h.y, h.z);
        MatrUtil.vec3Subtract(tempVec1, tempVec0, controllerPos);
        return MatrUtil.vec3Length(tempVec1);
    }



    /**
     * Passes the controller state to the script layer on every update. In SINGLE_INTERACTION mode
     * it calls leptonGamepadHandler with positional arguments: timestamp, quaternion w,x,y,z, pad
     * press, touching, touch x,y, then app, home, volume down and volume up. Otherwise it builds a
     * leptonGamepad object call guarded by a typeof check, so nothing runs when that function is
     * undefined.
     */
    private static void updateUI(Controller c)
    {
        if (UI.SINGLE_INTERACTION)   // optimized mode
        {
            String command = "leptonGamepadHandler("+c.timestamp+","
                    +c.orientation.w+","+c.orientation.x+","+c.orientation.y+","+c.orientation.z+","
                    +c.clickButtonState+","+c.isTouching+","
                    +c.touch.x+","+c.touch.y+","
                    +c.appButtonState+","+c.homeButtonState+","+c.volumeDownButtonState+","+c.volumeUpButtonState+");";

            UI.execute(command, false);

            return;
        }

        // Clears the reused builder so the script is rebuilt from scratch each frame.
        sb.setLength(0);
        sb.append("if (typeof leptonGamepad !== 'undefined') \nleptonGamepad( {\n");
        sb.append("id:'Daydream Controller',\n");
        sb.append("timestamp:").append(c.timestamp).append(",\n");

        sb.append("orientation:[\n");
        sb.append( c.orientation.w ).append(",\n");
        sb.append( c.orientation.x ).append(",\n");
        sb.append( c.orientation.y ).append(",\n");
        sb.append( c.orientation.z ); sb.append("],\n");
        sb.append("buttons:[\n");
        sb.append("{ id:'Pad',\n");
        sb.append("pressed:").append(c.clickButtonState).append(",\n");
        sb.append("touched:").append(c.isTouching).append(",\n");
        sb.append("touchX:").append(c.touch.x).append(",\n");
        sb.append("touchY:").append(c.touch.y).append("},\n");
        sb.append("{ id:'App',\n");
        sb.append("pressed:").append( c.appButtonState ).append("},\n");
        sb.append("{ id:'Home',\n");
        sb.append("pressed:").append( c.homeButtonState ).append("},\n");
        sb.append("{ id:'Vol-',\n");
        sb.append("pressed:").append( c.volumeDownButtonState ).append("},\n");
        sb.append("{ id:'Vol+',\n");
        sb.append("pressed:").append(c.volumeUpButtonState ); sb.append("}\n");
        sb.append("] } );\n");


        UI.execute(sb.toString(), true);

    }

}
