/*
 * Scene-graph node for an OpenGL ES 2.0 renderer: each instance holds a position, Euler angles,
 * pivot, scale, alpha and an optional Collada transform list, plus a mesh range inside a shared
 * vertex buffer object. During XML loading, the static
 * startObject/endObject/startMesh/addTransform calls work on an object stack so that nested
 * elements become children, and createChildrenArrays then turns the child vectors into the arrays
 * every walk reads. Each frame, calculateAllTransforms walks the tree and recomputes local and
 * world matrices for dirty subtrees and camera changes. render walks it again, drawing opaque
 * materials at once and handing translucent or faded ones to LeptonRenderer batches that come back
 * through renderBatch. Static helpers keyed by object ID change pose, alpha and scale, build flat
 * textured boxes at runtime and drive timed Collada rotate, translate and scale animations; static
 * state such as vboID, TEMP_MATRIX and the last hotspot position is shared by every instance.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.xml.sax.Attributes;

public class LeptonObject {

    /**
     * Upper bound in bytes for one VBO request made by allocateVBO(): 256*1024*1024 = 268,435,456
     * bytes, about 2.8 million triangles at 96 bytes each (3 vertices of 8 floats of 4 bytes).
     */
    public final static int MAX_BUFFER_SIZE = 256*1024*1024;
 	private static String TAG = "Lepton";

 	/**
 	 * When true, render() treats any material of a faded object (effectiveAlpha < 1) as
 	 * translucent and sends it to the alpha batch instead of the fading batch.
 	 */
 	public static boolean RENDER_FADED_AS_ALPHA = true;
 	/**
 	 * OpenGL buffer names, one slot per VBO index, with -1 marking a slot that has no buffer; it
 	 * starts with 8 slots, allocateVBO() doubles it when the index runs past the end, and
 	 * glGenBuffers writes straight into it.
 	 */
 	public static int[] vboID = new int[]{-1,-1,-1,-1,-1,-1,-1,-1};
 	/**
 	 * Debugging filter: when non-null, render() and renderBatch() draw only the object with this
 	 * objID; other objects are still walked so their children can draw.
 	 */
 	public static String RENDER_ONLY = null;
    /**
     * Triangles already covered by earlier VBOs; allocateVBO() sizes the next buffer from
     * totalTriangleCount minus this value.
     */
    public static int allocatedTriangleCount;
    /**
     * Index into vboID of the most recently allocated VBO, -1 before any; reset by init().
     */
    public static int currentVBOIndex;
    /**
     * Shared scratch matrix for recalcWorldTransform(); it has no initializer here, so it must
     * hold a 16-float array before that method runs.
     */
    public static float[] tempMatrix1;

    /**
     * Sum of the face counts declared through startMesh() for the whole scene; read by
     * sceneTriangleCount() and allocateVBO().
     */
    private static int totalTriangleCount;
	/**
	 * Screen position last reported by trackHotspot(); being static, one pair serves every object
	 * and hotspot, so a report is skipped only when a position equals whichever hotspot was
	 * reported last.
	 */
	private static int lastHotspotX;
    private static int lastHotspotY;
 	/**
 	 * Current depth in objectStack during loading; slot 0 is never filled, so objects started at
 	 * level 0 get a null parent.
 	 */
 	private static int objectLevel;

 	private static LeptonObject[] objectStack;
    /**
     * Result holder reused by animateColladaAngles() for multi-axis interpolation; static, so
     * shared across all objects.
     */
    private static LeptonView.EulerAngles out = new LeptonView.EulerAngles();
    /**
     * Scratch for one transformed bounding-box corner in getMinMaxXYZ().
     */
    static float[] minMaxXYZ = new float[4];

    /**
     * Scratch matrix used both by calculateAllTransforms() for the mirror matrix and by the static
     * getMinMaxXYZ() as the identity root, so the two cannot run interleaved.
     */
    static float[] TEMP_MATRIX = new float[16];

    /**
     * Snapshot of transforms taken by copyTransforms() before the first set/incr/mult Collada
     * call, restored by resetColladaTransforms().
     */
    public java.util.ArrayList<ColladaTransform> origTransforms;

    /**
     * Material of a runtime box built by setBoxAttrs() or setBoxTexAttrs(); created on the first
     * call, later calls only update it.
     */
    private LeptonMaterial boxMaterial;
 	/**
 	 * Box size last turned into a mesh by setBoxTexAttrs(); the mesh is rebuilt only when a
 	 * requested size differs from it.
 	 */
 	private float boxTexDepth;
 	private float boxTexWidth;
 	/**
 	 * Script function called when a rotate animation ends with nothing queued; the string
 	 * "undefined" means no callback.
 	 */
 	private String callback;
    /**
     * Length of the running rotate animation, in the units of Lepton.getTime(); it divides the
     * elapsed time in animateColladaAngles().
     */
    private float colladaAnimationDuration;
 	/**
 	 * True between pauseColladaAnimations() and resumeColladaAnimations() when a rotate animation
 	 * was running at the pause.
 	 */
 	private boolean colladaAnimationPaused;
    /**
     * Current Collada angles as read by getColladaAngles(): theta about Y, phi about X, psi about
     * Z; they also serve as the start of a new rotate animation.
     */
    private float colladaPhi;
 	private float colladaPsi;
    private float colladaTheta;
	/**
	 * Box size in cm last built by setBoxAttrs(), together with width; both are 0 until the first
	 * build.
	 */
	private int depth;
    /**
     * Easing curve for the rotate animation, looked up by name; when null the progress stays
     * linear.
     */
    private Bezier easing;
    /**
     * Target angles of the running rotate animation, fixed when it starts.
     */
    private float endPhi;
    private float endPsi;
    private float endTheta;
    /**
     * Whether the running rotate animation was started as an increment; passed back into
     * setColladaRotate() on each step.
     */
    private boolean incr;
    private boolean isFloor;
    /**
     * Per-material flags telling whether the material's culling box reaches the reflected band;
     * null until getMinMaxY() first visits this object, and render() uses that null to trigger the
     * scene-wide getMinMaxY() pass.
     */
    private boolean[] materialVisibleInReflection;
    /**
     * Elapsed animation time saved at a pause so a resume can continue from the same point.
     */
    private double pausedTime;
    public ShaderPostProc shader;
    /**
     * Start time of the running rotate animation; any value > 0 means it is running and makes
     * calculateTransforms() call animateColladaAngles().
     */
    private double startColladaAnimationTime;
    private float startPhi;
    private float startPsi;
    private float startTheta;
    /**
     * Write position in VERTEX_BUFFER used by addBoxVertex(); advances by 8 floats per vertex.
     */
    private int trindex;
    /**
     * Set by getMinMaxY() when at least one material of this object is visible in the reflection.
     */
    private boolean visibleInReflection;
    private int width;

	/********  transformations - any 4x3 matrix we can fit here */
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	public float scaleZ = 1.0f;
	public boolean dirty = true;                      // Matrixes should be recalced
	/**
	 * Set whenever the local transform is rebuilt; getMinMaxY() clears it after recomputing
	 * materialVisibleInReflection.
	 */
	public boolean dirtyVisibility = true;

    public float[][] bb = null;                       // Bounding Box corners
	public Vector<LeptonObject> ehlObject = null;                                // child EHL data - for ray intersection
	public boolean ehlReady = false;                  // object is in ready state (vbo filled with data)
	private boolean sphericalNormalsApplied = false;  // sphere normals are applied already
	public boolean isDuplicate = false;
	public boolean noFakeAlphas = false;

	public Vector<LeptonHotspot> trackedHotspots = null;  // array coordinates near the hotspot is required

	/**
	 * FIFO of rotate requests that arrived while a rotate animation was running;
	 * animateColladaAngles() starts the first one when the current animation ends.
	 */
	private java.util.ArrayList<ColladaTransform.Postponed> postponedAnimations = new java.util.ArrayList();

	public boolean isDiggerPlane = false;

	/**
	 * Objects cloned from this one; render() copies a freshly uploaded box mesh's VBO slot and
	 * start vertex into each of them.
	 */
	private Vector<LeptonObject> clones = null;

    /**
     * Scratch vertex position for sphericalNormals().
     */
    private float[] xyz = new float[3];
    public String objID;                        // public ID
	public String desc;
	public int objIndex;                         // index of object in Model matrix table
	public float x;
	public float y;
	public float z;
	public float theta;
	public float phi;
	public float psi;
	public float pivX;
	public float pivY;
	public float pivZ;
	/**
	 * Object alpha; -1 (the XML default) means inherit the parent's effective alpha, other values
	 * combine with the parent as calculateTransforms() decides.
	 */
	public float alpha;
	public boolean billboardMode;
	public float du;                          // parameter of the floor plane mapping (starting position of texture)
	public float dv;
	/**
	 * Triangle count of the mesh; glDrawArrays draws faces*3 vertices.
	 */
	public int faces;
	public int vertices;
	public int matLen;
	public int[] matCount;                       // number of polygons per material
	public int[] mat;                            // mesh material id
	public Vector<LeptonObject> childrenVector;
	/**
	 * Array form of childrenVector read by every tree walk; it must be rebuilt whenever
	 * childrenVector changes, as the constructors and createChildrenArrays() do.
	 */
	public LeptonObject[] children;
	public boolean hasMesh;
	public String bin;
	public float[] worldTransform;              // full transformation matrix AT RUNTIME
	public float[] projectionModelViewMatrix;   // worldTransform multiplied by PROJECTION_MATRIX - to reduce worldTransformation multiplication
	public float[] reflectionWorldTransform;               // modelview matrix for reflected scene
	public float[] reflectionObjectTransform;   // modelview matrix for reflected scene of the object
	public float[] localTransform;              // local transformation matrix
	public float effectiveAlpha;                // effective alpha of the object
	public int[] alphaCount;                     // alpha-count to sort alpha polygons (if no 3D hardware sorting)
	public LeptonObject parent;
    public int index;                            // start index of mesh triangles
	public int vertexIndex;                      // start index of mesh vertices  3 vertices = 1 triangle
	public int vboIndex;                         // number of VBO in array
	public float[] minXYZ;
	public float[] maxXYZ;
    public float[] minUV;
    public float[] maxUV;
	public boolean isEHL;
	public boolean ehlIsRecalculated;

	/********  Occlusion Mesh Bounding Box */
	public BoundingBox[] ombbox;

	/********  mesh data - to temporary store the mesh from binary file */
	public float[] VERTEX_BUFFER;
    /**
     * Set when a runtime box mesh sits in VERTEX_BUFFER but has not been copied to the GPU;
     * render() uploads it on the next frame and clears the flag.
     */
    private boolean boxMeshNotLoaded;
    /**
     * Collada transform list, applied in list order after the Euler pose; non-null only for
     * Collada models, or after checkArgs() creates an empty one.
     */
    public ArrayList<ColladaTransform> transforms;
    /**
     * Per-object scratch matrix for Collada matrix products and for recalcWorldTransform().
     */
    public float[] tempMatrix;
    public EHL ehl;


/****************************************************************************************
****************************************** create ****************************************
****************************************************************************************/

	// clone constructor
	public LeptonObject(LeptonObject obj, LeptonObject parent, String newObjID) {
		// Clone constructor: the copy registers under newObjID with the next objIndex and copies
		// pose and alpha, but shares mesh tables by reference (matCount, mat, alphaCount, bb,
		// ombbox, min/max arrays) and draws the same VBO range through index, vertexIndex and
		// vboIndex. du and dv start at 0, fresh matrices are allocated, and the whole subtree of
		// obj is cloned recursively.
		this.objID = newObjID;
        Lepton.MODEL.objects.put(objID, this);
		this.desc = this.desc;
		this.objIndex = ++Lepton.MODEL.objectCount;
		this.x = obj.x;
		this.y = obj.y;
		this.z = obj.z;
		this.theta = obj.theta;
		this.phi = obj.phi;
		this.psi = obj.psi;
		this.pivX = obj.pivX;
		this.pivY = obj.pivY;
		this.pivZ = obj.pivZ;
		this.alpha = obj.alpha;
		this.billboardMode = obj.billboardMode;
		this.du = 0.0f;
		this.dv = 0.0f;
		this.faces = obj.faces;
		this.vertices = obj.vertices;
		this.matLen = obj.matLen;
		this.matCount = obj.matCount;
		this.mat = obj.mat;
		childrenVector = null;
		this.hasMesh = obj.hasMesh;
        Log.w(TAG, "New object " + newObjID + " hasMesh=" + this.hasMesh);
		this.bin = obj.bin;
		worldTransform = new float[16];
		projectionModelViewMatrix = new float[16];
		reflectionWorldTransform = new float[16];
		reflectionObjectTransform = new float[16];
		localTransform = new float[16];
		tempMatrix = new float[16];
		this.effectiveAlpha = this.alpha;
		this.dirty = true;
		this.alphaCount = obj.alphaCount;
		this.parent = parent;
		this.index = obj.index;
		this.vertexIndex = obj.vertexIndex;
        this.vboIndex = obj.vboIndex;
		this.minXYZ = obj.minXYZ;
		this.maxXYZ = obj.maxXYZ;
        this.minUV = obj.minUV;
        this.maxUV = obj.maxUV;
		this.isEHL = false;
		this.ehlIsRecalculated = false;

		/*********  Bounding Box data **********/
		this.bb = obj.bb;
		this.ombbox = obj.ombbox;

		/*********  VBO data  if the original object data has been unloaded , duplicate here and load again to VBO if needed*/
		this.VERTEX_BUFFER = obj.VERTEX_BUFFER;
		// Only a box mesh that was never uploaded gets its own array copy, and the clone then
		// uploads that copy on its own first render.
		if (obj.boxMeshNotLoaded) {
            this.VERTEX_BUFFER = new float[obj.VERTEX_BUFFER.length];
            System.arraycopy(obj.VERTEX_BUFFER,0, this.VERTEX_BUFFER,0, obj.VERTEX_BUFFER.length);
			this.boxMeshNotLoaded = true;
		}

		// Attaches the clone to the given parent and rebuilds the parent's children array from the
		// vector so its walks include the clone; parent.childrenVector must already exist.
		if (parent != null) {
			parent.childrenVector.add(this);
			int n = parent.childrenVector.size();
			parent.children = new LeptonObject[n];
			for (int j=0; j<n; j++)
				parent.children[j] = parent.childrenVector.elementAt(j);
		}
		if (obj.childrenVector != null) {
			childrenVector = new Vector<LeptonObject>();
			LeptonObject child;
			String childID = "";
			for (int j=0; j<obj.childrenVector.size(); j++) {
                child = obj.childrenVector.elementAt(j);
				// Picks the first free suffix k in 0..999: cloning child "door" while
				// "door_Clone_0" is registered gives "door_Clone_1".
				for (int k=0; k<1000; k++) {
					childID = child.objID + "_Clone_" + k;
					if (Lepton.MODEL.objects.get(childID) == null)
						break;
				}
				// The recursive call adds the child's clone to this.childrenVector, created just
				// above, through its parent branch; children is rebuilt once more after the loop.
				new LeptonObject(child, this, childID);
			}
			children = new LeptonObject[childrenVector.size()];
			childrenVector.toArray(children);
		}

        // Collada transforms are deep-copied so animating the clone does not move the original.
        if (Lepton.MODEL.COLLADA)
            transforms = obj.cloneColladaTransforms();
        else
            transforms = null;

        // append this object to clones
        if (obj.clones == null)
            obj.clones = new Vector<LeptonObject>();
        obj.clones.add(this);
    }

	// constructor to be used in scene objects
	public LeptonObject(String newObjID) {
		// Runtime constructor used by boxObject() and boxObjectTex(): registers under newObjID,
		// attaches to Lepton.SCENE and rebuilds its children array, and starts at the origin,
		// unrotated, with alpha 1 and no mesh; it is not added to MODEL.objectsVector.
		objID = newObjID;     // lepton ID (public)
        Log.d(TAG, "object " + objID + " child of " + (parent==null?"Scene":parent.objID));
        Lepton.MODEL.objects.put(objID, this);
        parent = Lepton.SCENE;
		parent.childrenVector.add(this);
		parent.children = new LeptonObject[parent.childrenVector.size()];
		parent.childrenVector.toArray(parent.children);
		desc = null;                         // description
		objIndex = ++Lepton.MODEL.objectCount;  // index of object in Model matrix table
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
		theta = 0.0f;
		phi = 0.0f;
		psi = 0.0f;
		pivX = 0.0f;
		pivY = 0.0f;
		pivZ = 0.0f;
		alpha = 1.0f;
		billboardMode = false;
        Log.d(TAG, "object " + objIndex + " " + objID + " x=" + x + " y=" + y + " z=" + z + " alpha=" + alpha + " billboardMode=" + billboardMode);
		faces = 0;
		vertices = 0;
		matLen = 0;
		matCount = null;
		mat = null;
		childrenVector = null;
		hasMesh = false;
		bin = null;
		worldTransform = new float[16];
		projectionModelViewMatrix = new float[16];
		reflectionWorldTransform = new float[16];
		reflectionObjectTransform = new float[16];
		localTransform = new float[16];
		effectiveAlpha = alpha;
		dirty = true;
		alphaCount = null;
      index = 0;
		vertexIndex = 0;
		minXYZ = new float[3];
		maxXYZ = new float[3];
        minUV = new float[3];
        maxUV = new float[3];
		isEHL = false;
		ehlIsRecalculated = false;
	}

	// object constructor
	public LeptonObject(Attributes ev) {

		/********  read parameters from xml event */
        objID = LeptonModel.getStringValue(ev, "id", null);  // lepton ID (public)
        // Builds an object from XML attributes: registers it by ID and in objectsVector, takes the
        // next objIndex and reads pose, pivot, alpha and billboard flag; startObject() links the
        // parent afterwards.
        Lepton.MODEL.objects.put(objID, this);             // by ID making loadable model feasible
        Lepton.MODEL.objectsVector.add(this);              // add to object array
        desc = LeptonModel.getStringValue(ev, "desc", null); // description
		objIndex = ++Lepton.MODEL.objectCount;          // index of object in Model matrix table
		x = LeptonModel.getFloatValue(ev, "x", 0.0f);
		y = LeptonModel.getFloatValue(ev, "y", 0.0f);
		z = LeptonModel.getFloatValue(ev, "z", 0.0f);
        z = -z;     // convert right-handed cs to lefthanded
		theta  = LeptonModel.getFloatValue(ev, "theta", 0.0f);
		theta = -theta;     // convert right-handed cs to lefthanded
		phi = LeptonModel.getFloatValue(ev, "phi", 0.0f);
		psi = LeptonModel.getFloatValue(ev, "psi", 0.0f);
		pivX = LeptonModel.getFloatValue(ev, "pivX", 0.0f);
		pivY = LeptonModel.getFloatValue(ev, "pivY", 0.0f);
		pivZ = LeptonModel.getFloatValue(ev, "pivZ", 0.0f);
        pivZ = -pivZ;     // convert right-handed cs to lefthanded
		// Default -1: an object without an alpha attribute inherits its parent's effective alpha.
		alpha = LeptonModel.getFloatValue(ev, "alpha", -1.0f);
		billboardMode = LeptonModel.getBooleanValue(ev, "billboard", false);
		
		/*****************  initialize other variables */
		du = 0.0f;
		dv = 0.0f;
		faces = 0;
		vertices = 0;
		matLen = 0;
		matCount = null;
		mat = null;
		childrenVector = null;
		hasMesh = false;
		bin = null;
		worldTransform = new float[16];
		projectionModelViewMatrix = new float[16];
		reflectionWorldTransform = new float[16];
		reflectionObjectTransform = new float[16];
		localTransform = new float[16];
		tempMatrix = new float[16];
		effectiveAlpha = alpha;
		this.dirty = true;
		alphaCount = null;
		parent = parent;
        this.index = 0;
		this.vertexIndex = 0;
		minXYZ = new float[3];
		maxXYZ = new float[3];
        minUV = new float[3];
        maxUV = new float[3];


		/***********  EHL initialization - parse commands */
		isEHL = false;
		ehlIsRecalculated = false;
        // A "target" attribute makes the object an EHL; its EHL is also collected in
        // MODEL.ehlVector so all of them can be recalculated together.
        String targetID = LeptonModel.getStringValue(ev, "target", null);
		if (targetID != null) {
            isEHL = true;
            alphaCount = null;
            this.ehl = new EHL(this, ev);
            if (Lepton.MODEL.ehlVector == null)
                Lepton.MODEL.ehlVector = new Vector();
            Lepton.MODEL.ehlVector.add(ehl);  // collect all EHLs in vector - for global recalculation
        }
		
		/*****************  initialize transform to collect Collada transforms */
        if (Lepton.MODEL.COLLADA)
            transforms = new ArrayList(4);
		else
			transforms = null;
	}


/****************************************************************************
************************ Static OBJECT  Functions *************************
****************************************************************************/


	/********  init object array  */
	public static void init() {
        // Resets the loading state; must run before startObject() because it allocates the 64-slot
        // object stack. It marks every VBO slot free without deleting GL buffers, which
        // releaseVBO() does.
        objectLevel = 0;
        objectStack = new LeptonObject[64];
        totalTriangleCount = 0;
        allocatedTriangleCount = 0;
        currentVBOIndex = -1;
        LeptonRenderer.currentVBO = -1;
        Arrays.fill(vboID, -1);
	}
	/********  free object stack */
	public static void freeStack() {
		objectStack = null;
	}


	/********  start object  */
	public static LeptonObject startObject(Attributes ev) {
		// The new object's parent is the current stack top (null at level 0), then the object is
		// pushed so later elements attach to it; with 64 slots and slot 0 left empty, at most 63
		// nested levels fit.
		LeptonObject object = new LeptonObject(ev);      // create object
		object.parent = objectStack[objectLevel];
        ++objectLevel;
        objectStack[objectLevel] = object;          // add to stack (to link children to the parents)
        if (object.parent != null) {                    // if not a root object
			if (object.parent.childrenVector == null)
				object.parent.childrenVector = new Vector<LeptonObject>();
			object.parent.childrenVector.add(object);
		}
		return object;
	}

	/********  end object */
	public static void endObject() {
        // Pops by lowering the level; the old slot keeps its reference until overwritten.
        --objectLevel;
 	}

	/********  start Mesh */
	public static void startMesh(Attributes ev) {
		// Acts on the object on top of the stack, so it must come between that object's
		// startObject() and endObject(); the faces are added to the scene total that sizes VBOs.
		LeptonObject object = objectStack[objectLevel];
		object.bin = LeptonModel.getStringValue(ev, "bin", null);                 // bin file ID
        object.faces = LeptonModel.getIntValue(ev, "faces", 0);                // number of faces
        object.vertices = LeptonModel.getIntValue(ev, "vertices", 0);           // number of vertices
		object.hasMesh = true;
		totalTriangleCount += object.faces;
	}



	/********  addTransform - Collada-like transformations */
	public static void addTransform(String transform, Attributes ev) {
		// Also acts on the stack top, whose transforms list exists only when MODEL.COLLADA was set
		// at construction. Entries keep element order, which is the order calculateTransforms()
		// applies them in; a "transform" element without a matrix attribute adds nothing.
		LeptonObject object = objectStack[objectLevel];
		ColladaTransform tr = new ColladaTransform(transform);
        tr.sid = LeptonModel.getStringValue(ev, "sid", null);
		if (transform.equals("transform")) {
			String m = LeptonModel.getStringValue(ev, "matrix", null);
			if (m != null) {
                tr.loadMatrix(m);
                object.transforms.add(tr);
            }
		} else if (transform.equals("translate")) {
			String t = LeptonModel.getStringValue(ev, "xyz", null);
            tr.loadVector(t);
            object.transforms.add(tr);
        } else if (transform.equals("rotate")) {
			String t = LeptonModel.getStringValue(ev, "angle", null);
            tr.loadVector(t);
            object.transforms.add(tr);
        } else if (transform.equals("scale")) {
			String t = LeptonModel.getStringValue(ev, "scale", null);
            tr.loadVector(t);
            object.transforms.add(tr);
		}
	}


    /**************************************************************************************
     ******** methods to tell Renderer information about the scene (to allocate memory, etc...) */
    public static int sceneTriangleCount() {
        // Total declared triangles, for the renderer to size its buffers.
        return totalTriangleCount;
    }

    /**
     * Sizes a VBO for the triangles not yet allocated at 96 bytes per triangle (3 vertices of x y
     * z u v nx ny nz floats), so 10,000 remaining triangles request 960,000 bytes; requests are
     * capped at MAX_BUFFER_SIZE.
     */
    public static int allocateVBO() {
        int requestedSize = (totalTriangleCount - allocatedTriangleCount) * 3 * 8 * 4;  // (x y z u v nx ny nz) * 4 bytes
        if (requestedSize > MAX_BUFFER_SIZE)
            requestedSize = MAX_BUFFER_SIZE;
        return allocateVBO(requestedSize);
    }

    /**
     * Moves to the next VBO slot, doubling vboID with new slots set to -1 when it runs out. A GL
     * buffer with uninitialised storage of requestedSize bytes is created only if the slot is
     * empty, while a slot still holding a buffer is reused as is. The new buffer is left bound to
     * GL_ARRAY_BUFFER, and the slot index returned is what callers store in vboIndex.
     */
    public static int allocateVBO(int requestedSize) {
        // allocate new VBO
        currentVBOIndex++;
        if (currentVBOIndex >= vboID.length) {
            int[] temp = new int[2*vboID.length];
            System.arraycopy(vboID,0, temp,0, vboID.length);
            for (int j=vboID.length; j<temp.length; j++) {
                temp[j] = -1;
            }
            vboID = temp;
        }

        if (vboID[currentVBOIndex] == -1) {
            GLES20.glGenBuffers(1, vboID, currentVBOIndex);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[currentVBOIndex]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, requestedSize, null, GLES20.GL_STATIC_DRAW);
            Log.d(TAG, "******** VBO " + currentVBOIndex + " Allocated ******** size=" + requestedSize + " bytes");
        }
        return currentVBOIndex;
    }
    /**
     * Deletes every GL buffer in vboID and marks each slot free; currentVBOIndex is left as it is,
     * init() resets it.
     */
    public static void releaseVBO() {
        for (int j=0; j<vboID.length; j++) {
            if (vboID[j] != -1) {
                GLES20.glDeleteBuffers(1, vboID, j);
                vboID[j] = -1;
            }
        }
    }

	/********  create Collada transformations for cloning */
	private ArrayList<ColladaTransform> cloneColladaTransforms() {
        // Copies each entry into a new ColladaTransform of the same type: "transform" entries get
        // a fresh 16-float matrix, every other type a copy of its vector. Only the type and the
        // matrix or vector are set on the copies; null comes back when this object has no list.
        ArrayList<ColladaTransform> newTransforms = new ArrayList<>();
		if (transforms == null)
            newTransforms = null;
		else {
			for (int t=0; t<transforms.size(); t++) {
                ColladaTransform tr = transforms.get(t);
				if (tr.type.equals("transform")) {
                    ColladaTransform newTr = new ColladaTransform("transform");
                    newTr.matrix = new float[16];
					System.arraycopy(tr.matrix,0,newTr.matrix,0,16);
                    newTransforms.add(newTr);
				} else {
                    ColladaTransform newTr = new ColladaTransform(tr.type);
                    newTr.vector = new float[tr.vector.length];
					System.arraycopy(tr.vector,0,newTr.vector,0,tr.vector.length);
                    newTransforms.add(newTr);
				}
			}
		}
		return newTransforms;
	}

    /**
     * These instance setters change the pose or alpha fields and set dirty so the next
     * calculateTransforms() rebuilds the matrices.
     */
    private void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.dirty = true;
	}
	
	private void setOrientation(float theta, float phi, float psi) {
		this.theta = theta;
		this.phi = phi;
		this.psi = psi;
		this.dirty = true;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
		this.dirty = true;
	}

	/**
	 * Sets the object's own scale factors, applied after rotation in calculateTransforms(); an
	 * unknown ID is logged, and nothing happens before a model with objects exists.
	 */
	public static void setScale(String objID, float scaleX, float scaleY, float scaleZ) {
        if (Lepton.MODEL != null && Lepton.MODEL.objects != null) {
            LeptonObject obj = Lepton.MODEL.objects.get(objID);
            if (obj == null)
                Log.e(TAG, "Invalid object ID in setScale: " + objID);
            else {
                obj.scaleX = scaleX;
                obj.scaleY = scaleY;
                obj.scaleZ = scaleZ;
                obj.dirty = true;
            }
        }
	}

	/**
	 * Drops the Collada list so the Euler pose fields take over, keeping only its scale: the
	 * vector of the last "scale" entry becomes scaleX/Y/Z, so an entry scale (2,2,2) leaves all
	 * three at 2 after the list is cleared.
	 */
	private void deleteColladaTransforms() {
		if (transforms != null) {
            for (int t=0; t<transforms.size(); t++) {
                ColladaTransform tr = transforms.get(t);
				if (tr.type.equals("scale")) {
                    scaleX = tr.vector[0];
                    scaleY = tr.vector[1];
                    scaleZ = tr.vector[2];
				}
			}
			transforms = null;
        }
    }

	/********  walk scene to calculate current transforms (called on rendering) */
	public void calculateAllTransforms(boolean minMaxZ, boolean cameraChanged) {
        if (objID.equals("mri_billboard")) {
            Log.d(TAG, "calcvulateTranssforms 0 " + objID + " alpha=" + alpha + " XYZ=" + x + " " + y + " " + z);
        }
        // Cleared before the walk; calculateTransforms() sets it when an EHL or an object
        // intersecting one is recomputed, so EHL.updateEHLs() below runs at most once per frame.
        EHL.dirties = false;
        // The view-Z range is collected from scratch only when the caller asks for it and the
        // camera moved; transformBoundingBox() widens it during the walk.
        if (minMaxZ && cameraChanged) {
            Lepton.GLOBAL_MIN_Z = Float.POSITIVE_INFINITY;
            Lepton.GLOBAL_MAX_Z = Float.NEGATIVE_INFINITY;
        }
        calculateTransforms(Lepton.MODELVIEW_MATRIX, alpha, dirty, minMaxZ, cameraChanged);
        // Mirrors the whole scene in Y around the floor height Lepton.FLOOR_MIN_Y and recomputes
        // reflectionWorldTransform for the tree from Lepton.SCENE, reusing the localTransforms
        // just built.
        if (Lepton.REFLECTION_ENABLED && Lepton.REFLECTION_VISIBLE && !VR.ACTIVE) {
			// transform whole scene to reflection
			System.arraycopy(Lepton.MODELVIEW_MATRIX, 0, TEMP_MATRIX, 0, 16);
			MatrUtil.translateApply(TEMP_MATRIX, 0, Lepton.FLOOR_MIN_Y, 0);
			MatrUtil.scaleApply(TEMP_MATRIX, 1, -1, 1);
			MatrUtil.translateApply(TEMP_MATRIX,0, -Lepton.FLOOR_MIN_Y, 0);
			// determine minmaxy for reflected scene
            Lepton.SCENE.calculateReflectionTransforms(TEMP_MATRIX);
        }
        if (EHL.dirties)   // can be used in getMinMaxY
            EHL.updateEHLs();
    }

	/**
	 * Recursive per-frame update: this node does work only if it is dirty, the camera changed or
	 * an ancestor was recomputed, while children are always visited because each checks its own
	 * flags. matrix is the parent's world matrix (MODELVIEW_MATRIX at the root) and parentAlpha
	 * the parent's effective alpha.
	 */
	public void calculateTransforms(float[] matrix, float parentAlpha, boolean parentIsDirty, boolean minMaxZ, boolean cameraChanged) {

        if (dirty || cameraChanged || parentIsDirty) {
            /********  recalc local alpha / assumed it is applied linear (yes, in most cases) */
            if (alpha == -1.0) {                      // inherited alpha
				effectiveAlpha = parentAlpha;
			} else {
                // Collada models multiply alpha down the tree and others use the object's own
                // value: alpha 0.5 under a parent at 0.8 gives 0.4 with Collada and 0.5 without.
                if (Lepton.MODEL.COLLADA)
				    effectiveAlpha = alpha * parentAlpha;
				else
					effectiveAlpha = alpha;
			}

			if (billboardMode) {  // billboard mode - only translate is used - all rotations ignored

				/********* transform center by parent matrix and apply to worldTransform */
				float[] res = new float[4];
				float[] xyz = new float[4];
				xyz[0] = x; xyz[1] = y; xyz[2] = z; xyz[3] = 1.0f;        // x,y,z,w
				MatrUtil.multiplyByVec4(res, matrix, xyz);
				MatrUtil.loadTranslate(localTransform, res[0], res[1], res[2]);
				System.arraycopy(localTransform,0, worldTransform,0, 16);

			} else if (dirty) {       // recalc only if there is smth dirty in local geometry

				// The local matrix is rebuilt only for local changes; a camera or parent change
				// alone reuses it and only redoes the world product below. Steps run in this
				// order: translate to x,y,z, rotate about the pivot, own scale, then each Collada
				// entry in list order.
				boolean colladaAnimation = false;

				/********* translate */
				MatrUtil.loadTranslate(localTransform, x, y, z);

				/********* rotate  - regular order is Psi - Theta - Phi */
				boolean rot;
				// Pivot handling and rotation are skipped entirely when all three angles are
				// exactly 0.
				if (theta == 0 && phi == 0 && psi == 0)
					rot = false;
				else
					rot = true;

				if (rot) {  // has rotations
					boolean hasPivot;
					if (pivX == 0 && pivY == 0 && pivZ == 0)
						hasPivot = false;
					else
						hasPivot = true;

					// The pivot shift around the rotations makes them turn about (pivX,pivY,pivZ)
					// instead of the object origin; the fixed order Y (theta), X (phi), Z (psi)
					// decides how combined angles compose.
					if (hasPivot)
						MatrUtil.translateApply(localTransform, pivX, pivY, pivZ);
					if (theta != 0)
						MatrUtil.rotateYApply(localTransform, theta);
					if (phi != 0)
						MatrUtil.rotateXApply(localTransform, phi);
					if (psi != 0)
						MatrUtil.rotateZApply(localTransform, psi);
					if (hasPivot)
						MatrUtil.translateApply(localTransform, -pivX, -pivY, -pivZ);
				}
				
				/*********  scale */
				if (scaleX != 1 || scaleY != 1 || scaleZ != 1)
					MatrUtil.scaleApply(localTransform, scaleX, scaleY, scaleZ);

				/********* apply all collada transforms  (translate rotate scale) */
				if (Lepton.MODEL.COLLADA && transforms != null) {
                    // A running rotate animation rewrites the rotate entries before they are
                    // applied; a true result keeps the object dirty for the next frame.
                    if (startColladaAnimationTime > 0)
						colladaAnimation |= animateColladaAngles();

					for (int t=0; t<transforms.size(); t++) {
                        ColladaTransform tr = transforms.get(t);
						switch (tr.enumType) {
						case TRANSFORM:
                            // This branch needs tempMatrix, which the XML and clone constructors
                            // allocate; the product is copied back into localTransform.
                            MatrUtil.multiply(tempMatrix,localTransform, tr.matrix);
							System.arraycopy(tempMatrix, 0, localTransform, 0, 16);
                            break;
						case TRANSLATE:
							// Translate and scale entries step their own animations first, and any
							// still running keeps dirty set.
							if (tr.startAnimationTime > 0)
                                colladaAnimation |= tr.animate(this);
							MatrUtil.translateApply(localTransform, tr.vector[0], tr.vector[1], tr.vector[2]);
                            break;
						case ROTATE:
                            // A zero angle is skipped, so a placeholder rotate inserted by
                            // getColladaAngles() adds no work.
                            if (tr.vector[3] != 0) {
                                MatrUtil.rotateApply(localTransform, tr.vector[3], tr.vector[0], tr.vector[1], tr.vector[2]);
                            }
                            break;
						case SCALE:
							if (tr.startAnimationTime > 0)
                                colladaAnimation |= tr.animate(this);
							MatrUtil.scaleApply(localTransform, tr.vector[0], tr.vector[1], tr.vector[2]);
                        default:
							break;
						}
					}
				}
				
				Lepton.dirtyMinY = true;  // if scene contains movable object - calc Min Y at the beginning
				parentIsDirty = true;  // so that the children are recalculated too
				dirty = colladaAnimation;  // continue to animate
				dirtyVisibility = true;   // recalc visibility in reflection
			}
			
			/********  if no local dirties, but parent animated - nevertheless MUST be recalculated  */
            if (!billboardMode)
                MatrUtil.multiply4x3(worldTransform, matrix, localTransform);

			// Only a node whose own or ancestor's matrix changed marks EHLs, either itself when it
			// is one or the EHLs it intersects in ehlObject, so calculateAllTransforms() then runs
			// EHL.updateEHLs().
			if (parentIsDirty) {

				if (isEHL) {
					ehl.dirty = true;
					EHL.dirties = true;
				}

				// Object possible intersects one or more EHL
				if (ehlObject != null) {
					for (int j=0; j< ehlObject.size(); j++) {
						LeptonObject ehlObj = ehlObject.elementAt(j);
						ehlObj.ehl.dirty = true;
						EHL.dirties = true;
					}
				}
			}
			
			// recalc world Min Z if camera has moved
			if (minMaxZ && cameraChanged) {
				// Only visible non-EHL meshes widen the global Z range; transformBoundingBox()
				// reads bb, so such objects need their 8 corners set.
				if (hasMesh && !isEHL && effectiveAlpha > 0) {
					this.transformBoundingBox(worldTransform);		
				}
			}
		}
		
		/********  do the same for child objects  */
		if (children != null) {
			int n = children.length;
			for (int j=0; j<n; j++) {
                // parentIsDirty already includes this node's own recomputation, so children of a
                // moved node rebuild their world matrices even when they are clean themselves.
                children[j].calculateTransforms(worldTransform, effectiveAlpha, parentIsDirty, minMaxZ, cameraChanged);
            }
        }
    }

	/*******  recalc world transform for EHL objects */
	public void recalcWorldTransform(float[] matrix) {
		// Builds the model matrix from the root down, without the camera: the recursion fills this
		// object's tempMatrix with the parent's result, then tempMatrix1 = tempMatrix *
		// localTransform is copied into matrix before returning, which frees the shared static
		// tempMatrix1 for the caller's level. A root object just returns its localTransform.
		if (parent != null) {
			parent.recalcWorldTransform(tempMatrix);
            MatrUtil.multiply(tempMatrix1, tempMatrix, localTransform);
			System.arraycopy(tempMatrix1,0, matrix,0, 16);
		} else {
			System.arraycopy(localTransform, 0, matrix, 0, 16);
		}
	}


    /********  walk scene to calculate current world MinZ, MaxZ value   */
	public void calculateMinMaxZ() {
		// Rescans view-space Z over the subtree without recomputing any matrix, so worldTransform
		// must already be current from calculateTransforms().
		Lepton.getTime();		
		Lepton.GLOBAL_MIN_Z = Float.POSITIVE_INFINITY;
        Lepton.GLOBAL_MAX_Z = Float.NEGATIVE_INFINITY;
		this.calculateMinMaxZ(Lepton.MODELVIEW_MATRIX, alpha, dirty);
	}

    /********  walk scene to calculate current world MinZ, MaxZ value   */   
	public void calculateMinMaxZ(float[] matrix, float parentAlpha, boolean parentIsDirty) {
		// Recomputes effective alpha with the same rule as calculateTransforms(), then widens
		// GLOBAL_MIN_Z/MAX_Z with this object's box under its stored worldTransform before
		// visiting children.
		if (alpha == -1.0) {                      // inherited alpha
            effectiveAlpha = parentAlpha;
        } else {
            if (Lepton.MODEL.COLLADA)
                effectiveAlpha = alpha * parentAlpha;  // assumed it is applied linear (yes, in most cases)
			else
				effectiveAlpha = alpha;
		}
		if (hasMesh && !isEHL && effectiveAlpha > 0) {
            transformBoundingBox(worldTransform);
        }
		if (children != null) {
			int n = children.length;
			for (int j=0; j<n; j++)
            	children[j].calculateMinMaxZ(worldTransform, effectiveAlpha, parentIsDirty);
        }
    }
    

	/********  calculate reflection transform */
	private void calculateReflectionTransforms(float[] matrix) {
        // reflectionWorldTransform = mirrored parent matrix * localTransform, passed down so every
        // descendant gets the reflected view that renderScene() and render() use in the reflection
        // pass.
        MatrUtil.multiply4x3(reflectionWorldTransform, matrix, localTransform);
        if (children != null) {
			int n = children.length;
			for (int j=0; j<n; j++)
				children[j].calculateReflectionTransforms(reflectionWorldTransform);
        }
    }

	/********  render object (called from OpenGL thread and inside DrawElements) */
	public void renderScene() {

        // Draw entry point at the scene root: loads this object's world matrix into
        // MODELVIEW_MATRIX, computes its projection product for the current pass, binds VBO slot 0
        // and resets the cached texture IDs to -1 so the first material binds its textures again;
        // du/dv are zeroed only in colour passes.
        if (LeptonRenderer.CHECK_GL_ERROR)
            LeptonRenderer.checkGLError("renderScene 0");

        System.arraycopy(worldTransform,0, Lepton.MODELVIEW_MATRIX,0, 16);
        if (LeptonRenderer.REFLECTION_PASS) {
            MatrUtil.multiply(projectionModelViewMatrix,Lepton.PROJECTION_MATRIX,reflectionWorldTransform);
        } else {
            MatrUtil.multiply(projectionModelViewMatrix,Lepton.PROJECTION_MATRIX,worldTransform);
        }
		LeptonRenderer.setGlobalBufferObject(0, true);

		LightMap.currentlyBoundLightMapTexID = -1;
		LeptonTexture.currentlyBoundTexture = -1;
        if (!LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
            Uniforms.setUniform1f(Uniforms.du, 0);
            Uniforms.setUniform1f(Uniforms.dv, 0);
		}
		
		if (LeptonRenderer.CHECK_GL_ERROR)
			LeptonRenderer.checkGLError("renderScene 1");
		
		/********  render recursively */
		render();

		if (LeptonRenderer.CHECK_GL_ERROR)
			LeptonRenderer.checkGLError("renderScene 2");

	}
	
	/**
	 * Recursive draw of one node and its subtree. It first catches up on work that needs a GL
	 * context (box upload, spherical normals) and hotspot tracking, then walks the materials: each
	 * is skipped, queued as translucent or faded, or drawn at once as opaque, while groupIndex
	 * tracks where its vertices start. Children are drawn afterwards whatever this node's alpha.
	 */
	public void render() {

        boolean projectionModelViewMatrixSet = false;
        /********* recalc minz,maxz for reflection pass */
		if (materialVisibleInReflection == null && hasMesh && !isEHL && effectiveAlpha > 0)
            getMinMaxY();

        /********* re-upload VBO if needed (file loaded after creation ) */
		long uploadSize = 0;
		// A mesh built at runtime (a box) is uploaded on its first render. It allocates a VBO
		// sized to the mesh when vboIndex is 0, and writes at offset 0 of its own buffer, then
		// passes the new location on to its clones.
		if (boxMeshNotLoaded) {
			// Example: a box has 6 vertices of 8 floats, 48 floats, so 192 bytes are uploaded;
			// vertexIndex becomes 0 because the mesh is written at the start of its buffer.
			uploadSize = VERTEX_BUFFER.length*4;      // float
			if (vboIndex == 0)
				vboIndex = allocateVBO((int)uploadSize);
			vertexIndex = 0;
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[vboIndex]);
			GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, (int)uploadSize, FloatBuffer.wrap(VERTEX_BUFFER));
			boxMeshNotLoaded = false;
			if (clones != null) {
				for (int j=0; j<clones.size(); j++) {
					LeptonObject clone = clones.elementAt(j);
					clone.vboIndex = this.vboIndex;
					clone.vertexIndex = this.vertexIndex;
				}
			}
		}

		// Done once per object: the sphere centre is placed at (0,0,-dist) from the current camera
		// distance, and the edited vertices overwrite the mesh's range in its VBO at byte offset
		// vertexIndex*32 (8 floats of 4 bytes per vertex).
		if (Lepton.SPHERICAL_NORMALS && !sphericalNormalsApplied && hasMesh && !isEHL) {

			// apply spherical normals if defined
			if (Lepton.MODEL.sphericalNormalsScale > 0) {
                float dist = LeptonView.CAMERA.dist;
				Log.e(TAG, "Calc sph normals for " + objID + " dist=" + dist);
				sphericalNormals(worldTransform, VERTEX_BUFFER, faces*3, Lepton.MODEL.sphericalNormalsScale, 0, 0, -dist);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[vboIndex]);
				GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vertexIndex*8*4, faces*3*8*4, FloatBuffer.wrap(VERTEX_BUFFER));
				
				// clear mesh to save memory
				if (!this.hasAlphaTriangles())
					VERTEX_BUFFER = null;
				
				sphericalNormalsApplied = true;
			}
		}

		/********* track all tracked hotspots, if any */
		if (!LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW && trackedHotspots != null && trackedHotspots.size() > 0) {
            MatrUtil.multiply(projectionModelViewMatrix,Lepton.PROJECTION_MATRIX,worldTransform);
			for (int k=0; k<trackedHotspots.size(); k++) {
                LeptonHotspot hs = trackedHotspots.elementAt(k);
                trackHotspot(hs);
            }
            projectionModelViewMatrixSet = true;

        }

		/********* track hotspot whose array coordinates requested */
		if (!LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW && Lepton.TRACK_HOTSPOT != null && this.objID.equals(Lepton.TRACK_HOTSPOT.objectID)) {

            MatrUtil.multiply(projectionModelViewMatrix,Lepton.PROJECTION_MATRIX,worldTransform);
			trackHotspot(Lepton.TRACK_HOTSPOT);
            projectionModelViewMatrixSet = true;

			// Counts calls for the single tracked hotspot; trackHotspot() acts only when this
			// counter is a multiple of 3.
			LeptonRenderer.trackCount++;
		}

		/********  if has mesh (material not hidden in Collada) calculating extra transform because of group  */
		if ((hasMesh || isEHL) && effectiveAlpha > 0) {

			/********* create groups and sent to OpenGL (apply composite texures / shaders) */
            int groupIndex = 0;

            // groupIndex is the vertex offset of the current material inside this mesh: each
            // material holds matCnt triangles, so every path, skipped or drawn, adds matCnt*3.
            // With matCount {10, 4}, material 0 starts at vertexIndex and material 1 at
            // vertexIndex+30.
            if (LeptonRenderer.REFLECTION_PASS)
                MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, reflectionWorldTransform);  // reflection
            else if (!projectionModelViewMatrixSet) {
                MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            }

			boolean culled = false;           // current main geometry LOD level culling state (if group_culled - all alpha polies are culled)
            boolean reflectionCulled = false; // culling state of current reflection LOD level

			// Per-object floor-texture offsets, set only for colour passes.
			if (!LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
                Uniforms.setUniform1f(Uniforms.du, du);
                Uniforms.setUniform1f(Uniforms.dv, dv);
            }

			boolean matricesLoaded = false;

			// Hotspot detection draws the whole object in a flat colour that encodes objIndex.
			if (Lepton.DETECT_HOTSPOTS) {
				setObjectColor(objIndex);
			}

			/********* if only this object has to be rendered, others are skipped - for debugging */
			if (RENDER_ONLY == null || (objID.equals(RENDER_ONLY))) {

                // A fully opaque object in the shadow pass is drawn in one call covering all
                // faces, ignoring materials.
                if (Lepton.SHADOW_VISIBLE && LeptonRenderer.RENDER_SHADOW && effectiveAlpha == 1.0f) {
                    // render objects without alpha in one shot
                    Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, projectionModelViewMatrix);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexIndex, faces * 3);
                } else {

                    /********* cover all materials */
                    for (int m = 0; m < matLen; m++) {

                        /********  get current material info */
                        int matIndex = mat[m];
                        int matCnt = matCount[m];
                        // mat[m] indexes MODEL.materials, while matCount, alphaCount and ombbox
                        // are indexed by the position m.
                        LeptonMaterial matRef = Lepton.MODEL.materials.get(matIndex);

                        /**************** properties not checked for clones  */
                        if (matRef.alpha <= 0.01f) { // alpha - skip material
                            groupIndex += matCnt * 3;
                            continue;
                        }

                        /********* check culling.if culled - skip material */
                        if (Lepton.OM_CULL && !isEHL && (ombbox[m].isCulled(this.projectionModelViewMatrix))) {
                            groupIndex += matCnt * 3;
                            continue;
                        }

                        /*********** if has alpha - add to alpha buffer and skip rendering  */
                        boolean hasAlpha = matRef.hasAlpha();                            // material has alpha map or alpha value < 1
                        boolean hasFading = (effectiveAlpha < 1);                        // object has alpha < 1 (someone fades it )

                        // Example: an object fading at effectiveAlpha 0.6 with
                        // RENDER_FADED_AS_ALPHA set goes down the alpha path, not the fading path.
                        if (hasFading && RENDER_FADED_AS_ALPHA) {
                            hasFading = false;   // treate as alpha, despite it is faded
                            hasAlpha = true;
                        }
                        // if hotspots are allowed behind translucent objects and this objects has alpha - skip rendering always
                        if (Lepton.DETECT_HOTSPOTS && LeptonRenderer.ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT && (hasAlpha || hasFading)) {
                            groupIndex += matCnt * 3;
                            continue;
                        }

                        // alphaTriCount is the number of leading triangles of the material already
                        // sent to the alpha batch; the opaque draw below starts after them.
                        int alphaTriCount = 0;
                        boolean doRender = false;
                        // hotspot detect mode can't sort alphas -> render alpha as opaque
                        if (Lepton.DETECT_HOTSPOTS)
                            doRender = true;
                        else if (! hasAlpha && ! hasFading)             // object has no alpha and fading - render as opaque
                            doRender = true;
                        // Nothing is queued in the reflection pass, so translucent and faded
                        // materials are left out of the reflection.
                        if (!doRender && !LeptonRenderer.REFLECTION_PASS) {
                            if (hasAlpha) {

                                // alphaCount[m] gives how many leading triangles of the material
                                // are translucent, -1 meaning unknown. Example: matCnt 10 with
                                // alphaCount[m] 3 queues 9 vertices from vertexIndex+groupIndex as
                                // alpha and draws the other 7 triangles opaque from 9 vertices
                                // further on, or queues them too when the object is fading.
                                if (Lepton.DETECT_FAKE_ALPHA) {  // autodetected opaque polygons
                                    if (alphaCount != null && alphaCount[m] != -1) {
                                        if (alphaCount[m] > 0) {   // this triangle count is alpha
                                            LeptonRenderer.addAlphaBatch(this, matRef, vertexIndex + groupIndex, alphaCount[m] * 3, effectiveAlpha, isEHL, culled, reflectionCulled);
                                        }
                                        // add nontranslucent triangles (if exists) to the opaque;
                                        if (matCnt-alphaCount[m] > 0) {       // some polygons are not alpha - render opaque or add to alpha buffer
                                            alphaTriCount = alphaCount[m];  // skip first alpha triangles
                                            if (hasFading) {      // add faded to alpha buffer
                                                int fakeAlphaFadingCount = matCnt-alphaTriCount;
                                                if (fakeAlphaFadingCount > 0)
                                                    LeptonRenderer.addAlphaBatch(this, matRef, vertexIndex+groupIndex + alphaTriCount*3, fakeAlphaFadingCount * 3, effectiveAlpha, isEHL, culled, reflectionCulled);
                                            } else {
                                                doRender = true;
                                            }
                                        }
                                    } else {       // no fake alpha or it is final mesh with already sorted polygons
                                        LeptonRenderer.addAlphaBatch(this, matRef, vertexIndex + groupIndex, matCnt*3, effectiveAlpha, isEHL, culled, reflectionCulled);  // in this case all alpha polygons together with opaque(fading) placed to the alpha buffer
                                    }
                                } else  {  // simply add the whole material to alpha buffer, even if it is not
                                    if (!Lepton.RENDER_OPAQUE_ONLY) {       // if UI in performance mode - skip translucent
                                        LeptonRenderer.addAlphaBatch(this, matRef, vertexIndex + groupIndex, matCnt * 3, effectiveAlpha, isEHL, culled, reflectionCulled);
                                    }
                                }
                            }
                            // faded material without alpha goes to the fading buffer
                            if (hasFading && !hasAlpha) {
                                LeptonRenderer.addFadingBatch(this, matRef, vertexIndex + groupIndex, matCnt * 3, effectiveAlpha, isEHL, culled, reflectionCulled);
                            }
                        }


                        /*********** if opaque - render it here */

                        // if detecting hotspots always process polygons immediately because we render hotspot colors set by shader as emission
                        if (doRender) {

                            // Material state is set only in colour passes; hotspot, depth and
                            // shadow passes keep their own shader state.
                            if (!Lepton.DETECT_HOTSPOTS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW)
                                matRef.setMaterialProperties(this.effectiveAlpha, this);

                            // Matrices are uploaded once per object, on its first drawn material;
                            // uniform location 0 receives the projection product.
                            if (!matricesLoaded) {
                                Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);
                                if (!LeptonRenderer.RENDER_SHADOW) {
                                    // The reflection pass uses reflectionObjectTransform, the
                                    // scene-space matrix left by getMinMaxY() or getMinMaxXYZ(),
                                    // as model-view.
                                    if (LeptonRenderer.REFLECTION_PASS)
                                        Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, reflectionObjectTransform);
                                    else if (!LeptonMaterial.SCENE_UNLIT)
                                        Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, worldTransform);
                                }
                                matricesLoaded = true;
                            }

                            // Face culling is turned off for materials whose backface flag is set.
                            if (Lepton.DETECT_HOTSPOTS) {
                                LeptonMaterial.enableCullFace(!matRef.backface);

                            }

                            if (isEHL) {  // RENDER OPAQUE EHL
                                if (ehlReady && (RENDER_ONLY == null || RENDER_ONLY.equals(objID)) && Lepton.RENDER_EHL) {
                                    // todo in future unite alpha and opaque EHL into one call to avoid double calculation in vertex shader
                                    LeptonRenderer.checkGLError("onDrawFrame 3.1.3");
                                    ehl.render();
                                    LeptonRenderer.checkGLError("onDrawFrame 3.1.4");
                                }
                            } else {      // NOT EHL - RENDER OPAQUE TRIANGLES + FADING
                                if (RENDER_ONLY == null || (RENDER_ONLY.equals(objID))) {
                                    if (!Lepton.RENDER_ALPHA_ONLY) {
                                        // Binds this mesh's VBO slot, then draws the non-alpha
                                        // part of the material; the statistics below count it even
                                        // when RENDER_ALPHA_ONLY suppresses the draw.
                                        LeptonRenderer.setGlobalBufferObject(vboIndex, false);                // check, may be it is already set
                                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexIndex + groupIndex + alphaTriCount*3, (matCnt-alphaTriCount) * 3);
                                    }
                                    if (LeptonRenderer.REFLECTION_PASS)
                                        Lepton.REFL_TRI_COUNT += (matCnt-alphaTriCount);
                                    else
                                        Lepton.TRI_COUNT += (matCnt-alphaTriCount);           // statistics only
                                    Lepton.BATCH_COUNT++;
                                }
                            }
                        }
                        groupIndex += matCnt * 3;

                    }
                }
			}
		}
		
		/********  if children define, render children  */
		if (children != null) {
			int n = children.length;
			for (int j=0; j<n; j++) {
				children[j].render();
			}
		}
    }
    
    /***
     *  render single per-material batch
     * @param alphaBatch - reference to batch structure
     * @param materials  - true if rendering translucent, false - if opaque
     */
  	public void renderBatch(LeptonRenderer.AlphaBatch alphaBatch, boolean materials) {

        // Draws one batch queued by render(). It sets the pick colour, full material state
        // (materials true and not a depth pass) or just face culling, then the object's matrices
        // as last computed by render(), and draws alphaBatch.length vertices from
        // alphaBatch.offset in the owner's VBO, counting length/3 triangles.
        if (Lepton.DETECT_HOTSPOTS) {
            LeptonObject object = alphaBatch.object;
            setObjectColor(objIndex);
        } else if (materials && !Lepton.DETECT_HOTSPOTS && !LeptonRenderer.RENDER_DEPTH){
            alphaBatch.mat.setMaterialProperties(alphaBatch.effectiveAlpha, alphaBatch.object);
        } else
            LeptonMaterial.enableCullFace(!alphaBatch.mat.backface);

        // Texture offsets are set only together with material state.
        if (materials)
        {
            Uniforms.setUniform1f(Uniforms.du, du);
            Uniforms.setUniform1f(Uniforms.dv, dv);
        }
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, projectionModelViewMatrix);
		if (!LeptonMaterial.SCENE_UNLIT) {
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, worldTransform);
        }

        if (alphaBatch.isEHL) {
		    if (RENDER_ONLY == null || RENDER_ONLY == alphaBatch.object.objID) {                // debugging render one specified object
                alphaBatch.object.ehl.render();
            }
        } else {
            if (RENDER_ONLY == null || RENDER_ONLY == alphaBatch.object.objID) {
                LeptonRenderer.setGlobalBufferObject(alphaBatch.object.vboIndex, false);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, alphaBatch.offset, alphaBatch.length);
                Lepton.ALPHA_TRI_COUNT += alphaBatch.length/3;
                Lepton.BATCH_COUNT++;
            }
        }
	}

	/**
	 * Widens Lepton.GLOBAL_MIN_Z/MAX_Z with the view Z of each of the 8 bounding-box corners under
	 * MATRIX.
	 */
	private void transformBoundingBox(float[] MATRIX) {
		for (int j=0; j<8; j++) {
			float Z = MatrUtil.multiplyByVecZ(MATRIX, bb[j]);
			if (Z < Lepton.GLOBAL_MIN_Z)
                Lepton.GLOBAL_MIN_Z = Z;
            if (Z > Lepton.GLOBAL_MAX_Z)
                Lepton.GLOBAL_MAX_Z = Z;
		}
	}

	/**
	 * Pixel position returned by screenCoords() and screenCoords2().
	 */
	class ScreenCoords {
	    public int x, y;
    }


	/**
	 * Projects a local point to pixels, leaving room for the toolbar: x = round((ndcX+1)/2*width),
	 * and y is flipped from GL's upward axis over the height minus TOOLBAR_HEIGHT, plus 1.
	 * Example: width 1080, height 1920, toolbar 120 give h = 1800, so ndc (0,0) maps to (540,
	 * 1021) and ndcY = 1 to y = 121.
	 */
	public ScreenCoords screenCoords(float x, float y, float z) {

        ScreenCoords p = null;

        float[] res = new float[3];
        float[] xyz = new float[] { x, y, z };

		// render() computes the product only for visible meshes or for hotspot tracking, so it is
		// recomputed here when effectiveAlpha is 0.
		if (effectiveAlpha == 0)
            MatrUtil.multiply(projectionModelViewMatrix,Lepton.PROJECTION_MATRIX,worldTransform);

        MatrUtil.multiplyProjectionByVec3(res, projectionModelViewMatrix, xyz);
        p = new ScreenCoords();
        p.x = Math.round((res[0] + 1.0f) / 2.0f * LeptonRenderer.framebufferWidth);
        int h = LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT;
        p.y = LeptonRenderer.framebufferHeight - Math.round((res[1] + 1.0f) / 2.0f * h) + 1;

        return p;
    }


	/**
	 * Same mapping over the full framebuffer height using the cached projection product as is:
	 * ndcY = 1 gives y = 1 and ndcY = -1 gives height + 1. Results may fall outside the screen,
	 * which trackHotspot() checks for.
	 */
	public ScreenCoords screenCoords2(float x, float y, float z) {

        ScreenCoords p = null;

        float[] res = new float[3];
        float[] xyz = new float[] { x, y, z };

        MatrUtil.multiplyProjectionByVec3(res, projectionModelViewMatrix, xyz);
        p = new ScreenCoords();
        p.x = Math.round((res[0] + 1.0f) / 2.0f * LeptonRenderer.framebufferWidth);
        int h = LeptonRenderer.framebufferHeight;
        p.y = LeptonRenderer.framebufferHeight - Math.round((res[1] + 1.0f) / 2.0f * h) + 1;

        return p;
    }


    /****************************************************************************************
    *************  Drawing with unique colors - Material / Mesh - to determine visible material, object or HS that located there from screen coordinates
    ****************************************************************************************/


	public static void setObjectColor(int n) {
		// Encodes n in a flat colour for picking. Without FBO, the low 9 bits become three 3-bit
		// channels moved to the top of each byte: n = 77 (binary 1001101) gives b = 5<<5 = 160, g
		// = 1<<5 = 32, r = 1<<5 = 32, each divided by 255. Alpha carries n/255 in both modes, with
		// RGB zero in FBO mode, and texturing, lighting, filtering and blending are switched off
		// so the written pixel is exactly this colour.
		float r,g,b;
		if (LeptonHotspot.USE_FBO) {
            r=b=g=0;
            float f = (float)n/255;
		} else {
            b = (float)((n & 7) << 5) / 255;
            g = (float)((n>>3 & 7) << 5) / 255;
            r = (float)((n>>6 & 7) << 5 )/ 255;
		}
		float a = n / 255.0f;

        Uniforms.setUniform4f(Uniforms.color, r, g, b, a);
        Uniforms.setUniform1i(Uniforms.isTextured,0);
        Uniforms.setUniform1i(Uniforms.isLit,0);
        Uniforms.setUniform1i(Uniforms.isFiltered,0);

		// disable blending
		GLES20.glDisable(GLES20.GL_BLEND);
	}


    // calculate hotspot position by tracking it till object disappears either from frustum or alpha=1 changes to < 1
	private void trackHotspot(LeptonHotspot hotspot) {

		// Reports a hotspot's screen position, acting only when LeptonRenderer.trackCount is a
		// multiple of 3. Off-screen positions are dropped without touching the last position;
		// otherwise a report goes out when the pixel differs from lastHotspotX/Y, or every time
		// while TRACKED_HOTSPOT_Z is set, divided by scaledDensity when UI.USE_SCALED_DENSITY is
		// on.
		if ((LeptonRenderer.trackCount % 3) == 0) {                         // each x-th triangle
			
			ScreenCoords scrCoords = this.screenCoords2(hotspot.x, hotspot.y, hotspot.z);         // get it with outside of screen for receive uv < 0 or > 1

			if (scrCoords.x < 0 || scrCoords.x > LeptonRenderer.framebufferWidth || scrCoords.y < 0 || scrCoords.y > LeptonRenderer.framebufferHeight)
				return;

			// report to client if hotspot has changed position
			if ((scrCoords.x != lastHotspotX || scrCoords.y != lastHotspotY || LeptonRenderer.TRACKED_HOTSPOT_Z)) {

				float scalex = 1.0f;
				float scaley = 1.0f;

				// scale to UI Coords
				if (UI.USE_SCALED_DENSITY) {
					scalex = Lepton.scaledDensity;
					scaley = Lepton.scaledDensity;
				}
				// Lepton.TRACK_HOTSPOT fires a script event "trackHotspot('id',x,y)" at once; any
				// other hotspot is appended as "id x y " plus its view Z when requested to
				// trackedHotspotsList, skipped when that list is null.
				if (hotspot == Lepton.TRACK_HOTSPOT) {      // first version - HS returned in the 'potition' event

					String event = "trackHotspot('" + hotspot.hotspotID + "'," + (scrCoords.x / scalex) + "," + (scrCoords.y / scaley) + ")";
					UI.fireEvent(event);
					UI.postSceneChange();
					
				} else {                    // simplified version - list of tracked hotspots returned in the 'update' even
					
					if (LeptonRenderer.trackedHotspotsList != null){
						LeptonRenderer.trackedHotspotsList.append(hotspot.hotspotID).append(" ").append(scrCoords.x / scalex).append(" ").append(scrCoords.y / scaley).append(" ");
						if (LeptonRenderer.TRACKED_HOTSPOT_Z) {
							float Z = MatrUtil.multiplyByXYZ_Z(worldTransform, hotspot.x, hotspot.y, hotspot.z);
							LeptonRenderer.trackedHotspotsList.append(Z).append(" ");
						}
					}
				}
				lastHotspotX = scrCoords.x;           // to avoid update events if hotspot has not moved
				lastHotspotY = scrCoords.y;
			}
		}
	}


	/****************************************************************************************
	 *************  Spherical normals  ******************************************************
	 ****************************************************************************************/

	private void sphericalNormals(float[] matrix, float[] mesh, int vertCount, float scale, float snX, float snY, float snZ) {

		// Bends each vertex normal toward the direction from the sphere centre (snX,snY,snZ) to
		// the vertex, using the 8-float layout x y z u v nx ny nz from offset 0. Both square roots
		// are approximated: 2g/(g^2+m^2) is close to 1/m when the guess g is close to the length
		// m.
		for (int j=0; j<vertCount; j++) {
			int offset = j*8;

			/*************** calc vertex point and distance to the sphere centre */
            MatrUtil.multiplyByVec3(xyz, matrix, mesh, offset);
			float sdx = xyz[0] - snX;
			float sdy = xyz[1] - snY;
			float sdz = xyz[2] - snZ;
			float mag2 = sdx*sdx + sdy*sdy + sdz*sdz;
			
			/*******  scale normal for sphere centre - normally we are inside  */
			
			// square root
			float guess = 0.618034f * (Math.abs(sdx)+Math.abs(sdy)+Math.abs(sdz));      // just for 13% less error than an arbitrary guess)
			float ssc = (guess+guess)*scale / (guess*guess+mag2);
			mesh[offset+5] += ssc * sdx;
			mesh[offset+6] += ssc * sdy;
			mesh[offset+7] += ssc * sdz;
			
			// normalize
			mag2 = mesh[offset+5]*mesh[offset+5] + mesh[offset+6]*mesh[offset+6] + mesh[offset+7]*mesh[offset+7];
			// One Newton step refines a length guess starting at (1+scale)*0.75, then the same
			// reciprocal trick rescales the normal to about length 1. Example: scale 1 and a
			// normal of length 2 (mag2 4): g = 1.5, then (2.25+4)/3 = 2.083, then 4.167/(4.34+4) =
			// 0.4996, close to 1/2.
			guess = (1+scale)*0.75f;
			guess = (guess*guess+mag2) / (guess+guess);
			guess = (guess+guess) / (guess*guess + mag2);
			mesh[offset+5] *= guess;
			mesh[offset+6] *= guess;
			mesh[offset+7] *= guess;
		}
	}
	
	/**
	 * True if any material of the mesh has alpha below 1, swap textures, or a texture with an
	 * alpha channel.
	 */
	public boolean hasAlphaTriangles() {
		for (int j=0; j<matLen; j++) {
            LeptonMaterial mat = Lepton.MODEL.materials.get(this.mat[j]);
			if (mat.alpha < 1 || mat.hasSwaps || (mat.texture != null && mat.texture.hasAlpha))
				return true;
		}
		return false;
	}



    /******************************************************************************************************************
     * Support methods for modification of object's parameters without applying modifications to all similar objects  *
     ******************************************************************************************************************/

    public static void setPosition(String objID, float x, float y, float z) {
        // Moves an object by ID. Under CONSISTENT_Z the z value is negated as the XML loader does,
        // so a caller's z = 5 is stored as -5; for Collada models the Collada list is dropped,
        // keeping its scale, so the new Euler pose is what calculateTransforms() uses.
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj != null) {
            obj.x = x;
            obj.y = y;
            if (Lepton.CONSISTENT_Z)
                obj.z = -z;
            else
                obj.z = z;
            obj.dirty = true;
            if (Lepton.MODEL.COLLADA)
                obj.deleteColladaTransforms();
        } else
            Log.e(TAG, "setPosition: invalid object ID: " + objID);
    }

    /**
     * Same for angles: theta is negated under CONSISTENT_Z, matching the loader's handedness
     * conversion, and Collada transforms are dropped.
     */
    public static void setOrientation(String objID, float theta, float phi, float psi) {
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj != null) {
            obj.theta = theta;
            if (Lepton.CONSISTENT_Z)
                obj.theta = -theta;
            obj.phi = phi;
            obj.psi = psi;
            obj.dirty = true;
            if (Lepton.MODEL.COLLADA)
                obj.deleteColladaTransforms();
        } else
            Log.e(TAG, "setOrientation: invalid object ID: " + objID);
    }

    // In 3D scenes the alpha may have two effects: transparency(if in material) or fading (if in object)
    public static void setAlpha(String objID, float alpha) {
        // Passing -1 makes the object inherit its parent's effective alpha again.
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj != null) {
            obj.setAlpha(alpha);
        } else
            Log.e(TAG, "setAlpha: invalid object ID: " + objID);
    }

    /**
     * Refuses a newObjID already in use; otherwise the clone constructor copies the object and its
     * subtree under the same parent.
     */
    public static void copyObject(String objID, String newObjID) {
        LeptonObject newobj = Lepton.MODEL.objects.get(newObjID);
        if (newobj != null) {
            UI.printError("Non-unique new object ID " + newObjID + " in lepton.copyObject()");
            return;
        }
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        Log.e(TAG, "copyObject:  object ID: " + objID + " newObjID=" + newObjID);
        if (obj != null)
            new LeptonObject(obj, obj.parent, newObjID);
        else
            Log.e(TAG, "copyObject: invalid object ID: " + objID);
    }
    
    /**
     * Writes position (x, 0, z) and texture coordinates; the normal slots 5..7 keep the 0 of the
     * freshly allocated array.
     */
    private void addBoxVertex(float x, float z, float u, float v) {
    	Log.e(TAG, "addBoxVertex " + x + " 0.0 " + z + "   " + u + " " + v);
    	VERTEX_BUFFER[trindex  ] = x;
    	VERTEX_BUFFER[trindex+1] = 0;
    	VERTEX_BUFFER[trindex+2] = z; 
    	VERTEX_BUFFER[trindex+3] = u;
    	VERTEX_BUFFER[trindex+4] = v;
    	trindex += 8;
    }
 
    /**
     * Updates the box with this ID, or creates a runtime scene object and builds it.
     */
    public static void boxObject(String objID, int widthcm, int depthcm, float bgR, float bgG, float bgB, float textR, float textG, float textB, String text, String font, int fontSize){
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj != null) {
        	obj.setBoxAttrs(widthcm, depthcm, bgR, bgG, bgB, textR, textG, textB, text, font, fontSize);
        }
        else{
            LeptonObject newObj = new LeptonObject(objID);
            newObj.setBoxAttrs(widthcm, depthcm, bgR, bgG, bgB, textR, textG, textB, text, font, fontSize);
            Log.w(TAG, " Box object created " + newObj);
        }
    }

    /**
     * Builds or updates a flat box in the XZ plane at y = 0. The material is created only on the
     * first call, later calls change just its background colour; the 2-triangle mesh, bounding
     * box, culling box and single-material tables are rebuilt only on a size change, and
     * boxMeshNotLoaded makes render() upload them next frame.
     */
    public void setBoxAttrs(int widthcm, int depthcm, float bgR, float bgG, float bgB, float textR, float textG, float textB, String text, String font, int fontSize)
    {
    	Log.d(TAG, "setBoxAttrs");
    	
    	// todo - if call from ActionParser - update material and return
    	if (this.boxMaterial == null) {
        	this.boxMaterial = new LeptonMaterial(widthcm, depthcm, bgR, bgG, bgB, textR, textG, textB, text, font, fontSize);
        } else {
        	// update background color of the existing material (text not implemented !!!)
        	boxMaterial.r = bgR;      
        	boxMaterial.g = bgG;
        	boxMaterial.b = bgB;
        }
    	// create mesh here
    	if (widthcm != this.width || depthcm != this.depth) {
    		this.faces = 2;
    		this.vertices = 6;
    		this.VERTEX_BUFFER = new float[vertices*8];
    		this.width = widthcm;
    		this.depth = depthcm;
    		
    		float x = widthcm / 2;
    		float z = depthcm / 2;

            this.trindex = 0;
            // Two triangles cover the rectangle, (-x,-z),(x,-z),(-x,z) and (x,-z),(x,z),(-x,z),
            // with UVs from the material's box texture corners.
            addBoxVertex(-x, -z, boxMaterial.boxmatU0, boxMaterial.boxmatV0);
            addBoxVertex( x, -z, boxMaterial.boxmatU1, boxMaterial.boxmatV0);
            addBoxVertex(-x,  z, boxMaterial.boxmatU0, boxMaterial.boxmatV1);

            addBoxVertex( x, -z, boxMaterial.boxmatU1, boxMaterial.boxmatV0);
            addBoxVertex( x,  z, boxMaterial.boxmatU1, boxMaterial.boxmatV1);
            addBoxVertex(-x,  z, boxMaterial.boxmatU0, boxMaterial.boxmatV1);

    		this.minXYZ = new float[] {-x,0, -z};
    		this.maxXYZ = new float[] {x,0, z};

    		// bb holds the 8 box corners used by the Z and floor range walks; with Y fixed at 0
    		// they coincide in pairs.
    		this.bb = new float[8][];
    		bb[0] = new float[] {minXYZ[0], minXYZ[1], maxXYZ[2]};
    		bb[1] = new float[] {minXYZ[0], minXYZ[1], minXYZ[2]};
    		bb[2] = new float[] {minXYZ[0], maxXYZ[1], maxXYZ[2]};
    		bb[3] = new float[] {minXYZ[0], maxXYZ[1], minXYZ[2]};
    		bb[4] = new float[] {maxXYZ[0], minXYZ[1], maxXYZ[2]};
    		bb[5] = new float[] {maxXYZ[0], minXYZ[1], minXYZ[2]};
    		bb[6] = new float[] {maxXYZ[0], maxXYZ[1], maxXYZ[2]};
    		bb[7] = new float[] {maxXYZ[0], maxXYZ[1], minXYZ[2]};
    		
    		this.ombbox = new BoundingBox[1];
    		this.ombbox[0] = new BoundingBox();
            this.ombbox[0].minX = -x;
            this.ombbox[0].maxX =  x;
            this.ombbox[0].minZ = -z;
            this.ombbox[0].maxZ =  z;

    		// One material with 2 triangles, so render() draws 6 vertices from vertexIndex.
    		this.matLen = 1;
    		this.matCount = new int[1];
    		this.matCount[0] = 2;
    		this.mat = new int[1];
    		this.mat[0] = boxMaterial.index;

    		this.hasMesh = true;
    		this.boxMeshNotLoaded = true;
    	}
    }
    
    /**
     * args[1] is the object ID; an existing object is updated, otherwise a runtime scene object is
     * created.
     */
    public static void boxObjectTex(String[] args) {
    	String objID = args[1];
        LeptonObject obj = Lepton.MODEL.objects.get(objID);
        if (obj != null) {
        	obj.setBoxTexAttrs(args);
        	obj.clones = null;     // cloned objects are not updated - to prevent continuous recursive search
        }
        else{
            LeptonObject newObj = new LeptonObject(objID);
        	
            newObj.setBoxTexAttrs(args);
            Log.w(TAG, " Box object created " + newObj);
        }
    }

    public void setBoxTexAttrs(String[] args)
    {
    	// Argument layout: [2] material name, [3] width, [4] depth, [5] image name or "#rrggbb",
    	// [6..9] u0 v0 u1 v1 where "undefined" means 0, 0, 1, 1, and [10] "true" for a floor.
    	String objID = args[1];
    	String matID = args[2];
    	float width  = Float.parseFloat(args[3]);
    	float depth  = Float.parseFloat(args[4]);
    	String image = args[5];
    	float u0;
    	if (args[6].equals("undefined")) u0 = 0;
    	else u0 = Float.parseFloat(args[6]);
    	float v0;
    	if (args[7].equals("undefined")) v0 = 0;
    	else v0 = Float.parseFloat(args[7]);
    	float u1;
    	if (args[8].equals("undefined")) u1 = 1;
    	else u1 = Float.parseFloat(args[8]);
    	float v1;
    	if (args[9].equals("undefined")) v1 = 1;
    	else v1 = Float.parseFloat(args[9]);
    	isFloor = args[10].equals("true");
    	
    	// todo - if call from ActionParser - update material and return
    	if (this.boxMaterial == null) {
            // An existing material with this name is reused, so boxes naming the same material
            // share it. A "#rrggbb" image sets the colour instead of a texture: "#FF8000" gives r
            // = 1.0, g = 128/255 = 0.502, b = 0; this happens only on the call that gives the box
            // its material.
            LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
            if (mat == null)
                mat = new LeptonMaterial(matID);
            this.boxMaterial = mat;
            if (image.indexOf("#") == 0) {
            	mat.r = (float)Integer.parseInt(image.substring(1,3), 16) / 255.0f;
            	mat.g = (float)Integer.parseInt(image.substring(3,5), 16) / 255.0f;
            	mat.b = (float)Integer.parseInt(image.substring(5,7), 16) / 255.0f;
            	image = null;
            	// todo create 32x32 texture of this color
            }

            Log.w(TAG, "Box objectTex material is created");
        }

    	// The texture is recreated only when a different image name arrives.
    	if (image != null && (boxMaterial.imageName == null || !boxMaterial.imageName.equals(image))) {
        	// update image texture if different image provided
    		boxMaterial.imageName = image;           
    		boxMaterial.createTexture();
    	}
    	
    	// create mesh here
    	if (width != this.boxTexWidth || depth != this.boxTexDepth) {
    		this.faces = 2;
    		this.vertices = 6;
    		this.VERTEX_BUFFER = new float[vertices*8];
    		this.boxTexWidth = width;
    		this.boxTexDepth = depth;
    		
    		float x = this.boxTexWidth / 2;
    		float z = this.boxTexDepth / 2;

    		this.trindex = 0;
    		addBoxVertex(-x, -z, u0, v0);
    		addBoxVertex( x, -z, u1, v0);
    		addBoxVertex(-x,  z, u0, v1);

    		addBoxVertex( x, -z, u1, v0);
    		addBoxVertex( x,  z, u1, v1);
    		addBoxVertex(-x,  z, u0, v1);

    		this.minXYZ = new float[] {-x,0, -z};
    		this.maxXYZ = new float[] {x,0, z};
            
    		this.bb = new float[8][];
    		bb[0] = new float[] {minXYZ[0], minXYZ[1], maxXYZ[2]};
    		bb[1] = new float[] {minXYZ[0], minXYZ[1], minXYZ[2]};
    		bb[2] = new float[] {minXYZ[0], maxXYZ[1], maxXYZ[2]};
    		bb[3] = new float[] {minXYZ[0], maxXYZ[1], minXYZ[2]};
    		bb[4] = new float[] {maxXYZ[0], minXYZ[1], maxXYZ[2]};
    		bb[5] = new float[] {maxXYZ[0], minXYZ[1], minXYZ[2]};
    		bb[6] = new float[] {maxXYZ[0], maxXYZ[1], maxXYZ[2]};
    		bb[7] = new float[] {maxXYZ[0], maxXYZ[1], minXYZ[2]};
    		
    		this.ombbox = new BoundingBox[1];
    		this.ombbox[0] = new BoundingBox();
            this.ombbox[0].minX = -x;
            this.ombbox[0].maxX =  x;
            this.ombbox[0].minZ = -z;
            this.ombbox[0].maxZ =  z;

    		this.matLen = 1;
    		this.matCount = new int[1];
    		this.matCount[0] = 2;
    		this.mat = new int[1];
    		this.mat[0] = boxMaterial.index;
    		Log.w(TAG, "Box objectTex material mat[0]=" + mat[0]);

    		this.hasMesh = true;
    		this.boxMeshNotLoaded = true;
    	}
    }



    /**
     * With only false the shader goes to the whole subtree, with only true just to this object.
     */
    public void setShader(ShaderPostProc sh, boolean only) {
        this.shader = sh;
        if (children != null && !only) {
            int n = children.length;
            for (int j=0; j<n; j++) {
				children[j].setShader(sh, only);
            }
        }
    }

    /**
     * Scene-space bounds of visible meshes, without the camera; see the overload for ignoreFading.
     */
    public static void getMinMaxXYZ() {
        getMinMaxXYZ(false);
    }

    /**
     * Resets the six floor bounds to empty (+inf/-inf) and walks from Lepton.SCENE with an
     * identity matrix, so the bounds are in scene space.
     */
    public static void getMinMaxXYZ(boolean ignoreFading) {

        Lepton.FLOOR_MIN_X = Float.POSITIVE_INFINITY;
        Lepton.FLOOR_MAX_X = Float.NEGATIVE_INFINITY;
        Lepton.FLOOR_MIN_Y = Float.POSITIVE_INFINITY;
        Lepton.FLOOR_MAX_Y = Float.NEGATIVE_INFINITY;
        Lepton.FLOOR_MIN_Z = Float.POSITIVE_INFINITY;
        Lepton.FLOOR_MAX_Z = Float.NEGATIVE_INFINITY;

        MatrUtil.loadIdentity(TEMP_MATRIX);
        Lepton.SCENE.getMinMaxXYZ(TEMP_MATRIX, ignoreFading);
    }

    /**
     * reflectionObjectTransform accumulates the object-to-scene matrix down the tree and is kept
     * for the reflection pass. With ignoreFading only fully opaque meshes (effectiveAlpha exactly
     * 1) count, and it is forced off while FADE_ALL_ALPHA is below 1; effectiveAlpha comes from
     * the last calculateTransforms().
     */
    public void getMinMaxXYZ(float[] MATRIX, boolean ignoreFading) {

        if (LeptonRenderer.FADE_ALL_ALPHA < 1)
            ignoreFading = false;

        MatrUtil.multiply(reflectionObjectTransform, MATRIX, localTransform);

        if (hasMesh && !isEHL && (ignoreFading ? effectiveAlpha==1 : effectiveAlpha > 0)) {

            for (int j=0; j<8; j++) {
				MatrUtil.multiplyByVec(minMaxXYZ, reflectionObjectTransform, bb[j]);
                if (minMaxXYZ[0] < Lepton.FLOOR_MIN_X)
                    Lepton.FLOOR_MIN_X = minMaxXYZ[0];
                else if (minMaxXYZ[0] > Lepton.FLOOR_MAX_X)
                    Lepton.FLOOR_MAX_X = minMaxXYZ[0];

                if (minMaxXYZ[1] < Lepton.FLOOR_MIN_Y)
                    Lepton.FLOOR_MIN_Y = minMaxXYZ[1];
                else if (minMaxXYZ[1] > Lepton.FLOOR_MAX_Y) {
                    Lepton.FLOOR_MAX_Y = minMaxXYZ[1];
                }

                if (minMaxXYZ[2] < Lepton.FLOOR_MIN_Z)
                    Lepton.FLOOR_MIN_Z = minMaxXYZ[2];
                else if (minMaxXYZ[2] > Lepton.FLOOR_MAX_Z)
                    Lepton.FLOOR_MAX_Z = minMaxXYZ[2];
            }
        }

        // call children with this object transform object required for dulicated object by different transforms
        if (children != null) {
            int n = children.length;
            for (int j=0; j<n; j++)
                children[j].getMinMaxXYZ(reflectionObjectTransform, ignoreFading);
        }

    }


    /********  walk scene to calculate min value of MinY in reflection transform   */
	public static void getMinMaxY() {
        // Same scene-space walk for Y only, into LeptonRenderer.GLOBAL_MIN_Y/MAX_Y; it also
        // refreshes the reflection visibility of objects that moved.
        LeptonRenderer.GLOBAL_MIN_Y = Float.POSITIVE_INFINITY;
        LeptonRenderer.GLOBAL_MAX_Y = Float.NEGATIVE_INFINITY;

		MatrUtil.loadIdentity(LeptonRenderer.TEMP_MATRIX);
		Lepton.SCENE.getMinMaxY(LeptonRenderer.TEMP_MATRIX);  // recalc world bounding boxes to compute coord of the floor
	}

	public void getMinMaxY(float[] MATRIX) {

        MatrUtil.multiply(reflectionObjectTransform, MATRIX, localTransform);
        if (hasMesh && !isEHL && effectiveAlpha > 0) {

            for (int j = 0; j < 8; j++) {
                float Y = MatrUtil.multiplyByVecY(reflectionObjectTransform, bb[j]);
                if (Y < LeptonRenderer.GLOBAL_MIN_Y)      // min and max Y for reflection are computed in reflected world
                    LeptonRenderer.GLOBAL_MIN_Y = Y;
                else if (Y > LeptonRenderer.GLOBAL_MAX_Y)
                    LeptonRenderer.GLOBAL_MAX_Y = Y;
            }

            // Recomputed only after calculateTransforms() rebuilt the local matrix: each material
            // whose culling box reaches the reflected band is flagged, and one such material makes
            // the whole object visible in reflection.
            if (dirtyVisibility) {                            // object has been moved - need to recalc visibility
                dirtyVisibility = false;
                if (hasMesh && !isEHL) {
                    visibleInReflection = false;
                    materialVisibleInReflection = new boolean[this.matLen];
                    for (int m = 0; m < this.matLen; m++) {
                        materialVisibleInReflection[m] = false;
                        if (isVisibleInReflection(reflectionObjectTransform, ombbox[m])) {
                            materialVisibleInReflection[m] = true;
                            visibleInReflection = true;
                        }
                    }
                }
            }
        }

        // call children with this object transform required for dulicated object by different transforms
        if (children != null) {
            int n = children.length;
            for (int j = 0; j < n; j++)
                children[j].getMinMaxY(reflectionObjectTransform);
        }
    }

    /********  check if object or material (if specified) visible in Reflection texture - to cull if not visible  */
	public boolean isVisibleInReflection(float[] transform, BoundingBox bb) {

		// The bb parameter is a per-material culling box and hides the corner-array field. Each
		// corner's scene Y becomes a fraction of the floor Y range, and the box counts as visible
		// once a corner lies below REFLECTION_PAR[2]: with floor range 0..10 and REFLECTION_PAR[2]
		// = 0.3, a corner at y = 2 gives 0.2, so true.
		if (hasMesh && !isEHL) {
			for (int j=0; j<8; j++) {
				float y = MatrUtil.multiplyByVecY(transform,bb.getCorner(j));
				float fr = (y - Lepton.FLOOR_MIN_Y) / (Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y);   // recalc to UV between floor horizontal mashine

				if (fr < LeptonRenderer.REFLECTION_PAR[2])
					return true;
			}
        }

        return false;
    }
    
    // create children arrays
    public void createChildrenArrays() {

        // Loading fills only childrenVector in startObject(), while every walk reads children, so
        // this must run over the tree after loading; it recurses through the arrays it builds.
        if (childrenVector != null && childrenVector.size() > 0) {
            children = new LeptonObject[childrenVector.size()];
            childrenVector.toArray(children);
        }
        if (children != null) {
            for (int j=0; j<children.length; j++) {
				children[j].createChildrenArrays();
            }
        }
    }
    
    
    /***************************************************************
     *********************** COLLADA FUNCTIONS *********************
     ***************************************************************/

    private static LeptonObject checkArgs(String func, String objID) {
        // Resolves an ID for the Collada API: null for non-Collada models (logged) or an unknown
        // ID, and an object without a transforms list gets an empty one so callers can use it
        // directly.
        LeptonObject obj;
		if (!Lepton.MODEL.COLLADA) {
            Log.e(TAG, func + " can't be applied to non-Collada model");
            obj = null;
        } else {
            obj = Lepton.MODEL.objects.get(objID);
            if (obj != null && obj == null) {
                Log.e(TAG, "Invalid objID in " + func + ": " + objID);
                obj = null;
            }
            if (obj != null && obj.transforms == null)
                obj.transforms = new ArrayList<ColladaTransform>();
		}
		return obj;
    }
    
    /**
     * Builds a script call such as "onPos(1.0,2.0,0.5);" and hands it to UI.execute().
     */
    private static void callback3f(String func, float v0, float v1, float v2) {
        String command = func + "(" + v0 + "," + v1 + "," + v2 + ");";
        UI.execute(command);
    }

    /**
     * Builds "func('objID');" for the end-of-animation callback.
     */
    private static void callback1s(String func, String objID) {
        String command = func + "('" + objID + "');";
        UI.execute(command);
    }

    public static void getColladaTranslate(String objID, String callback) {
        LeptonObject obj = checkArgs("getColladaTranslate", objID);
        if (obj != null)
            obj.getColladaTranslate(callback);
    }
    /**
     * Ensures index 0 holds a translate, inserting (0,0,0) if not, and reports its x, y, z; the
     * other Collada setters also rely on the translate sitting at index 0.
     */
    private void getColladaTranslate(String callback) {

        if (transforms.size() == 0 || !transforms.get(0).type.equals("translate")) {
            ColladaTransform tr = new ColladaTransform("translate");
            tr.vector = new float[4];
            tr.vector[0] = 0;
            tr.vector[1] = 0;
            tr.vector[2] = 0;
            transforms.add(0, tr);
        }
        ColladaTransform tr = transforms.get(0);
        callback3f(callback, tr.vector[0], tr.vector[1], tr.vector[2]);
    }

    public static void getColladaRotate(String objID, String callback) {
        LeptonObject obj = checkArgs("getColladaRotate", objID);
        if (obj != null)
            obj.getColladaRotate(callback);
    }
    /**
     * getColladaAngles() may insert missing rotate entries at angle 0, so reading the rotation can
     * lengthen the list.
     */
    private void getColladaRotate(String callback) {
        getColladaAngles();
        callback3f(callback, colladaTheta, colladaPhi, colladaPsi);
    }

    /**
     * Finds the first X, Y and Z axis rotate entries and reads their angles. -1000000 marks an
     * angle that was not found. Missing axes are inserted at index 1, 2 or 3 with angle 0, or at
     * the end of a shorter list. These indexes assume a translate already sitting at index 0.
     */
    private void getColladaAngles() {
        // Order of checks matters: an entry counts as X if its X component is 1, else as Y, else
        // as Z, and only the first per axis is read. Example: a list [translate] grows to
        // [translate, rotZ], then [translate, rotZ, rotY], then [translate, rotZ, rotY, rotX].
        colladaTheta = colladaPhi = colladaPsi = -1000000.0f;
        for (int j=0; j<this.transforms.size(); j++) {
            ColladaTransform tr = transforms.get(j);
            if (tr.type.equals("rotate")) {
                if (colladaPhi == -1000000.0f && tr.vector[0] == 1) {
                    colladaPhi = tr.vector[3];
                } else if (colladaTheta == -1000000.0f && tr.vector[1] == 1) {
                    colladaTheta = tr.vector[3];
                } else if (colladaPsi == -1000000.0f && tr.vector[2] == 1) {
                    colladaPsi = tr.vector[3];
                }
            }
        }
        if (colladaPsi == -1000000.0f) {
            ColladaTransform tr = new ColladaTransform("rotate");
            tr.vector = new float[4];
            tr.vector[0] = 0;
            tr.vector[1] = 0;
            tr.vector[2] = 1;
			tr.vector[3] = 0;
            transforms.add(Math.min(1, transforms.size()), tr);
			colladaPsi = 0;
		}
        if (colladaTheta == -1000000.0f) {
            ColladaTransform tr = new ColladaTransform("rotate");
            tr.vector = new float[4];
            tr.vector[0] = 0;
            tr.vector[1] = 1;
            tr.vector[2] = 0;
			tr.vector[3] = 0;
            transforms.add(Math.min(2, transforms.size()), tr);
			colladaTheta = 0;
		}
        if (colladaPhi == -1000000.0f) {
            ColladaTransform tr = new ColladaTransform("rotate");
            tr.vector = new float[4];
            tr.vector[0] = 1;
            tr.vector[1] = 0;
            tr.vector[2] = 0;
			tr.vector[3] = 0;
            transforms.add(Math.min(3, transforms.size()), tr);
			colladaPhi = 0;
		}
    }

    public static void getColladaScale(String objID, String callback) {
        LeptonObject obj = checkArgs("getColladaScale", objID);
        if (obj != null)
            obj.getColladaScale(callback);
    }

    /**
     * Reports the first scale entry, appending (1,1,1) at the end of the list when there is none.
     */
    private void getColladaScale(String callback) {
        ColladaTransform scale = null;

        for (int j=0; j<this.transforms.size(); j++) {
            ColladaTransform tr = transforms.get(j);
			if (tr.type.equals("scale")) {
                scale = tr;
				break;
			}
		}
		if (scale == null) {       // if not defined - add
            scale = new ColladaTransform("scale");
            scale.vector = new float[4];
            scale.vector[0] = 1;
            scale.vector[1] = 1;
            scale.vector[2] = 1;
            transforms.add(scale);
		}
        callback3f(callback, scale.vector[0], scale.vector[1], scale.vector[2]);
    }

    /**
     * The snapshot is taken once, before the first change made through the Collada setters, with
     * each entry cloned so later edits do not reach it.
     */
    private void copyTransforms() {
		if (transforms != null && origTransforms == null) {		
            origTransforms = new java.util.ArrayList<ColladaTransform>();
            for (int j=0; j<this.transforms.size(); j++) {
                ColladaTransform tr = transforms.get(j);
                origTransforms.add(tr.clone());
			}
		}
	}

    /**
     * Rebuilds transforms from fresh clones so the snapshot stays intact for further resets;
     * without a snapshot nothing changes.
     */
    private void copyTransformsBack() {
        if (origTransforms != null) {
            this.transforms =  new java.util.ArrayList<ColladaTransform>();
            for (int j=0; j<origTransforms.size(); j++) {
                ColladaTransform tr = origTransforms.get(j);
                this.transforms.add(tr.clone());
            }
        }
    }

    /**
     * Argument layout shared by the translate, scale and rotate setters: [1] object ID, [2..4] x y
     * z (or theta phi psi) with "undefined" for unchanged, [5] time, [6] easing name, [7] callback
     * name.
     */
    public static void setColladaTranslate(String[] args) {
        LeptonObject obj = checkArgs("setColladaTranslate", args[1]);
        if (obj != null)
            obj.setColladaTranslate(args, false);
    }

    public static void incrColladaTranslate(String[] args) {
        LeptonObject obj = checkArgs("setColladaTranslate", args[1]);
        if (obj != null)
            obj.setColladaTranslate(args, true);
    }

    /**
     * With time > 0 the change is handed to the translate entry's own animation, where undefined
     * axes arrive as 0. Otherwise it applies at once, each defined axis set or, with incr, added
     * (x 1 plus 2 gives 3), and that entry's running and queued animations are cancelled.
     */
    private void setColladaTranslate(String[] args, boolean incr) {
		if (this.origTransforms == null)
			this.copyTransforms();

		// init translate
        if (transforms.size() == 0 || !transforms.get(0).type.equals("translate")) {
            ColladaTransform tr = new ColladaTransform("translate");
            tr.vector = new float[4];
            tr.vector[0] = 0;
            tr.vector[1] = 0;
            tr.vector[2] = 0;
            transforms.add(0, tr);
        }
        ColladaTransform tr = transforms.get(0);

        float x=0, y=0, z=0, time=0;
        if (!args[2].equals("undefined")) x = Float.parseFloat(args[2]);
        if (!args[3].equals("undefined")) y = Float.parseFloat(args[3]);
        if (!args[4].equals("undefined")) z = Float.parseFloat(args[4]);
        if (!args[5].equals("undefined")) time = Float.parseFloat(args[5]);


		if (time > 0) {          // re-schedule animation
            tr.startAnimation(args, x, y, z, time, args[6], args[7], incr);
        } else {      // apply immediately and delete the postponed animation
            if (!args[2].equals("undefined")) tr.vector[0] =  incr ? tr.vector[0] + x : x;
            if (!args[3].equals("undefined")) tr.vector[1] =  incr ? tr.vector[1] + y : y;
            if (!args[4].equals("undefined")) tr.vector[2] =  incr ? tr.vector[2] + z : z;
            tr.startAnimationTime = 0;
            if (tr.postponedAnimations != null) {
				Log.w(TAG, "clear postponed");
				tr.postponedAnimations.clear();
			}
		}
		this.dirty = true;
    }

    public static void setColladaScale(String[] args) {
        LeptonObject obj = checkArgs("setColladaScale", args[1]);
        if (obj != null)
            obj.setColladaScale(args, false);
    }
    public static void multColladaScale(String[] args) {
        LeptonObject obj = checkArgs("setColladaScale", args[1]);
        if (obj != null)
            obj.setColladaScale(args, true);
    }
    /**
     * Works on the first scale entry, appending (1,1,1) if none; immediate mode sets each defined
     * axis or, with mult, multiplies it, so 2 times 1.5 gives 3.
     */
    private void setColladaScale(String[] args, boolean mult) {
        if (this.origTransforms == null)
            this.copyTransforms();

        ColladaTransform scale = null;
        for (int j=0; j<transforms.size(); j++) {
            ColladaTransform tr = transforms.get(j);
            if (tr.type.equals("scale")) {
                scale = tr;
				break;
			}
		}
		if (scale == null) {       // if not defined - add
            scale = new ColladaTransform("scale");
            scale.vector = new float[4];
            scale.vector[0] = 1;
            scale.vector[1] = 1;
            scale.vector[2] = 1;
            transforms.add(scale);
		}

        float x=0, y=0, z=0, time=0;
        if (!args[2].equals("undefined")) x = Float.parseFloat(args[2]);
        if (!args[3].equals("undefined")) y = Float.parseFloat(args[3]);
        if (!args[4].equals("undefined")) z = Float.parseFloat(args[4]);
        if (!args[5].equals("undefined")) time = Float.parseFloat(args[5]);

        if (time > 0) {          // re-schedule animation
            scale.startAnimation(args, x, y, z, time, args[6], args[7], mult);
        } else {      // apply immediately and delete the postponed animation
            Log.d(TAG, "setColladaScale " + objID + " " + scale.vector[0] + " " + scale.vector[1] + " " + scale.vector[2]);
            if (!args[2].equals("undefined")) scale.vector[0] = mult ? scale.vector[0]*x : x;
            if (!args[3].equals("undefined")) scale.vector[1] = mult ? scale.vector[1]*y : y;
            if (!args[4].equals("undefined")) scale.vector[2] = mult ? scale.vector[2]*z : z;

            scale.startAnimationTime = 0;
            if (scale.postponedAnimations != null)
				scale.postponedAnimations.clear();
		}

		this.dirty = true;
    }

    public static void setColladaRotate(String[] args) {
        LeptonObject obj = checkArgs("setColladaRotate", args[1]);
        if (obj != null)
            obj.setColladaRotate(args, false);
    }
    public static void incrColladaRotate(String[] args) {
        LeptonObject obj = checkArgs("setColladaRotate", args[1]);
        if (obj != null)
            obj.setColladaRotate(args, true);
    }

    /**
     * Easing and callback are stored on the object right away, even when the request is queued.
     * While a rotate animation runs, a new timed request goes to postponedAnimations; anything
     * else is applied or started now.
     */
    private void setColladaRotate(String[] args, boolean incr) {
        Log.w(TAG, "setColladaRotate this.startColladaAnimation=" + startColladaAnimationTime);
        easing = (Bezier) (Bezier.bezierCurves.get(args[6]));
		if (easing == null)
			UI.printError("Invalid easing function name: " + args[6]);
        callback = args[7];

        float time = 0;
        if (!args[5].equals("undefined")) time = Float.parseFloat(args[5]);
        float theta=0, phi=0, psi=0;  // theta - turn around Y, phi - tilt around X
        if (!args[2].equals("undefined")) theta = Float.parseFloat(args[2]);
        if (!args[3].equals("undefined")) phi   = Float.parseFloat(args[3]);
        if (!args[4].equals("undefined")) psi   = Float.parseFloat(args[4]);

        if (this.startColladaAnimationTime > 0  && time > 0) {  // if animation active for new schedule animation
			if (postponedAnimations == null)
				postponedAnimations = new java.util.ArrayList<ColladaTransform.Postponed>();
            postponedAnimations.add(new ColladaTransform.Postponed(args, theta, phi ,psi, time, args[6], args[7], incr));
            Log.w(TAG, "Animation postponed");
        } else
            setColladaRotate(args, theta, phi ,psi, time, incr);
    }

    // Theta - turn around Y, Phi - tilt around X
    private void setColladaRotate(String[] args, float theta, float phi, float psi, float time, boolean incr) {

        // A translate at index 0 must exist before getColladaAngles(), whose insert positions
        // assume it; that call also ensures one rotate per axis and loads the current angles used
        // as the animation start. In immediate mode each entry after index 0 whose X, Y or Z
        // component is 1 gets phi, theta or psi (added with incr); null args, as from animation
        // steps, apply all three.
        if (this.origTransforms == null)
			this.copyTransforms();

		// init translate
        if (transforms.size() == 0 || !transforms.get(0).type.equals("translate")) {
			ColladaTransform tr = new ColladaTransform("translate");
            tr.vector = new float[4];
            tr.vector[0] = 0;
            tr.vector[1] = 0;
            tr.vector[2] = 0;
            transforms.add(0, tr);
        }
        getColladaAngles();

        if (time > 0) {
            startColladaRotateAnimation(args, theta, phi, psi, time, incr);
        } else {
            for (int j=1; j<transforms.size(); j++) {
                ColladaTransform tr = transforms.get(j);
                if ((args == null || !args[3].equals("undefined")) && tr.vector[0] == 1)      // rotate around x
					tr.vector[3] = incr ? tr.vector[3] + phi : phi;
                else if ((args == null || !args[2].equals("undefined")) && tr.vector[1] == 1) // rotate around y
					tr.vector[3] = incr ? tr.vector[3] + theta : theta;
                else if ((args == null || !args[4].equals("undefined")) && tr.vector[2] == 1) // rotate around z
					tr.vector[3] = incr ? tr.vector[3] + psi : psi;
			}
            // Only external calls clear the animation state; the internal calls from
            // animateColladaAngles() pass null args and leave the queue alone.
            if (args != null && (args[5].equals("undefined") || time == 0)) {     // if no time or zero time - clear animation and scheduled jobs
				startColladaAnimationTime = 0;
                Log.w(TAG, "this.startColladaAnimation=" + startColladaAnimationTime);
                if (postponedAnimations != null) {
					Log.w(TAG, "potponed rotate cleared");
                    postponedAnimations.clear();
                }
			}
		}
		this.dirty = true;
    }

    // start animation on this
    private void startColladaRotateAnimation(String[] args, float theta, float phi, float psi, float time, boolean incr) {
        // Start angles are those getColladaAngles() just loaded; end angles are the new values, or
        // start plus value with incr (start theta 30 plus 45 gives 75), and undefined axes keep
        // their start. Setting dirty makes the next calculateTransforms() call
        // animateColladaAngles().
        this.incr = incr;
        
        startTheta = colladaTheta;
        startPhi = colladaPhi;
        startPsi = colladaPsi;
        
        if (!args[2].equals("undefined")) endTheta = incr ? theta+startTheta : theta;              // rotate around y
        else                               endTheta = startTheta;
        if (!args[3].equals("undefined")) endPhi   = incr ?   phi+startPhi : phi;                  // rotate around x
        else                               endPhi = startPhi;
        if (!args[4].equals("undefined")) endPsi   = incr ?   psi+startPsi : psi;                  // rotate around z
        else                               endPsi = startPsi;
        
        startColladaAnimationTime = Lepton.getTime();
        colladaAnimationDuration = time;
		
        Log.w(TAG, "start angles: " + startTheta + " " + startPhi + " " + startPsi);
        Log.w(TAG, "end   angles: " + endTheta   + " " + endPhi   + " " + endPsi);

        Log.w(TAG, "this.startColladaAnimationTime=" + startColladaAnimationTime);
        this.dirty = true;
    }

    /**
     * Advances the rotate animation for the current frame and returns whether more frames are
     * needed, which calculateTransforms() keeps in dirty. Progress a = elapsed / duration, eased
     * when a curve is set: start 10.0, duration 2 and frame time 11.0 give a = 0.5.
     */
    public boolean animateColladaAngles() {
        float t = (float) LeptonRenderer.FRAME_START_TIME;
        float a = (float)(t-startColladaAnimationTime)/colladaAnimationDuration;

        if (easing != null)
            a = easing.eval(a);
		
        // the end
        if (a >= 1) {
            // At the end the target angles go through the immediate path (null args, time -1),
            // then the next queued request starts, or the callback fires unless it is "undefined".
            setColladaRotate((String[])null,endTheta, endPhi, endPsi, -1, incr);
            startColladaAnimationTime = 0;          // stop animation
			
            ColladaTransform.Postponed post = postponedAnimations.isEmpty() ? null : postponedAnimations.remove(0);    // remove first postponed animation
            if (post != null) {
                Log.w(TAG, "postponed animation started post=" + post);
                setColladaRotate(post.args, post.incr_or_mult);
                return true;
            } else {
                if (!this.callback.equals("undefined"))
                    callback1s(this.callback, objID);
                return false;
			}
		} else {                    // during the animation
			
            // During the animation a single changing axis is interpolated linearly, so psi 0 to 90
            // at a = 0.5 gives 45; when several change, the camera's minimum-angle interpolation
            // is used, with theta negated going in and coming out.
            float currTheta = startTheta, currPhi = startPhi, currPsi = startPsi;
			
            if        (startTheta == endTheta && startPhi == endPhi) {   // rotate around z only
                currTheta = startTheta;
                currPhi   = startPhi;
                currPsi   = startPsi*(1-a) + endPsi*a;
			} else if (startTheta == endTheta && startPsi == endPsi) {   // rotate around x only
                currTheta = startTheta;
                currPhi   = startPhi*(1-a) + endPhi*a;
                currPsi   = startPsi;
			} else if (startPhi == endPhi && startPsi == endPsi) {        // rotate around y only
                currTheta = startTheta*(1-a) + endTheta*a;
                currPhi   = startPhi;
                currPsi   = startPsi;
			} else {                     // rotate around several axes
                LeptonView.CAMERA.interpolateByMinAngle(out, -startTheta, startPhi, startPsi, -endTheta, endPhi, endPsi, a);
                currTheta = -out.th;
                currPhi   = out.ph;
                currPsi   = out.ps;
			}
            setColladaRotate((String[])null,currTheta, currPhi, currPsi, -1, incr);
        }
        return true;   // means there are more animation steps...
    }

    // put all objects and materials to initial state
    public static void resetColladaTransforms(String objID) {
        // Stops every animation on the object first, then restores the snapshot taken before its
        // first Collada change; an object never changed keeps its list.
        LeptonObject obj = checkArgs("resetColladaTransforms", objID);
        if (obj != null) {
            LeptonObject.stopColladaAnimations(objID);
            obj.copyTransformsBack();
            obj.dirty = true;
        }
    }

    /**
     * Cancels the rotate animation and its queue, and the running and queued animations of each
     * translate and scale entry.
     */
    public static void stopColladaAnimations(String objID) {
        LeptonObject obj = checkArgs("stopColladaAnimations", objID);
        if (obj != null) {

            obj.startColladaAnimationTime = 0;

            // remove post if any
            if (obj.postponedAnimations != null)
                obj.postponedAnimations.clear();

            // process transforms
            for (int j=0; j<obj.transforms.size(); j++) {
                ColladaTransform tr = obj.transforms.get(j);
                if (tr.type.equals("translate") || tr.type.equals("scale")) {
                    tr.startAnimationTime = 0;
                    if (tr.postponedAnimations != null)
                        tr.postponedAnimations.clear();
                }
            }
        }
    }

    /**
     * Saves the elapsed time (now minus start) and sets the start to 0, which stops
     * calculateTransforms() from stepping; done for the rotate animation and for each running
     * translate or scale entry.
     */
    public static void pauseColladaAnimations(String objID) {
        LeptonObject obj = checkArgs("pauseColladaAnimations", objID);
        if (obj != null) {

            double t = Lepton.getTime();

            if (obj.startColladaAnimationTime > 0) {
                obj.pausedTime = t - obj.startColladaAnimationTime;
                obj.startColladaAnimationTime = 0;
                obj.colladaAnimationPaused = true;
            }
            // process transforms
            for (int j=0; j<obj.transforms.size(); j++) {
                ColladaTransform tr = obj.transforms.get(j);
                if (tr.type.equals("translate") || tr.type.equals("scale")) {
                    if (tr.startAnimationTime > 0) {
                        tr.pausedTime = t - tr.startAnimationTime;
                        tr.startAnimationTime = 0;
                        tr.colladaAnimationPaused = true;
                    }
                }
            }
        }
    }

    /**
     * Sets start = now - elapsed so progress continues where it stopped: started at 10, paused at
     * 11.5 (elapsed 1.5) and resumed at 20 gives start 18.5, so with duration 2 the animation
     * resumes at a = 0.75; dirty restarts the per-frame stepping.
     */
    public static void resumeColladaAnimations(String objID)  {
        // todo check for 0 if already running
        LeptonObject obj = checkArgs("resumeColladaAnimations", objID);
        if (obj != null) {

            double t = Lepton.getTime();

            if (obj.colladaAnimationPaused) {
                obj.startColladaAnimationTime = t - obj.pausedTime;
                obj.colladaAnimationPaused = false;
            }

            // process transforms
            for (int j=0; j<obj.transforms.size(); j++) {
                ColladaTransform tr = obj.transforms.get(j);
                if (tr.type.equals("translate") || tr.type.equals("scale")) {
                    if (tr.colladaAnimationPaused) {
                        tr.startAnimationTime = t - tr.pausedTime;
                        tr.colladaAnimationPaused = false;
                    }
                }
            }
            obj.dirty = true;
        }
    }

}
