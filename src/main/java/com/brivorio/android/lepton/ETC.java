package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.opengl.ETC1;
import android.util.Log;

import java.nio.ByteBuffer;

public class ETC
{
    private final static String TAG = "Lepton";

    /**
     * Packs ARGB pixels into tightly packed RGB and then encodes them with ETC1. Alpha is dropped.
     * The header and compressed buffers are filled but not written anywhere here.
     */
    public void compress(Bitmap bitmap, String textureFile)
    {
        Log.e(TAG,"Started ETC encoding");
        
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int length = width*height;
        
        // Get pixel data from Bitmap
        
        int[] px = new int[length];
        
        bitmap.getPixels(px, 0, width, 0, 0, width, height);
        
        ByteBuffer pixBin = ByteBuffer.allocateDirect(length*3);
        
        // Convert pixel information
        
        for (int j=0;j<length;j++)
        {
            int p = px[j];

            pixBin.put((byte)((p >> 16)&0xff));
            pixBin.put((byte)((p >> 8) &0xff));
            pixBin.put((byte)((p >> 0) &0xff));            
        }       
        
        // Encode the data
        
        ByteBuffer header = ByteBuffer.allocateDirect(ETC1.ETC_PKM_HEADER_SIZE);
        
        ETC1.formatHeader(header,width,height);
        
        // ETC1 stores 4 bits per pixel, so the output is width*height/2 bytes. For example,
        // 256x256 gives 32768 bytes. Dimensions are padded up to whole 4x4 blocks.
        ByteBuffer compressed = ByteBuffer.allocateDirect(ETC1.getEncodedDataSize(width,height));
        
        Log.e(TAG,"Started actual ETC encoding");
        
        pixBin.position(0);
        ETC1.encodeImage(pixBin,width,height,3,width*3,compressed);        
    
        Log.e(TAG,"Ended ETC encoding");
    }
}
