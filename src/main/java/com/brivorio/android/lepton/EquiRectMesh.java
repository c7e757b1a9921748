/*
 * Precomputes a triangle list for a unit sphere, mapped with an equirectangular projection onto
 * the sub-rectangle of a power-of-two texture that holds the image. The constructor first stores
 * that rectangle (ER_X, ER_Y, ER_W, ER_H) on the LeptonVRImage, derived from its texture
 * placement. It then walks 36 latitude bands by 72 longitude steps, calling vert for each triangle
 * corner; vert appends eight floats to mesh and advances vcnt. Afterwards vcnt is converted from a
 * float count to a vertex count.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class EquiRectMesh
{
    private static String TAG = "Lepton";
    
    private LeptonVRImage image;
    
    /**
     * Interleaved per vertex: position x,y,z, texture u,v, then normal x,y,z.
     */
    public  float[] mesh;
    /**
     * Counts floats while the mesh is built, and vertices once the constructor finishes.
     */
    public  int    vcnt;    
    public  int    fCount;
    
    public EquiRectMesh(LeptonVRImage image)
    {
        this.image = image;

        // Number of latitude/longitude steps
        
        final int LAT = 36;
        final int LON = 72;
        
        // Every vertex contains position, texture coordinate and normal - that's 8 variables
        
        fCount                       = 5112;
        // Capacity for fCount triangles of three 8-float vertices. The loops write 72*(2*36-2) =
        // 5040 triangles, so vcnt ends at 15120 and only that prefix is filled.
        mesh                         = new float[fCount*3*8];
        vcnt                         = 0;

        // useDV limits sampling to the top half of the texture at full width.
        if (image.useDV)
        {
            image.texLeft = 0;
            image.texTop  = 0;
            image.texW    = 1f;
            image.texH    = 0.5f;
        }
        
        // The Equirectangular projection fits into the POT texture in the following way
        
        image.ER_X = image.onPOT_X + (image.texLeft*image.onPOT_W);
        // The ER values map the image's texLeft/texTop/texW/texH fractions into the POT texture's
        // coordinates; for example, onPOT_X=0, onPOT_W=0.8 and texLeft=0.25 give ER_X = 0.2.
        image.ER_W = image.onPOT_W * image.texW;
        
        image.ER_Y = image.onPOT_Y + (image.texTop *image.onPOT_H);
        image.ER_H = image.onPOT_H * image.texH;
        
        Log.w(TAG,"createSpherical texLeft="+image.texLeft+" texTop="+image.texTop+" texW="+image.texW+" texH="+image.texH);
        Log.w(TAG,"createSpherical onPOT_X="+image.onPOT_X+" onPOT_Y="+image.onPOT_Y+" onPOT_W="+image.onPOT_W+" onPOT_H="+image.onPOT_H);
        Log.w(TAG,"createSpherical X="+image.ER_X+" Y="+image.ER_Y+" W="+image.ER_W+" H="+image.ER_H);
        
        // Create the Y-rotated octaves
        
        double dLatSt = Math.PI/LAT;
        double dLonSt = 2*Math.PI/LON;
        
        // Bands start at the south pole, lat = -π/2. Both latitude and longitude steps are 5
        // degrees.
        double lat = -Math.PI*0.5;    
        
        for (int y=0;y<LAT;y++) 
        {
            double lat2 = lat + dLatSt;
            double lon  = 0;
                    
            for (int x=0;x<LON;x++) 
            {
                double lon2 = lon + dLonSt;
                
                // Lower tile
        
                if (y>0) 
                {
                    // Skipped for y=0, because both lat corners would collapse onto the south
                    // pole.
                    vert(lat,  lon);
                    vert(lat,  lon2);
                    vert(lat2, lon);
                }        
            
                // Upper tile
            
                if (y<LAT-1) 
                {                                    
                    // Skipped for the last band, because both lat2 corners sit on the north pole.
                    vert(lat, lon2);
                    vert(lat2, lon2);
                    vert(lat2, lon);
                }
        
                lon = lon2;
            }
            
            lat = lat2;
        }
        
        // Eight floats per vertex.
        vcnt /= 8; 
        Log.w(TAG,"Created "+vcnt+" vertices");
    }
    
    /**
    * Helper method for spherical mesh precalculation
    * 
    * @param lat      Latitude
    * @param lon      Longitude
    */
    private void vert(double lat, double lon) 
    {
        // Unit-sphere point with y = sin(lat) and horizontal radius |cos(lat)|. The same vector is
        // stored as the outward normal.
        float y    =  (float)Math.sin(lat);
        float clat = (float)Math.cos(lat);
        
        float x = (float)(Math.cos(lon) * Math.abs(clat));
        float z = (float)(Math.sin(lon) * Math.abs(clat));

        mesh[vcnt++] = x;        
        mesh[vcnt++] = y;        
        mesh[vcnt++] = z;

        // Calculate spherical texture mapping        

        float U = (float)(image.ER_X+(lon/(2*Math.PI)) * image.ER_W);
        
        // U is kept at least one pixelWidth inside the region's left and right edges. lon = 0 is
        // pulled in to ER_X+pixelWidth, while lon = π stays at ER_X+ER_W/2.
        if (U >= image.ER_X+image.ER_W - image.pixelWidth)       
        {
            U = image.ER_X+image.ER_W-image.pixelWidth;
        }    
        else 
        if (U <= image.ER_X+image.pixelWidth) 
        {
            U = image.ER_X+image.pixelWidth;
        }
        
        // inner mirrors U across the region, so ER_X maps to ER_X+ER_W and back.
        mesh[vcnt++] = image.inner ? 2*image.ER_X+image.ER_W-U : U;        
        
        // lat = -π/2 gives V = ER_Y+ER_H, and lat = π/2 gives V = ER_Y.
        float V = (float)(image.ER_Y + (1 - ((lat+(Math.PI/2))/Math.PI)) * image.ER_H);
                
        mesh[vcnt++] = V;        
        
        // The last three elements are the normal, taken from the x,y,z mesh position
        
        mesh[vcnt++] = x;
        mesh[vcnt++] = y;
        mesh[vcnt++] = z;
    }
    
}
