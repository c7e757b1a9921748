/*
 * Decodes mesh geometry from binary files into per-object arrays of eight floats per vertex
 * (position, texture coordinate, normal) and uploads them into OpenGL vertex buffers.
 * decodeAllMeshes picks one source for the whole model: a raw geometry file, a single quantized
 * file, or, if both are absent, a per-object file that decodeMesh loads itself. In quantized mode
 * decodeMesh decodes and uploads vertices directly. In raw mode it reads only headers and
 * per-material boxes, and a second pass through decodeRawMesh reads the vertex payload that
 * follows them. The duplicate table and the log flag are reset by each decodeAllMeshes call.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.FloatMath;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;

public class MeshDecoder {
 
    private static String TAG = "Lepton";
       
    /**
     * Meshes already decoded in this pass, keyed by their bin name, so later objects naming the
     * same bin can share vertex data when duplicate elimination is flagged.
     */
    private static Hashtable<String, LeptonObject> decodedMeshes = new Hashtable<String, LeptonObject>();
	 
    /**
     * Index of the VBO last bound during the raw pass; -1 forces the first decodeRawMesh call to
     * bind.
     */
    private static int currentVBO = -1;
    
    public static void decodeAllMeshes(){       
      Log.d(TAG, "decodeAllMeshes Lepton.MODEL.objects.size()="+Lepton.MODEL.objects.size());
      // Reset so the precise-geometry message is logged at most once per decoding pass.
      PRECISE_MESSAGE_PRINTED = false;
  	  long t0 = Lepton.getTimeMicros();

  	  decodedMeshes.clear();
	  ByteBuffer byteBuffer = null;
	  boolean byteBufferSet = false;  
	  boolean rawGeometry = false;
	  int j;
      for(j=0; j<Lepton.MODEL.objectsVector.size(); j++){
        LeptonObject obj = Lepton.MODEL.objectsVector.get(j);
        // Only the first iteration tries the shared files: after it, byteBufferSet is true whether
        // or not a file was found.
        if(!byteBufferSet){
          String filename = Lepton.BASE_DIR + "/geometry_raw.bin";
          Log.d(TAG, "Load "+filename);
          if(ContentManagerQS.fileExists(filename)){
            byte[] bytes = ContentManagerQS.loadFileBytes(filename, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
    	  		if(bytes!=null) {
    	  			byteBuffer = ByteBuffer.wrap(bytes);
    	  			Log.d(TAG, "***** Using RAW geometry bin length="+bytes.length+" " + byteBuffer.remaining());
    	  			rawGeometry = true;
    	  			byteBufferSet = true;
    	  		} else {
    	  			Log.d(TAG, "***** RAW geometry bin not found");
    	  		}
          } else {
  	  			Log.d(TAG, "***** RAW geometry bin not found");
          }
  	  	}
        // Fallback to the quantized single file; byteBufferSet becomes true even when it is
        // missing, so byteBuffer stays null and decodeMesh then loads each object's own bin file.
        if(!byteBufferSet){
          String filename = Lepton.BASE_DIR + "/geometry.bin";
    	  	byte[] bytes = ContentManagerQS.loadFileBytes(filename, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
    	  	if(bytes!=null){
    	  		byteBuffer = ByteBuffer.wrap(bytes);
    	  		Log.d(TAG, "***** Using single geometry bin");
    	  	} else {
    	  		Log.d(TAG, "***** Single geometry bin not found");
    	  	}
    	  	byteBufferSet = true;
    	  }
    	  if(obj.hasMesh) {
    		  // With a shared buffer, each call consumes the next object's header from the current
    		  // position, so objects are read in list order.
    		  decodeMesh(obj, byteBufferSet ? byteBuffer : null, rawGeometry);
    	  }
      }
      // Raw mode: the vertex payload begins right after the last header, so the second pass
      // continues from the buffer's current position.
      if(rawGeometry){
          // Headers end on a two-byte boundary; a two-byte pad is skipped when the position is not
          // a multiple of four.
          if(byteBuffer.position()%4!=0){
        	  byteBuffer.getShort();
          }
          //byte buffer position must be aligned at 4 bytes boundary to perform int operations on it
          byteBuffer.position();
          // Headers were read in ByteBuffer's default big-endian order; the vertex payload is read
          // little-endian.
          byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
          currentVBO = -1;
	      for(j=0; j<Lepton.MODEL.objectsVector.size(); j++){
	        LeptonObject obj = Lepton.MODEL.objectsVector.get(j);
	        // Duplicates share their source's already-filled array and buffer range, so they are
	        // skipped here.
	        if(obj.hasMesh && !obj.isDuplicate){
	    	  decodeRawMesh(obj, byteBuffer);
	        }
	      }
      }
      Log.d(TAG, "Mesh decoding time = "+(Lepton.getTimeMicros()-t0)+" mcs");
      if(Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE){
        Lepton.MODEL.componentsLoaded++;
        InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
      }
    }
    
    /**
     * Fills object.VERTEX_BUFFER from the raw stream one vertex (eight floats) per step, then
     * uploads it at the object's slot in its VBO. Each vertex starts with four bytes read as an
     * int; a value in (0, MAX_REF) is a back-reference counted in vertices, otherwise those bytes
     * are re-read as the first of eight floats.
     */
    private static void decodeRawMesh(LeptonObject object, ByteBuffer byteBuffer){
      final int MAX_REF = 4*1024*1024;
      int length = object.faces*3*8;
      float[] VERTEX_BUFFER = object.VERTEX_BUFFER;

      for(int k=0; k<length; k+=8){
        ((Buffer) byteBuffer).mark();    
        int refDif = byteBuffer.getInt();
        if(refDif>0 && refDif<MAX_REF){
        	// Example: refDif 3 at k 80 gives k1 56, so floats 56..63 (vertex 7) are copied to
        	// 80..87 (vertex 10).
        	int k1 = k-refDif*8; 
        	// A reference before the array start ends this object before any upload.
        	if(k1<0){
        	  Log.e(TAG, "Invalid vertex reference "+refDif+" at "+k);
        	  return;
        	}
        	System.arraycopy(VERTEX_BUFFER, k1, VERTEX_BUFFER, k, 8);
        } else {    	
          ((Buffer) byteBuffer).reset();
          VERTEX_BUFFER[k]  = byteBuffer.getFloat();
          VERTEX_BUFFER[k+1] = byteBuffer.getFloat();
          VERTEX_BUFFER[k+2] = byteBuffer.getFloat();
          VERTEX_BUFFER[k+3] = byteBuffer.getFloat();
          VERTEX_BUFFER[k+4] = byteBuffer.getFloat();
          VERTEX_BUFFER[k+5] = byteBuffer.getFloat();
          VERTEX_BUFFER[k+6] = byteBuffer.getFloat();
          VERTEX_BUFFER[k+7] = byteBuffer.getFloat();
        }
      }
      
	  // Binding only when the VBO index changes avoids repeated glBindBuffer calls for consecutive
	  // objects in the same buffer.
	  if(currentVBO!=object.vboIndex){
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[object.vboIndex]);    
	    currentVBO = object.vboIndex;
	  }
	  // Offset and size are in bytes: vertexIndex times 8 floats times 4 bytes.
	  GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, object.vertexIndex*8*4, object.faces*3*8*4, FloatBuffer.wrap(VERTEX_BUFFER));    
      LeptonObject.allocatedTriangleCount += object.faces;
      // More than eight triangles uploaded in total marks the model as not 2D.
      if(LeptonObject.allocatedTriangleCount > 8){
        Lepton.MODEL.is2D = false;
      }
    }

    private static int PRECISE_FP_FLAG = 0x10;
    private static int BBZ_NEG_FLAG = 0x20;
    private static boolean PRECISE_MESSAGE_PRINTED = false;
    private static final int DUPLICATES_ELIMINATED_FLAG = 0x08;
    
    /**
     * Parses one object's header from byteBuffer, or from its own bin file when the buffer is
     * null, filling bounds, materials and per-material boxes; in quantized mode it then decodes
     * and uploads all vertices. An invalid field logs and returns, leaving the object partly
     * filled. Header order: short magic, int flags, int faces, one int, three short bit widths,
     * six float XYZ bounds, four float UV bounds, short material count, then per material a short
     * id and an int face count, then four ints.
     */
    public static void decodeMesh(LeptonObject object, ByteBuffer byteBuffer, boolean rawGeometry){
      if(byteBuffer==null){
        String filename = Lepton.BASE_DIR + "/" + object.bin;
  	  	byte[] bytes = ContentManagerQS.loadFileBytes(filename, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
  	  	if(bytes==null){
  	  	  Log.e(TAG, "Mesh file not found "+filename);
  	  	  return;
  	  	}
  	  	byteBuffer = ByteBuffer.wrap(bytes);
  	  }
	  if(byteBuffer.remaining()==0){
        Log.e(TAG, "Empty byte buffer");
        return;
      }
	  int magic = byteBuffer.getShort();
	  // The short is sign-extended, so it is masked to 16 bits before comparing.
	  if((magic&0xFFFF)!=0xADFF){
	    Log.e(TAG, "Wrong header magic="+magic);
	    return;
	  }
	  int flags = byteBuffer.getInt();
	  
	  if(rawGeometry && (PRECISE_FP_FLAG&flags)!=0){
          if(!PRECISE_MESSAGE_PRINTED){
            Log.d(TAG, "***** Using precise geometry");
            PRECISE_MESSAGE_PRINTED = true;
          }
	  }
	  
	  int faces = byteBuffer.getInt();
	  // The upper bound keeps faces*3*8*4, the byte size passed to OpenGL, within int range.
	  if(faces<0 || faces>Integer.MAX_VALUE/(3*8*4)){
	    Log.e(TAG, "Invalid face count="+faces);
	    return;
	  }
	  if(faces>32){
	    Lepton.MODEL.is2D = false;
	  }
	  // Read and discarded to step over this header field.
	  byteBuffer.getInt();
	  int BITS_XYZ = byteBuffer.getShort();
	  int BITS_UV = byteBuffer.getShort();
	  int BITS_NORM = byteBuffer.getShort();
	  
	  // The file's face count replaces the one already on the object.
	  if(faces!=object.faces){
        Log.e(TAG, "Face count of "+object.bin+" is "+object.faces+" in XML and "+faces+" in binary file. Value from binary is used.");
        object.faces = faces;
      }
	  float[] minXYZ = object.minXYZ;
	  float[] maxXYZ = object.maxXYZ;
	  float[] minUV = object.minUV;
	  float[] maxUV = object.maxUV;
	  
	  for(int j=0; j<3; j++){
	    minXYZ[j] = byteBuffer.getFloat();
	    maxXYZ[j] = byteBuffer.getFloat();
	  }
	  
      // For COLLADA models both Z bounds change sign; min and max are not swapped.
      if(Lepton.MODEL.COLLADA){
	  	minXYZ[2] = - minXYZ[2];
	  	maxXYZ[2] = - maxXYZ[2];
	  }
	  
	  // Eight corners of the axis-aligned box, with Z negated as vertex positions are.
	  object.bb = new float[8][];
	  object.bb[0] = new float[]{minXYZ[0], minXYZ[1], -maxXYZ[2]};
	  object.bb[1] = new float[]{minXYZ[0], minXYZ[1], -minXYZ[2]};
	  object.bb[2] = new float[]{minXYZ[0], maxXYZ[1], -maxXYZ[2]};
	  object.bb[3] = new float[]{minXYZ[0], maxXYZ[1], -minXYZ[2]};
	  object.bb[4] = new float[]{maxXYZ[0], minXYZ[1], -maxXYZ[2]};
	  object.bb[5] = new float[]{maxXYZ[0], minXYZ[1], -minXYZ[2]};
	  object.bb[6] = new float[]{maxXYZ[0], maxXYZ[1], -maxXYZ[2]};
	  object.bb[7] = new float[]{maxXYZ[0], maxXYZ[1], -minXYZ[2]};
	  
	  for(int j=0; j<2; j++){
	    minUV[j] = byteBuffer.getFloat();
		maxUV[j] = byteBuffer.getFloat();
	  }

	  boolean NO_UVs;
	  // All-zero UV bounds mean the stream holds no UV shorts; U and V are then written as zero
	  // before the V flip.
	  if(minUV[0]==0 && maxUV[0]==0 && minUV[1]==0 && maxUV[1]==0) { //Fake UV in vertices
	    NO_UVs = true;
	  } else {
	    NO_UVs = false;
	  }

	  object.matLen = byteBuffer.getShort();
	  // Zero materials are rejected when OM_CULL is set or in raw mode; the raw path reads
	  // object.ombbox, which is created only when there is at least one material.
	  if(object.matLen<0 || ((Lepton.OM_CULL || rawGeometry) && object.matLen==0)){
	    Log.e(TAG, "Invalid material count="+object.matLen);
	    return;
	  }
	  object.mat = new int[object.matLen];
	  object.matCount = new int[object.matLen];
	  for(int j=0; j<object.matLen; j++){
	    object.mat[j] = byteBuffer.getShort();
		object.matCount[j] = byteBuffer.getInt();
	  }
      
      int ombbox_vert_limit = 0;
      int ombbox_vert_count = 0;
      int ombbox_index = 0;
      // ombbox_vert_limit is the running vertex count at which the current material's range ends;
      // e.g. matCount {2,1} gives 6, then 9.
      if(object.matLen>0){
        object.ombbox = new BoundingBox[object.matLen];
        for(int j=0; j<object.ombbox.length; j++){
          object.ombbox[j] =  new BoundingBox();
        }
        ombbox_vert_limit = object.matCount[0]*3;
      }
      
      // Four ints read and discarded to step over header fields.
      byteBuffer.getInt();
      byteBuffer.getInt();
      byteBuffer.getInt();
      byteBuffer.getInt();
      
      boolean ELIMINATE_DUPLICATES = false; 
	  if(rawGeometry && ((flags&DUPLICATES_ELIMINATED_FLAG)!=0)){
		ELIMINATE_DUPLICATES = true;
      }
      // A duplicate takes the first object's array, VBO and vertex range, so no new array or
      // upload is made for it.
      if(ELIMINATE_DUPLICATES){
    	LeptonObject cloneOf = decodedMeshes.get(object.bin);
    	if(cloneOf!=null){
    	  object.vboIndex = cloneOf.vboIndex;
    	  object.VERTEX_BUFFER = cloneOf.VERTEX_BUFFER;
   	      object.vertexIndex = cloneOf.vertexIndex;
    	  object.isDuplicate = true;
    	  Log.w(TAG, "Mesh duplicate detected " + object.bin+" this.vboIndex="+object.vboIndex);
    	}
      }    	
      
      float[] VERTEX_BUFFER = null;
	  int offset = 0;
	  // A new array is allocated except for raw duplicates; offset is the shared running float
	  // index, and vertexIndex is that divided by eight floats per vertex.
	  if(!(rawGeometry && object.isDuplicate)){
	    VERTEX_BUFFER = new float[faces*3*8];
	    object.VERTEX_BUFFER = VERTEX_BUFFER;	
    	offset = Lepton.COMMON_VERTEX_BUFFER_INDEX;
	    object.vertexIndex = offset/8;
	    // If the mesh would pass 256 MiB in the current VBO, a new VBO is allocated and filling
	    // restarts at zero; e.g. vertexIndex 8,300,000 with 100,000 faces needs 8,600,000*32 =
	    // 275,200,000 bytes, over 268,435,456.
	    if((object.vertexIndex + faces*3)*8*4 > 256*1024*1024){
	      LeptonObject.allocateVBO();
		  Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
	      offset = Lepton.COMMON_VERTEX_BUFFER_INDEX;
	      object.vertexIndex = offset/8;
	    }
	    object.vboIndex = LeptonObject.currentVBOIndex;
      }
      // Only the first object for each bin is stored, so duplicates point to that original.
      if(ELIMINATE_DUPLICATES && !object.isDuplicate){
        decodedMeshes.put(object.bin, object);
      }

      if(rawGeometry){
    	  // Raw mode reserves the whole range at once; the quantized path advances the index per
    	  // vertex instead.
    	  if(!object.isDuplicate){
    	    Lepton.COMMON_VERTEX_BUFFER_INDEX += faces*3*8;
    	  }
          // Raw files store eight precomputed corners per material instead of building boxes from
          // vertices.
          for(int j=0; j<object.ombbox.length; j++){
            for(int k=0; k<8; k++){
              float x = byteBuffer.getFloat();
              float y = byteBuffer.getFloat();
              float z = byteBuffer.getFloat();
              // Z is negated only for precise geometry without the BBZ_NEG flag and outside
              // COLLADA models.
              if((PRECISE_FP_FLAG&flags)!=0 && (BBZ_NEG_FLAG&flags)==0 && !Lepton.MODEL.COLLADA){
            	z = -z;
              }
              object.ombbox[j].put(k, x, y, z);
            }
          }
      } else {
          float[] qXYZ = new float[3];
      	  for(int k=0; k<3; k++){
      		// XYZ bins are signed, so BITS_XYZ-1 bits carry magnitude; e.g. 16 bits over a range
      		// of 10 gives a step of 10/32767.
      		qXYZ[k] = (maxXYZ[k] - minXYZ[k])/ ((1<<(BITS_XYZ-1))-1);
          }
          
          float[] qUV = new float[2];
      	  for(int k=0; k<2; k++){
      		qUV[k] = (maxUV[k] - minUV[k])/ ((1<<(BITS_UV))-1);
          }
          
          // Normals span -1..1 with min -1; e.g. 8 bits gives step 2/255, so bin 0 is -1 and bin
          // 255 is 1.
          float qNorm = 2.0f/ ((1<<(BITS_NORM))-1);
	      
      	  for(int tri=0; tri<faces*3; tri++){
            int trindex = tri*8;
    	    int ref = byteBuffer.getShort();
    	    // A negative first short starts a 32-bit negative vertex reference; e.g. shorts
    	    // 0xFFFF, 0xFFFE give ref -2, and at trindex 40 the source is float 24.
    	    if(ref<0){
    	      // Negative reference: copy a previously decoded vertex
    	      int ref1 = byteBuffer.getShort();
    	      ref = ((ref&0xFFFF)<<16) | (ref1&0xFFFF);
    	      long src = (long)ref*8 + trindex;
    	      // The source must lie wholly before the current vertex and not before the array
    	      // start.
    	      if(src<0 || src+8>trindex){
    	        Log.e(TAG, "Invalid vertex reference "+ref+" at "+tri);
    	        return;
    	      }
			  for(int j=0; j<8; j++){
				VERTEX_BUFFER[trindex+j] = VERTEX_BUFFER[ref*8 + trindex + j];
			  }
      	    } else {
    		  VERTEX_BUFFER[trindex + 0] = dequantize(ref, minXYZ[0], qXYZ[0]);    
    		  VERTEX_BUFFER[trindex + 1] = dequantize(byteBuffer.getShort(), minXYZ[1], qXYZ[1]);    
    		  VERTEX_BUFFER[trindex + 2] = -dequantize(byteBuffer.getShort(), minXYZ[2], qXYZ[2]);
    		  if(NO_UVs){
    		    VERTEX_BUFFER[trindex + 3] = 0;    
    		    VERTEX_BUFFER[trindex + 4] = 0;    
     		  } else {
	    		VERTEX_BUFFER[trindex + 3] = dequantize(byteBuffer.getShort(), minUV[0], qUV[0]);    
	    		VERTEX_BUFFER[trindex + 4] = dequantize(byteBuffer.getShort(), minUV[1], qUV[1]);    
    		  }
    		  // Applied in both branches, so an object without UVs gets V = 1.
    		  VERTEX_BUFFER[trindex + 4] = 1f - VERTEX_BUFFER[trindex + 4]; //Flip texture Y
    		  
    		  // Flag bit 1: only X and Y are stored; the sign of Z is in bit 15 of the Y short,
    		  // and its size is rebuilt as sqrt(1 - x² - y²), clamped so the root stays real.
    		  if((flags&1)!=0){
    		    float x = dequantize(byteBuffer.getShort(), -1, qNorm);
    		    VERTEX_BUFFER[trindex + 5] = x;
    		    int ybz = byteBuffer.getShort();
    		    float b = 1f;
    		    if((ybz&0x8000)!=0){
    		      ybz &= 0x7FFF;
    		      b = - 1f;
    		    }
    		    // The stored sign is then inverted; e.g. x 0.6, y 0 with bit 15 set gives z 0.8,
    		    // without it -0.8.
    		    b = - b; //Inverse triangle direction
    		    float y = dequantize(ybz, -1, qNorm); 
    		    VERTEX_BUFFER[trindex + 6] = y;
    		    float rb = x * x + y * y;
    		    if(rb>1f){
    		        rb = 1f;
    		    }
    		    VERTEX_BUFFER[trindex + 7] = FloatMath.sqrt(1f - rb) * b;
      		  } else {
      		    VERTEX_BUFFER[trindex + 5] = dequantize(byteBuffer.getShort(), -1, qNorm);    
      		    VERTEX_BUFFER[trindex + 6] = dequantize(byteBuffer.getShort(), -1, qNorm);    
      		    // Uncompressed normals: three shorts, with Z negated.
      		    VERTEX_BUFFER[trindex + 7] = -dequantize(byteBuffer.getShort(), -1, qNorm);    
      		  }
      	    }
      	    // Advances the shared float index by one vertex.
      	    Lepton.COMMON_VERTEX_BUFFER_INDEX += 8;
      	    
            if(object.matLen>0){
              // Once the current material's vertices are used up, points move to the next
              // material's box.
              if(ombbox_vert_count>=ombbox_vert_limit){
                ombbox_index++;
                if(ombbox_index>=object.matCount.length){
                  Log.e(TAG, "Material counts of "+object.bin+" do not match face count");
                  return;
                }
                ombbox_vert_limit += object.matCount[ombbox_index]*3;
              }
              object.ombbox[ombbox_index].put(VERTEX_BUFFER[trindex], VERTEX_BUFFER[trindex+1], VERTEX_BUFFER[trindex+2]);
              ombbox_vert_count++;
            }
      	  }
      
		  // Uploads to whichever buffer is bound to GL_ARRAY_BUFFER, since this method binds none;
		  // offset counts floats, so it is multiplied by 4 bytes.
		  GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset*4, faces*3*8*4, FloatBuffer.wrap(VERTEX_BUFFER));    
          LeptonObject.allocatedTriangleCount += faces;
          System.out.println("decoded geometry "+object.objID+" object.vboIndex="+object.vboIndex);
      }     

    }
    
    private static float dequantize(int bin, float min, float scale){
      // Maps a quantized bin back to a value; e.g. bin 100 with scale 0.01 and min -1 gives 0.
      return bin*scale + min;
    }
	
    private static float truncateToHundredths(float f){
      return (float)Math.floor(f*100f) / 100f;
    }

}
