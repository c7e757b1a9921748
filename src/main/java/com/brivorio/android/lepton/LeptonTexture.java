/*
 * Loads image files from Lepton.BASE_DIR and uploads them as OpenGL ES 2.0 textures. Supported
 * sources are KTX/ETC data, DDS/DXT1 data, any format BitmapFactory decodes, and a Bitmap passed
 * in directly, each with an optional separate GIF alpha mask. The usual order is: the constructor
 * picks which file variant to use, load() reads the bytes without touching GL, decode() uploads
 * them on the GL thread, setTexture() binds them for drawing, and release() deletes the GL names.
 * In progressive mode, a JPEG stored under a .ktx name is shown first. A background run() then
 * reads the real KTX and raises loadHiRes, and the next setTexture() on the render thread decodes
 * it into the same texture names. The scratch buffers and the bound-texture cache are static, so
 * every instance shares them.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Enumeration;

/**
 * Implements Runnable so a separate thread can read the high-resolution KTX bytes while the lo-res
 * image is already on screen.
 */
public class LeptonTexture implements Runnable {

   private static String TAG = "Lepton";
   public String imageName;
   public String imagePath;
   public int width, height;
   public int alphaWidth, alphaHeight;
   /**
    * Slot 0 holds the color texture and slot 1 the alpha mask. A value of -1 means no name has
    * been generated yet, and every GL path fills both slots with one glGenTextures(2) call.
    */
   private int[] texID = { -1, -1 };  // Two slots for color and alpha textures
   public Bitmap bitmap;
   public byte[] imageData, alphaImageData;
   private boolean isPNG, isETC, isDXT;
   private static BitmapFactory.Options opt = new BitmapFactory.Options();
   /**
    * Staging array for one compressed mip level. It is shared by every instance, only ever grows,
    * and is reused across levels and textures.
    */
   public static byte[] temp = null;
   public VideoTexture videoTexture = null;
   public boolean isDiggerTexture = false;
   /**
    * Holds the texID[0] most recently bound by setTexture, which lets repeated calls skip all
    * rebinding. Setting it to -1 forces the next setTexture to bind again.
    */
   public static int currentlyBoundTexture = -1;
   /**
    * Each "set" flag is false until the matching wrap mode has been written once, so the first
    * setWrapping call always issues glTexParameteri.
    */
   private boolean texWrapU, texWrapUset;
   private boolean texWrapV, texWrapVset;
   private boolean alphaTexWrapU, alphaTexWrapUset;
   private boolean alphaTexWrapV, alphaTexWrapVset;
   public String alphaImagePath, alphaImageName;
   public Bitmap boxObjectBitmap;
   public boolean hasAlpha;

   private static boolean USE_LUMINANCE_FOR_ALPHA = true;
   /**
    * Mask pixels whose low byte is below this threshold get their bit set in alphaBitmap.
    */
   private static final int ALPHA_LIMIT = 0xe8;
   public AlphaBitMap alphaBitmap;
   /**
    * Output buffer for CTFC decompression. After decompression, decode points imageData at this
    * shared array.
    */
   private static byte[] ctfcBuffer = new byte[3000000];
   /**
    * Holds one strip of one-byte mask values for a GL_LUMINANCE upload. It is shared and only
    * grows.
    */
   private static byte[] luminance;

   public String ktxImageName;
   /**
    * Becomes true once the JPEG placeholder has been detected, so the later high-resolution load
    * skips the JFIF check.
    */
   private boolean loResLoaded;
   public Thread loadingThread;
   public static double progressiveUpdateStartTime;
   /**
    * Written by the loader thread and read by the render thread in setTexture; volatile makes the
    * write visible across those threads.
    */
   private volatile boolean loadHiRes;

   /**
    * Wraps an in-memory bitmap. Nothing is uploaded here; loadBoxObjectTexture does the upload
    * later, using this sentinel name.
    */
   public LeptonTexture(Bitmap boxObjectBitmap) {
      imageName = "$$$BoxObjectTexture";
      this.boxObjectBitmap = boxObjectBitmap;
   }

   /**
    * Chooses which file decode will read, but loads nothing unless imageName is null.
    */
   public LeptonTexture(String imageName) {
      progressiveUpdateStartTime = Lepton.getTime();
      // Marks this texture as a Digger image, which changes how decode uploads the alpha mask and
      // whether it recycles the bitmap.
      isDiggerTexture = Digger.diggerImages.contains(imageName);
      if (isDiggerTexture) {
         Digger.HAS_DIGGER = true;
      }
      this.imageName = imageName;
      // A null name creates a real 1x1 GL texture at once, so this branch needs a current GL
      // context.
      if (imageName == null) {
         // This is a dummy texture for rendering video
         Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
         width = bitmap.getWidth(); height = bitmap.getHeight();
         if(texID[0] == -1) {
            GLES20.glGenTextures(2, texID, 0);
         }
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
         GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
         Log.w(TAG, "*** Create 1x1 texture for video");
      } else {
         if (Lepton.USE_COMPRESSED_TEXTURES) {
            if (Lepton.USE_ETC_COMPRESSION) {
               // Replaces the last four characters, which assumes a three-letter extension: for
               // example, "wall.jpg" becomes "wall.ktx".
               this.imageName = this.imageName.substring(0, this.imageName.length() - 4) + ".ktx";
               isETC = true;
            } else {
               this.imageName = this.imageName.substring(0, this.imageName.length() - 4) + ".dds";
               isDXT = true;
            }
         }
         // If the compressed variant does not exist on disk, the original name is restored and
         // both compressed flags are cleared.
         if (!ContentManagerQS.fileExists(Lepton.BASE_DIR + "/" + this.imageName)) {
            this.imageName = imageName;
            isDXT = isETC = false;
         }

         // Tests the original argument, not this.imageName, so a PNG keeps isPNG even when a .ktx
         // or .dds variant was chosen. A PNG's alpha travels in the color texture, so decode skips
         // the GIF mask for it.
         if(imageName.toLowerCase().endsWith(".png")) {
            isPNG = true;
            hasAlpha = true;  // Always true for PNGs
         }
      }
   }

   public int getTexID() {
      return texID[0];
   }

   public int getAlphaTexID() {
      return texID[1];
   }

   /**
    * Only textures whose load found a JPEG placeholder have ktxImageName set. Each of them gets
    * its own thread running run().
    */
   public static void startProgressiveUpdates() {
      Enumeration<String> e = Lepton.MODEL.textures.keys();
      while(e.hasMoreElements()) {
         LeptonTexture t = Lepton.MODEL.textures.get(e.nextElement());
         if(t.ktxImageName != null) {
            new Thread(t).start();
         }
      }
   }

   /**
    * The counter goes up before loading and comes down in setTexture after the swap. If loading
    * throws, it comes down here instead, so nothing waits for an update that will never arrive.
    */
   @Override
   public void run() {
      try {
         synchronized (LeptonTexture.class) {
            ++Lepton.IS_PROGRESSIVE_UPDATE;
         }
         Log.d(TAG, "KTX loading thread started " + Lepton.IS_PROGRESSIVE_UPDATE);
         // Switches back to the .ktx name and forces the ETC path, because load() had cleared
         // isETC for the JPEG placeholder.
         imageName = ktxImageName;
         isETC = true;
         load();
         loadHiRes = true;
         Log.d(TAG, "KTX loading thread ended");
      } catch(Exception e) {
         synchronized (LeptonTexture.class) {
            --Lepton.IS_PROGRESSIVE_UPDATE;   // Something go wrong here, don't wait for the update
         }
      }
   }

   /**
    * Reads the color bytes and, if present, the alpha mask bytes. It makes no GL calls, so it can
    * run off the GL thread.
    */
   public void load() {
      double t = Lepton.getTime();
      imagePath = Lepton.BASE_DIR + "/" + imageName;
      imageData = ContentManagerQS.loadFileBytes(imagePath, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
      // Bytes 6 to 9 of a JPEG with a JFIF header spell "JFIF". When they appear in a .ktx file,
      // the file holds a lo-res JPEG, and decode takes the bitmap path for it.
      if(Lepton.INSTART_MODE && Lepton.PROGRESSIVE_TEXTURES && imagePath.endsWith(".ktx") && !loResLoaded) {
         if(imageData[6] == 'J' && imageData[7] == 'F' && imageData[8] == 'I' && imageData[9] == 'F') {
            ktxImageName = imageName;
            // Only imagePath, which feeds the log messages, is renamed to .jpeg. imageData still
            // holds the JPEG bytes that were read.
            imagePath = imagePath.substring(0, imagePath.length() - 4) + ".jpeg";
            isETC = false;
            loResLoaded = true;
            Log.d(TAG,"Lo-res JPEG loaded for " + imageName);
         }
      }
      // The mask is read only while alphaImageData is null. The non-Digger path in decode clears
      // it, so the high-resolution load reads the mask again.
      if (alphaImageData == null) {
         if(alphaImageExists()) {
            t = Lepton.getTime();
            hasAlpha = true;
            alphaImageData = ContentManagerQS.loadFileBytes(alphaImagePath, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
            // In viewer and Instart modes, a mask whose bytes do not begin with "GIF" clears
            // hasAlpha, and that texture then gets no mask.
            if((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) && (alphaImageData[0] != 'G' || alphaImageData[1] != 'I' || alphaImageData[2] != 'F')) {
               hasAlpha = false;
               Log.d(TAG, "Alpha Image " + alphaImageName + " not found" + " time=" + (Lepton.getTime() - t));
            }
            if(hasAlpha) {
               Log.d(TAG, "Alpha Image " + alphaImageName + " loaded " + alphaImageData.length + " bytes" + " time=" + (Lepton.getTime() - t));
            }
         }
      }
   }

   /**
    * Swaps the extension after the last dot for ".gif", then for ".GIF". It also leaves
    * alphaImageName and alphaImagePath set for load() to use. A name without a dot makes substring
    * throw.
    */
   private boolean alphaImageExists() {
      int dotind = imageName.lastIndexOf(".");
      alphaImageName = imageName.substring(0,dotind) + ".gif";
      alphaImagePath = Lepton.BASE_DIR + "/" + alphaImageName;
      boolean exists = ContentManagerQS.fileExists(alphaImagePath);
      if(!exists) {
         alphaImageName = imageName.substring(0,dotind) + ".GIF";
         alphaImagePath = Lepton.BASE_DIR + "/" + alphaImageName;
         exists = ContentManagerQS.fileExists(alphaImagePath);
      }
      return exists;
   }

   /**
    * Must run on the GL thread. It consumes imageData and alphaImageData, and leaves texID[0], and
    * usually texID[1], filled.
    */
   public void decode() {
      Log.w(TAG, "Start decoding " + imagePath + " " + imageData.length + " bytes");
      if(isETC) {  // Ericsson Texture Compression
         // A first byte of 0xAD marks CTFC-packed data, which is expanded into ctfcBuffer before
         // the KTX header is read from it.
         if(Lepton.USE_CTFC && imageData[0] == (byte) 0xAD) {
            int length = new CTFC().decompressInPlace(imageData,ctfcBuffer);
            Log.d(TAG, "**** On-the-fly CTFC decompression " + imageName + " original length=" + length);
            imageData = ctfcBuffer;
         }
         double t = Lepton.getTime();
         int pos = 0;
         // KTX layout: a 12-byte identifier, then 32-bit fields. The fields used are
         // glInternalFormat at 28, width at 36, height at 40, the mip level count at 56 and the
         // key/value length at 60.
         width = headerGetField(12*3);
         height = headerGetField(12*3+4);
         int mipmapCount = headerGetField(12*4+8);
         int bytesOfKeyValueData = headerGetField(12*4+12);
         // Image data starts after the 64-byte header and the key/value block.
         pos = 12 + 52 + bytesOfKeyValueData;

         int internalFormat = headerGetField(12+4*4);
         // Keeps the low 16 bits of the format field before passing it to glCompressedTexImage2D.
         internalFormat = internalFormat & 0xffff;  // Lower 2 bytes

         if(texID[0] == -1) {
            GLES20.glGenTextures(2, texID, 0);
         }
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);

         int w = width, h = height;
         try {
            for(int level=0;level<mipmapCount; level++) {
               // ETC stores 8 bytes per 4x4 block, rounded up. For example, a 100x60 level takes
               // 25*15*8 = 3000 bytes, and a 1x1 level takes the minimum of 8.
               int size = ((w + 3)/4) * ((h + 3)/4) * 8;
               if(size < 8) {
                  size = 8;
               }
               // Skips the 32-bit imageSize field that comes before each KTX level.
               pos += 4;
               GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
               GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);                 // Magnification filter
               GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
               GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
               if (temp == null || temp.length < size) {
                  temp = new byte[size];
               }
               // Copies the level into temp so the wrapped buffer starts at position 0.
               System.arraycopy(imageData, pos, temp, 0, size);
               ByteBuffer buf = ByteBuffer.wrap(temp);
               GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, internalFormat, w, h, 0, size,  buf);
               // Stops after uploading a 1x1 level, even if the header lists more levels.
               if (w != 1 || h != 1) {
                  pos += size;
               } else{
                  break;
               }
               // Halves each side and clamps it at 1. For example, 100x60 becomes 50x30, then
               // 25x15, then 12x7.
               w = w/2;
               if(w == 0) {
                  w = 1;
               }
               h = h/2;
               if(h == 0) {
                  h = 1;
               }
            }
            Log.w(TAG, "ETC Image loaded: " + imagePath + " " + width + "x" + height +
                    " mipmapCount=" + mipmapCount + " internalFormat=" + Integer.toHexString(internalFormat) +
                    " time=" + (Lepton.getTime() - t));
         } catch(Exception e) {
            // A failure here is logged but not rethrown. Levels uploaded before the failure stay
            // in the texture.
            Log.e(TAG, "Decoding error on image " + imageName + " Error: " + e);
            e.printStackTrace(System.err);
         }
      } else if(isDXT) {
         //Read DDS  file
         int pos = 0;
         int headerSize;
         // DDS layout: a 4-byte magic number, then a header whose first field is its own size. So
         // pos is set past the magic and header, height is read at 12, width at 16 and the mip
         // count at 28.
         headerSize = headerGetField(4);
         width = headerGetField(16);
         height = headerGetField(12);
         pos = headerSize + 4;
         int mipMapCount = headerGetField(7 * 4);
         int blocksize = 8;

         if (texID[0] == -1) {
            GLES20.glGenTextures(2, texID, 0);
         }
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);

         int w = width, h = height;
         // Every DDS file is uploaded as DXT1 with 8-byte blocks, whatever pixel format its header
         // declares. Unlike KTX, levels here have no size prefix.
         int COMPRESSED_RGB_S3TC_DXT1_EXT = 33776;
         int internalFormat = COMPRESSED_RGB_S3TC_DXT1_EXT;
         for(int i = 0; i< mipMapCount; i++) {
            int size = ((w + 3)/4) * ((h + 3)/4) * blocksize;
            if (size < 8) {
               size = 8;
            }

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);                 // Magnification filter

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            if (temp == null || temp.length < size) {
               temp = new byte[size];
            }
            System.arraycopy(imageData, pos, temp, 0, size);
            ByteBuffer buf = ByteBuffer.wrap(temp);
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, i, internalFormat, w, h, 0, size,  buf);

            if (w != 1 || h != 1) {
               pos += size;
            } else {
               break;
            }
            w = w / 2;
            if (w == 0) {
               w = 1;
            }
            h = h / 2;
            if (h == 0) {
               h = 1;
            }
         }
      } else {
         double t = Lepton.getTime();
         // Decodes the whole image in memory, uploads level 0, then has GL build the mip chain.
         bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
         width = bitmap.getWidth(); height = bitmap.getHeight();
         if(texID[0] == -1) {
            GLES20.glGenTextures(2, texID, 0);
         }
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
         GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
         GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);       // Minification filter
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);                 // Magnification filter
         t = Lepton.getTime() - t;
         Log.w(TAG,"Image decoded and loaded " + imagePath + " " + width + "x" + height + " texID=" + texID[0] + " time=" + t);
      }
      // Drops the reference to the color bytes. After a CTFC expansion this releases only the
      // reference to the shared ctfcBuffer.
      imageData = null;  // Free compressed data
      // The bitmap can be recycled because texImage2D has already copied its pixels into GL.
      if (bitmap != null) {
         bitmap.recycle();
      }

      // Uploads a separate mask only for non-PNG images, into the second texture name.
      if(hasAlpha && !isPNG) {
         bitmap = BitmapFactory.decodeByteArray(alphaImageData, 0, alphaImageData.length);
         alphaWidth = bitmap.getWidth(); alphaHeight = bitmap.getHeight();   // These can be different from the color texture
         Log.w(TAG, "Alpha Image decoded " + imagePath + " " + alphaWidth + "x" + alphaHeight + (USE_LUMINANCE_FOR_ALPHA? " (Luminance)" : " (RGBA)"));
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[1]);
         if(isDiggerTexture) {
            // Digger textures upload the bitmap directly as the alpha texture
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // Digger masks get no mip chain, so their minification filter is plain linear.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);                 // Magnification filter
         } else {
            if (Lepton.DETECT_FAKE_ALPHA) {
               alphaBitmap = new AlphaBitMap(alphaWidth, alphaHeight);
            }
            // Uploads the mask in strips of at most 16 rows, so the staging buffers hold
            // alphaWidth*16 entries instead of the whole image.
            int h = Math.min(16, alphaHeight);
            int y;
            if(USE_LUMINANCE_FOR_ALPHA) {
               // Allocates storage for the full mask without data; the glTexSubImage2D calls
               // inside the loop fill it.
               GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, alphaWidth, alphaHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
            } else {
               GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, alphaWidth, alphaHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
            double sumT = 0;
            // The pixel buffer belongs to LeptonRenderer and is shared; it is replaced only when
            // it is too small for one strip.
            if(LeptonRenderer.PIXEL_BUFFER == null || LeptonRenderer.PIXEL_BUFFER.length < alphaWidth * h) {
               LeptonRenderer.PIXEL_BUFFER = new int[alphaWidth * h];
            }
            if(USE_LUMINANCE_FOR_ALPHA && (luminance == null || luminance.length < alphaWidth * h)) {
               luminance = new byte[alphaWidth * h];
            }
            // If alphaHeight is not a multiple of 16, the last strip is shortened to the remaining
            // rows so getPixels stays inside the bitmap.
            for (y = 0; y < alphaHeight; y += h) {
               // For example, with alphaHeight 40 the strips start at rows 0, 16 and 32 and have
               // 16, 16 and 8 rows.
               h = Math.min(h, alphaHeight - y);
               bitmap.getPixels(LeptonRenderer.PIXEL_BUFFER, 0, alphaWidth, 0, y, alphaWidth, h);
               if (Lepton.DETECT_FAKE_ALPHA) {
                  // Read pixels coming in and set the alphaBitMap bitwise
                  double t = Lepton.getTime();
                  for(int py=0; py<h; py++) {
                     for(int px=0; px<alphaWidth; px++) {
                        // The & 0xff mask keeps the lowest byte of the ARGB int, which is the blue
                        // channel. That byte serves as the alpha value.
                        int alpha = LeptonRenderer.PIXEL_BUFFER[py * alphaWidth + px] & 0xff;
                        if(alpha < ALPHA_LIMIT) {
                           // Row numbers are absolute, y + py, so alphaBitmap covers the whole
                           // mask, not just one strip.
                           alphaBitmap.setBit(px, y + py);
                        }
                        // The luminance bytes are filled here when DETECT_FAKE_ALPHA is on, and in
                        // the else branch below otherwise.
                        if(USE_LUMINANCE_FOR_ALPHA) {
                           luminance[py * alphaWidth + px] = (byte) alpha;
                        }
                     }
                  }
                  sumT += (Lepton.getTime()-t);
               } else if (USE_LUMINANCE_FOR_ALPHA) {
                  for (int i = 0; i < alphaWidth * h; i++) {
                     luminance[i] = (byte) (LeptonRenderer.PIXEL_BUFFER[i] & 0xff);
                  }
               }
               if(USE_LUMINANCE_FOR_ALPHA) {
                  // Each strip is written at row offset y into the texture allocated before the
                  // loop.
                  GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, y, alphaWidth, h, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(luminance));
               } else {
                  GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, y, alphaWidth, h, GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(LeptonRenderer.PIXEL_BUFFER));
               }
            }
            // Builds the mip chain only after every strip has been written.
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            if (Lepton.DETECT_FAKE_ALPHA) {
               alphaBitmap.close();
               Log.d(TAG,"Building alpha bitmap time=" + sumT);
            }
            alphaImageData = null;   // Free compressed data
         }
         if (bitmap != null && !isDiggerTexture) {
            bitmap.recycle();   // Digger bitmaps are not recycled
         }
      }
   }

   /**
    * Must run on the GL thread, and only once: boxObjectBitmap is recycled and set to null at the
    * end.
    */
   public void loadBoxObjectTexture() {
      width = boxObjectBitmap.getWidth(); height = boxObjectBitmap.getHeight();
      if(texID[0] == -1) {
         GLES20.glGenTextures(2, texID, 0);
      }
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, boxObjectBitmap, 0);
      GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
      Log.w(TAG, "Box Texture loaded " + imageName + " " + width + "x" + height + " texID=" + texID[0]);
      boxObjectBitmap.recycle();
      boxObjectBitmap = null;
   }

   /**
    * Reads a little-endian 32-bit integer from imageData. For example, the bytes 0x40 0x01 0x00
    * 0x00 give 320. Values of 2^31 or more come back negative.
    */
   private int headerGetField(int offset) {
      int b1,b2,b3,b4;
      b1 = imageData[offset  ]   & 0xff;
      b2 = imageData[offset+1] & 0xff;
      b3 = imageData[offset+2] & 0xff;
      b4 = imageData[offset+3] & 0xff;
      return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
   }

   /**
    * If the background load has finished, decodes the high-resolution data into the existing names
    * first, then binds the textures for the next draw.
    */
   public void setTexture(boolean wrapU, boolean wrapV) {
      if (Lepton.PROGRESSIVE_TEXTURES && Lepton.INSTART_MODE && loadHiRes) {
         decode();
         loadHiRes = false;
         // Decode rewrote the wrap parameters, so the cached wrap state is invalidated and the
         // caller's modes are applied again.
         texWrapUset = texWrapVset = false;
         currentlyBoundTexture = -1;
         synchronized (LeptonTexture.class) {
            --Lepton.IS_PROGRESSIVE_UPDATE;
         }
         Log.d(TAG,"setTexture hiRes imageName=" + imageName + " Lepton.IS_PROGRESSIVE_UPDATE=" + Lepton.IS_PROGRESSIVE_UPDATE);
     }
      if (videoTexture != null) {
         videoTexture.setVideoTexture();
      } else {
         // When this texture is already bound, only uniform 3 is set. Wrap settings passed in this
         // call are not applied until a different texture has been bound in between.
         if (texID[0] == currentlyBoundTexture) {
            Uniforms.setUniform1i(3, 1);
            return;  // This texture has already been set
         }
         if(LeptonRenderer.REFLECTION_PASS) {
            Shaders.useProgram(Shaders.REFLECTION_SHADER);
         } else {
            Shaders.useProgram(Shaders.MAIN_SHADER);
            Uniforms.setUniform1i(Uniforms.isVideo, 0);
         }
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
         Uniforms.setUniform1i(Uniforms.tex, 0);
         // Set wrapping mode
         setWrapping(wrapU, wrapV);

         // Setup for alpha texture if loaded
         if (hasAlpha && !LeptonRenderer.REFLECTION_PASS) {
            // The mask goes on texture unit 7, so it does not replace the color texture on unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 7);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[1]);
            // Set wrapping mode
            setAlphaWrapping(wrapU, wrapV);
            Uniforms.setUniform1i(Uniforms.alphaTex, 7);
         }
         // Use images on the shader
         Uniforms.setUniform1i(Uniforms.isTextured, 1);
         if (!LeptonRenderer.REFLECTION_PASS) {
            // Only a separate GIF mask counts as an alpha texture. PNG alpha comes from the color
            // texture itself.
            Uniforms.setUniform1i(Uniforms.hasAlphaTexture, hasAlpha && !isPNG ? 1 : 0);
         }
         currentlyBoundTexture = texID[0];
      }
   }

   /**
    * Applies to whichever texture is bound on the active unit. The per-instance cache avoids
    * repeating glTexParameteri when the modes have not changed.
    */
   private void setWrapping(boolean wrapU, boolean wrapV) {
      // Set wrapping mode
      if(wrapU != texWrapU || !texWrapUset) {
         if (!wrapU) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
         } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
         }
         texWrapU = wrapU;
         texWrapUset = true;
      }
      if(wrapV != texWrapV || !texWrapVset) {
         if (!wrapV) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
         }
         texWrapV = wrapV;
         texWrapVset = true;
      }
   }

   /**
    * Has its own cache because the mask is a separate GL texture object with its own wrap
    * parameters.
    */
   private void setAlphaWrapping(boolean wrapU, boolean wrapV) {
      // Set wrapping mode
      if(wrapU != alphaTexWrapU || !alphaTexWrapUset) {
         if (!wrapU) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
         } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
         }
         alphaTexWrapU = wrapU;
         alphaTexWrapUset = true;
      }
      if(wrapV != alphaTexWrapV || !alphaTexWrapVset) {
         if (!wrapV) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
         }
         alphaTexWrapV = wrapV;
         alphaTexWrapVset = true;
      }
   }

   /**
    * Deletes each slot's name separately, and only if it was generated.
    */
   public void release() {
      if (texID[0] != -1) {
         GLES20.glDeleteTextures(1, texID, 0);
      }
      if (texID[1] != -1) {
         GLES20.glDeleteTextures(1, texID, 1);
      }
   }
}
