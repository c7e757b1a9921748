/*
 * Generates and draws a tube mesh that follows a cubic Hermite curve from the owning object's
 * origin to a target object, and rebuilds it when the instance is marked dirty. The constructor
 * reads XML attributes, then precomputes the elliptical cross-section tables and the fixed
 * triangle index grid once. initEHLs links each instance to its target by ID. updateEHLs calls
 * updateEHL on dirty instances, which rewrites positions, normals and texture coordinates in
 * place. render uploads changed vertex data through setEHLBufferObjects and issues one indexed
 * draw. Array sizes are fixed by segmentsLong and segmentsAround at construction, so later updates
 * only overwrite their contents.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import org.xml.sax.Attributes;

public class EHL
{
    private static String TAG ="Lepton";
    
    private static float PI = 3.1415927F;
    
    // General properties
    
    public LeptonObject     object;    
    /**
     * Resolved from targetID by initEHLs, or lazily by updateEHL. While it stays null, updateEHL
     * builds no geometry.
     */
    public LeptonObject     target    = null;    
    public String           targetID;
    
    // Weight properties
    
    private float           sourceWeight;
    /**
     * sourceWeight scales the curve's starting tangent along local -Z, and targetWeight scales the
     * ending tangent taken from the target's third axis vector in inverseMatrix. Both default to
     * 1.
     */
    private float           targetWeight;
    
    // Geometry properties
    
    private int             segmentsLong;
    /**
     * Rings along the curve and columns per ring. The mesh has (segmentsAround+1)*(segmentsLong+1)
     * vertices, where the extra column repeats the seam so that texture U can reach 1. Both counts
     * must be positive for the divisions in initEHL and updateEHL.
     */
    private int             segmentsAround;

    private float           radius;
    /**
     * radius scales the cross-section. flatten multiplies its extent along the frame's s axis, so
     * 0.5 gives an ellipse half as tall as it is wide.
     */
    private float           flatten;

    private float           texP;
    /**
     * texP is a V span added over the whole length regardless of distance, and texD is the V
     * advance per unit of curve length; both are used when updateEHL writes texture coordinates.
     */
    private float           texD;
    
    // Generated geometry
    
    private int             ehlVertexCount = 0;    
    private String          ehlMatID;
    private LeptonMaterial  ehlMat         = null;
    private int             ehlTris        = 0;    
    /**
     * Length of each spline segment from the most recent pass. Entry j-1 holds the chord between
     * ring j-1 and ring j.
     */
    private float[]         segmentLength  = null;
    /**
     * loopP holds interleaved x,y pairs: the unit-circle point with y scaled by flatten. loopN
     * holds the matching unit normals, and loopU holds the arc-length fraction from 0 to 1, which
     * becomes texture U.
     */
    private float[]         loopP          = null;
    private float[]         loopN          = null;
    private float[]         loopU          = null;
    /**
     * Per-vertex outputs are written ring by ring, with vertex (ring j, column l) at
     * j*(segmentsAround+1)+l. This matches the order that index expects.
     */
    private float[]         coords         = null;
    private float[]         normals        = null;
    private float[]         texCoords      = null;
    /**
     * One GL buffer name each, created on the first setEHLBufferObjects call; both are null until
     * then.
     */
    private int[]           ehlVertexBufferObject = null;    
    private int[]           ehlIndexBufferObject  = null;
    /**
     * Triangle list built once in initEHL. Values are cast to short and drawn as
     * GL_UNSIGNED_SHORT, so the vertex count must fit in 16 bits.
     */
    private short[]         index         = null;
    
    // Helper matrix
    
    private float[] inverseMatrix;
    
    // Recalculation flag
    
    public boolean dirty;
    
    public static boolean dirties = false;
    
    /**
     * Byte size of the GPU vertex buffer. Zero means its storage has not been allocated yet.
     */
    private int bufferSize;
    
    public EHL(LeptonObject object, Attributes element)
    {
        this.object = object;
        this.object.isEHL = true;
        
        // Target object
        
        targetID = LeptonModel.getStringValue(element, "target", null);
        target   = null;
        ehlVertexCount = 0;
        
        // Weight properties
        
        sourceWeight = LeptonModel.getFloatValue(element, "sourceWeight", 1.0f);
        targetWeight = LeptonModel.getFloatValue(element, "targetWeight", 1.0f);

        // Geometry properties
        
        segmentsLong   = LeptonModel.getIntValue(element, "segmentsLong", 0);    
        segmentsAround = LeptonModel.getIntValue(element, "segmentsAround", 0);

        radius  = LeptonModel.getFloatValue(element, "radius", 1.0f);
        flatten = LeptonModel.getFloatValue(element, "flatten", 1.0f);

        texP    = LeptonModel.getFloatValue(element, "texP", 1.0f);
        texD    = LeptonModel.getFloatValue(element, "texD", 1.0f);

        ehlMatID          = LeptonModel.getStringValue(element, "mat", null);
        ehlMat            = null;
        ehlTris           = 0;
        
        loopP = null;
        loopN = null;
        loopU = null;

        coords    = null;    
        normals   = null;
        texCoords = null;    
        object.alphaCount = null;
        
        // Initialize
        
        initEHL();
        
        Lepton.MODEL.hasEHL = true;
    }
    
    /**
     * Links every parsed instance to its target once all objects exist: it appends the source
     * object to the target's ehlObject list and marks both objects dirty. A missing ID is logged
     * and left null, and updateEHL retries the lookup later.
     */
    public static void initEHLs(Vector<EHL> ehlVector)
    {
        Log.d(TAG,"***** Model contains "+ehlVector.size()+" EHL objects");
        
        for (int j=0;j<ehlVector.size();j++)
        {
            EHL ehl = ehlVector.elementAt(j);
            
            ehl.target = Lepton.MODEL.objects.get(ehl.targetID);    
            
            if (ehl.target == null)
            {
                Log.e(TAG,"EHL target "+ehl.targetID+" not found");
            }        
            else
            {
                if (ehl.target.ehlObject == null)
                {
                    ehl.target.ehlObject = new Vector<LeptonObject>();
                }
                
                ehl.target.ehlObject.add(ehl.object);
                
                Log.d(TAG,"EHL target of "+ehl.object.objID+" target: "+ehl.targetID+" found");
                
                ehl.target.dirty = true;
                ehl.object.dirty = true;
            }        
        }
    }    

    /**
     * Rebuilds dirty instances in vector order; a null model or vector does nothing. ehlReady is
     * set and dirty cleared after each updateEHL call, whatever boolean it returns.
     */
    public static void updateEHLs()
    {
        if (Lepton.MODEL != null)
        {
            if (Lepton.MODEL.ehlVector != null)
            {
                for (int j=0;j<Lepton.MODEL.ehlVector.size();j++)
                {
                    EHL ehl = Lepton.MODEL.ehlVector.elementAt(j);
    
                    if (ehl.dirty)
                    {
                        ehl.updateEHL();
                        ehl.object.ehlReady = true;
                        ehl.dirty = false;
                    }
                }
            }
        }
    }
    
    /**
     * Sets up everything that depends only on the attributes: one material slot covering all
     * triangles, the cross-section tables and the fixed index grid. The per-update work only
     * rewrites coords, normals and texCoords.
     */
    private void initEHL()
    {
        // Materials
        
        object.matLen   = 1;
        object.matCount = new int[1];
        object.mat      = new int[1];

        // The material name must exist in materialsByName, because its index is read on the next
        // line.
        ehlMat          = Lepton.MODEL.materialsByName.get(ehlMatID);
        object.mat[0]   = ehlMat.index;
        
        inverseMatrix = new float[4*3];
        
        // Triangle count
        
        ehlTris              = segmentsAround*segmentsLong*2;
        object.matCount[0]   = ehlTris;
        segmentLength        = new float[segmentsLong];

        loopP = new float[(segmentsAround+1)*2];
        loopN = new float[(segmentsAround+1)*2];
        loopU = new float[(segmentsAround+1)];

        // Arc length is measured from the point at angle 0, which is (1,0), so the first step adds
        // zero and loopU[0] is 0.
        float lastX  = 1;
        float lastY  = 0;        
        float sumDist = 0;
        
        for (int i=0;i<=segmentsAround;i++)
        {            
            // i=segmentsAround returns to angle 2π, duplicating the first point so the seam gets
            // its own vertex with U = 1.
            float x = (float)Math.cos(2*PI*i / segmentsAround);
            float y = (float)Math.sin(2*PI*i / segmentsAround);            
                        
            x *= 1;
            y *= flatten;
            
            loopP[i*2+0] = x;    
            loopP[i*2+1] = y;
            
            // Running arc length around the ellipse. Dividing by the total below spaces U by
            // distance rather than by angle, so the texture follows the flattened outline evenly.
            sumDist  = (float)(sumDist + Math.sqrt((x-lastX)*(x-lastX) + (y-lastY)*(y-lastY)));
            loopU[i] = sumDist;

            lastX = x;
            lastY = y;
            
            // Normal
            
            x = (float)Math.cos(2*PI*i / segmentsAround);
            y = (float)Math.sin(2*PI*i / segmentsAround);
            
            // For the ellipse (cos a, flatten·sin a), the outward normal points along (flatten·cos
            // a, sin a). With flatten = 1 this reduces to the circle's radius direction.
            x *= flatten;
            
            float im = 1/(float)Math.sqrt(x*x+y*y);

            loopN[i*2+0] = im*x;    
            loopN[i*2+1] = im*y;            
        }
        
        for (int i=0;i<=segmentsAround;i++)
        {            
            // With flatten = 1 and segmentsAround = 4, each chord has length √2, so loopU becomes
            // 0, 0.25, 0.5, 0.75, 1.
            loopU[i] /= sumDist;
        }
                
        // Create vertex, normal and texture coordinate buffer
        
        ehlVertexCount = (segmentsAround+1)*(segmentsLong+1);
        coords        = new float[ehlVertexCount*3];    
        normals        = new float[ehlVertexCount*3];
        texCoords    = new float[ehlVertexCount*2];
        index        = new short[ehlTris*3];    
        
        int c = 0;
        // d is the ring stride: vertex l of ring i sits at i*d+l.
        int d = segmentsAround+1;
        
        for (int i=0;i<segmentsLong;i++)
        {
            for (int j=0;j<segmentsAround;j++)
            {
                // The quad between rings i, i+1 and columns j, j+1 is split into
                // (i,j),(i+1,j),(i,j+1) and (i,j+1),(i+1,j),(i+1,j+1). With d=5, i=0 and j=0 that
                // gives 0,5,1 and 1,5,6.
                index[c++] = (short)(i*d+j);
                index[c++] = (short)((i+1)*d+j);
                index[c++] = (short)(i*d+j+1);
                index[c++] = (short)(i*d+j+1);
                index[c++] = (short)((i+1)*d+j);
                index[c++] = (short)((i+1)*d+j+1);
            }
        }    
	}

    // Update the EHL
    
    public boolean updateEHL()
    {
        // Returns true only when the mesh was rebuilt. If the target is found here, it is
        // registered and both objects are marked dirty, but this call still returns false without
        // building; geometry comes on a later call.
        if (target == null)
        {
            target = Lepton.MODEL.objects.get(targetID);    

            if (target == null)
            {
                Log.e(TAG,"EHL target "+targetID+" not found");
                return false;
            }
            else
            {
                if (target.ehlObject == null)
                {
                    target.ehlObject = new Vector<LeptonObject>();
                }
                
                target.ehlObject.add(object);
                
                Log.e(TAG,"EHL target of "+object.objID+" target: "+targetID+" found");
                
                target.dirty     = true;
                object.dirty     = true;
                
                return false;
            }
        }
        
        // Calculate relative translation and rotation using the inverse of the source object world transform
        
        float[] mv = object.worldTransform;
        
        // mv is this object's world transform and targetMatrix the target's. Both are indexed as
        // 4x4 arrays with axis columns at 0-2, 4-6 and 8-10 and the translation at 12-14.
        float[] targetMatrix = target.worldTransform;
        
        // Each target axis column is negated and passed through matMulInverseNP with mv. The
        // spline reads offset 6 as its end tangent, and the pass-1 angle check reads offsets 0 and
        // 3.
        MatrUtil.matMulInverseNP(-targetMatrix[0], -targetMatrix[1], -targetMatrix[2], mv, inverseMatrix, 0);
        MatrUtil.matMulInverseNP(-targetMatrix[4], -targetMatrix[5], -targetMatrix[6], mv, inverseMatrix, 3);
        MatrUtil.matMulInverseNP(-targetMatrix[8], -targetMatrix[9], -targetMatrix[10], mv, inverseMatrix, 6);

        // The world-space offset between the two origins goes into offset 9, which the spline uses
        // as its end point. The curve therefore runs from the source origin to the target origin.
        float relx = targetMatrix[12] - mv[12];
        float rely = targetMatrix[13] - mv[13];
        float relz = targetMatrix[14] - mv[14];
        
        MatrUtil.matMulInverseNP(relx, rely, relz, mv, inverseMatrix, 9);
        
        // Initialize some recurring mesh variables
        
        float sinAng = 0;
        float cosAng = 0;
        float corrV  = 0;
        
        // Iteration 1 is used to determine angular inaccuracy
        // Iteration 2 generates the final mesh
        
        for (int i=1;i<=2;i++)
        {        
            float x = 0;    
            float y = 0;    
            float z = 0;    
            
            float d1 = 0;        
            float d2 = 0;        
            
            // s is the running side vector, starting as +Y. Each ring's frame is derived from the
            // previous s, so any twist builds up gradually along the curve.
            float sx = 0;    
            float sy = 1;    
            float sz = 0;

            // The previous ring's centre, used to form the chord to the current ring.
            float lx = 0;    
            float ly = 0;    
            float lz = 0;

            float     p = 0;

            float     u = 0;        
            float     V = 0;
            
            int k = 0;
            
            float tx=0;
            float ty=0;
            float tz=0;
            
            // Pass 1 computes frames only. These arrays are written in pass 2, with k as the
            // running vertex index.
            float[] vv = this.coords;
            float[] nn = this.normals;
            float[] tt = this.texCoords;
            
            float angle;
            
            for (int j=0;j<=segmentsLong;j++)
            {
                // Hermite spline        
                
                p = (float)j/(float)segmentsLong;
                
                // Cubic Hermite basis: hf weights the end point, sf the start tangent and lf the
                // end tangent. The start point is the source origin, so its term drops out: at p=0
                // the centre is (0,0,0), and at p=1 it is the offset-9 vector.
                float p2 = p*p;
                float p3 = p2*p;
                
                float hf = -2*p3+3*p2;
                float sf = p3-2*p2+p; 
                float lf = targetWeight*(p3-p2);
                
                x = hf * inverseMatrix[3*3+0] + inverseMatrix[2*3+0]*lf;
                y = hf * inverseMatrix[3*3+1] + inverseMatrix[2*3+1]*lf;
                // The start tangent is (0,0,-sourceWeight), so the tube leaves the source along
                // its local -Z axis.
                z = hf * inverseMatrix[3*3+2] - sourceWeight*sf + inverseMatrix[2*3+2]*lf;
                
                // Derivative length / weight
                
                float dx,dy,dz;
                
                if (j==0)
                {
                    // Static as tangent is non-determined
                    
                    dx = 0;
                    dy = 0;
                    dz = -1;
                }
                else
                {
                    dx = x-lx;
                    dy = y-ly;
                    dz = z-lz;
                    
                    float sx2 = dx*dx;
                    float sy2 = dy*dy;
                    float sz2 = dz*dz;
                    
                    d1 = (float)Math.sqrt(sx2+sy2+sz2);
    
                    segmentLength[j-1] = d1;
                    
                    // d2 accumulates chord lengths, approximating the arc length from the start up
                    // to ring j.
                    d2 += d1;
                
                    if (j == segmentsLong)
                    {
                        // In pass 1, the last ring measures how far s has turned about the end,
                        // using the target's first two axes (offsets 0 and 3) as the reference.
                        if (i == 1)                                                                                                                            
                        {
                            // Measure angular failure
                            
                            angle = (float)(Math.atan2(inverseMatrix[1*3+0]*sx + inverseMatrix[1*3+1]*sy + inverseMatrix[1*3+2]*sz,                                                                            
                                                       inverseMatrix[0*3+0]*sx + inverseMatrix[0*3+1]*sy + inverseMatrix[0*3+2]*sz)-Math.PI/2);
                            
                            // The shifted angle is split evenly over segmentsLong steps, and pass
                            // 2 applies one step at each interior ring.
                            angle += Math.PI;
                            
                            // Record for mesh build stage
                            
                            cosAng = (float)Math.cos(angle / segmentsLong);
                            sinAng = (float)Math.sin(angle / segmentsLong);
                            
                            float vv2 = d2*texD;
                            
                            // corrV shifts V so the distance term ends on a whole number. For
                            // d2*texD = 3.3, round gives 3 and corrV = -0.3; pass 2 spreads this
                            // correction along the length together with texP.
                            corrV = Math.round(vv2)-vv2;
                            
                        }        
                        else
                        {
                            // Force target side alignment
                            
                            dx = inverseMatrix[2*3+0];
                            // The last ring takes the target's third axis directly, so that ring
                            // lies perpendicular to the axis instead of to the final chord.
                            dy = inverseMatrix[2*3+1];
                            dz = inverseMatrix[2*3+2];                    
                        }
                    }
                    else
                    {
                        // Align normalized tangent between spline points    
                        
                        float im = 1/d1;
                        
                        dx *= im;        
                        dy *= im;        
                        dz *= im;        
                    }
                }
                
                lx = x;
                ly = y;
                lz = z;
                
                // Cross product with derivative - new U coordinate
                
                tx = sy*dz - sz*dy;
                // t = s × d and then s = d × t rebuild a frame perpendicular to the new tangent
                // while staying close to the previous s. At j=0, with s=(0,1,0) and d=(0,0,-1),
                // this gives t=(-1,0,0) and leaves s unchanged.
                ty = sz*dx - sx*dz;
                tz = sx*dy - sy*dx;
                
                // Normalize
                
                float im1 = 1.0f / (float)Math.sqrt(tx*tx+ty*ty+tz*tz);

                tx *= im1;
                ty *= im1;
                tz *= im1;
                
                // Cross product with tangent - new V coordinate
                
                sx = dy*tz - dz*ty;    
                sy = dz*tx - dx*tz;        
                sz = dx*ty - dy*tx;    
                
                if (i != 1)
                {    
                    // The correction applies to rings 1 through segmentsLong-1 and accumulates,
                    // because s carries over between rings. The first ring keeps its fixed frame,
                    // and the last ring uses the target axis.
                    if (j>0 && j<segmentsLong)
                    {
                        // The following code is 
                        //
                        //  1) Creating a rotation axis matrix from dx,dy,dz {normalised} and the angular correction
                        //  2) Premultiplying s{x,y,z} by the rotation matrix
                        //  3) Recalculating the t{x,y,z}
                        
                        float cc = cosAng;
                        float ss = sinAng;
                        float tt2 = 1-cc;
                        
                        float m00 = cc +     dx*dx*tt2;
                        float m11 = cc +     dy*dy*tt2;
                        float m22 = cc +     dz*dz*tt2;
                        float m01 = dx*dy*tt2 - dz*ss;
                        float m10 = dx*dy*tt2 + dz*ss;            
                        float m02 = dx*dz*tt2 + dy*ss;            
                        float m20 = dx*dz*tt2 - dy*ss;            
                        float m12 = dy*dz*tt2 - dx*ss;
                        float m21 = dy*dz*tt2 + dx*ss;
                        
                        float xx = sx*m00 + sy*m10 + sz*m20;
                        float yy = sx*m01 + sy*m11 + sz*m21;
                        float zz = sx*m02 + sy*m12 + sz*m22;
                        
                        sx = xx;
                        sy = yy;
                        sz = zz;
		                        
		                // Recalculate T coordinate
		                        
    		            tx = sy*dz - sz*dy;
	    	            ty = sz*dx - sx*dz;
	    	            tz = sx*dy - sy*dx;
                    }
                
                    // u runs from 0 at the first ring to texP+corrV at the last, and V adds texD
                    // times the distance travelled. Continuing the example with texP=1 and
                    // d2*texD=3.3, the last ring gets V = 0.7+3.3 = 4, stored as 1-V.
                    u = (texP+corrV)*j/segmentsLong;
                    
                    V = u + texD*d2;                                                        
                    
                    // One vertex per cross-section point, l = 0..segmentsAround. The last one
                    // repeats the first position but with U = 1.
                    for (int l=0;l<=segmentsAround;l++)
                    {
                        tt[k*2+0] = loopU[l];    
                        tt[k*2+1] = 1-V;    
                
                        float cos = loopP[l+l];
                        float sin = loopP[l+l+1];
                
                        // Ring point = centre + radius·(t·cos + s·sin) from the flattened
                        // cross-section. Normals use the same frame with loopN and no radius.
                        vv[k*3+0] = x+radius*(tx*cos+sx*sin);
                        vv[k*3+1] = y+radius*(ty*cos+sy*sin);
                        vv[k*3+2] = z+radius*(tz*cos+sz*sin);
    
                        // Normal

                        cos = loopN[l+l+0];
                        sin = loopN[l+l+1];
                        
                        nn[k*3+0] = tx*cos+sx*sin;
                        nn[k*3+1] = ty*cos+sy*sin;
                        nn[k*3+2] = tz*cos+sz*sin;
    
                        k++;
                    }            
                }            
            }        
        }        

        // Tells setEHLBufferObjects to re-upload the vertex data on its next call.
        object.ehlIsRecalculated = true;
        Lepton.dirtyMinY         = true;
        return true;
    }

	/**
	 * Creates the two GL buffers on first use and uploads the fixed index list once. Vertex data
	 * is re-sent only after updateEHL sets ehlIsRecalculated. On return, the attributes point into
	 * this instance's buffer and its index buffer is bound, ready for glDrawElements.
	 */
	public void setEHLBufferObjects()
    {
        if (ehlIndexBufferObject == null)
        {
            ehlVertexBufferObject = new int[1];   
            ehlIndexBufferObject  = new int[1];   
            
            GLES20.glGenBuffers(1, ehlVertexBufferObject, 0);
            GLES20.glGenBuffers(1, ehlIndexBufferObject, 0);
                                                
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ehlIndexBufferObject[0]);
            // Two bytes per short index.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, index.length * 2, ShortBuffer.wrap(index), GLES20.GL_STATIC_DRAW);                    
        }
        
        if (object.ehlIsRecalculated)
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ehlVertexBufferObject[0]);
            LeptonRenderer.checkGLError("onDrawFrame 3.1.12");

            // Storage is allocated once at full size and then filled with glBufferSubData, since
            // the array lengths never change after initEHL.
            if (bufferSize == 0)
            {
                bufferSize = (coords.length+normals.length+texCoords.length)*4;
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bufferSize, FloatBuffer.wrap(new float[bufferSize/4]), GLES20.GL_STATIC_DRAW);
            }
    
            // Layout is all positions, then all normals, then all texture coordinates, each as a
            // contiguous block rather than interleaved. With 15 vertices, positions occupy bytes
            // 0-179, normals 180-359 and texture coordinates 360-479.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, coords.length*4, FloatBuffer.wrap(coords));
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, coords.length*4, normals.length*4, FloatBuffer.wrap(normals));    
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, (coords.length*4)+(normals.length*4), texCoords.length*4, FloatBuffer.wrap(texCoords));

            object.ehlIsRecalculated = false;
        }
                
        // Rebound here because the upload branch above may have been skipped.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ehlVertexBufferObject[0]);
        
        // Attribute 0: position, 1: texture coordinate, 2: normal
        
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3*4, 0);
        GLES20.glEnableVertexAttribArray(0);
        // The texture coordinate offset skips both the position and normal blocks, and the stride
        // matches the tightly packed 2-float block.
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 2*4, (coords.length+normals.length)*4);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 3*4, coords.length*4);
        GLES20.glEnableVertexAttribArray(2);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ehlIndexBufferObject[0]);
    }	
	
	/**
	 * Draws every triangle in one call and adds to the frame's triangle and batch counters. It
	 * then hands the object's vboIndex to LeptonRenderer.setGlobalBufferObject.
	 */
	public void render()
	{
        setEHLBufferObjects();
        
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ehlTris*3, GLES20.GL_UNSIGNED_SHORT, 0);
        
        Lepton.TRI_COUNT +=ehlTris;
        Lepton.BATCH_COUNT ++;                     
        
        LeptonRenderer.setGlobalBufferObject(object.vboIndex, true);                
	}
	
	/**
	 * Drops both object links and deletes any GL buffers that were created. Arrays that are still
	 * null, meaning buffers were never created, are skipped.
	 */
	public void release()
	{
	    object     = null;
	    target     = null;
	    
        if (ehlVertexBufferObject != null)
        {
            if (ehlVertexBufferObject[0] != -1) GLES20.glDeleteBuffers(1, ehlVertexBufferObject, 0);
        }
        
        if (ehlIndexBufferObject != null)
        {
            if (ehlIndexBufferObject[0] != -1) GLES20.glDeleteBuffers(1, ehlIndexBufferObject, 0);
        }            
	}
	
}
