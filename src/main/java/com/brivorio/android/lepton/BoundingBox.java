package com.brivorio.android.lepton;

public class BoundingBox {

    /**
     * Clip counters.
     */
    static private int[] clipCounter = new int[4];

    public float[][] coords = null;

    public float minZ = Float.POSITIVE_INFINITY;
    public float minY = Float.POSITIVE_INFINITY;
    public float minX = Float.POSITIVE_INFINITY;
    public float maxZ = Float.NEGATIVE_INFINITY;
    public float maxY = Float.NEGATIVE_INFINITY;
    public float maxX = Float.NEGATIVE_INFINITY;

    public BoundingBox() {
    }

    public void put(int index, float x, float y, float z) {
        if (coords == null) {
            // Fills coords with explicit corners; getCorner then returns these instead of ones
            // taken from min and max.
            coords = new float[8][3];
        }
        put(x, y, z);
        // index must be 0 to 7.
        coords[index] = corner(x, y, z);
    }

    public void put(float x, float y, float z) {
        if (x > maxX)
            maxX = x;
        if (x < minX) minX = x;
        if (y > maxY)
            maxY = y;
        if (y  < minY) minY = y;
        if (z > maxZ)
            maxZ = z;
        if (z  < minZ) minZ = z;
    }


    /**
     * Corners are built from min and max only on first call and cached, so a later put(x,y,z) does
     * not change them.
     */
    public float[] getCorner(int index) {
        if (coords == null) {
            coords = new float[8][3];
            coords[0] = corner(minX, minY, minZ);
            coords[1] = corner(minX, minY, maxZ);
            coords[2] = corner(minX, maxY, minZ);
            coords[3] = corner(minX, maxY, maxZ);
            coords[4] = corner(maxX, minY, minZ);
            coords[5] = corner(maxX, minY, maxZ);
            coords[6] = corner(maxX, maxY, minZ);
            coords[7] = corner(maxX, maxY, maxZ);
        }
        return coords[index];
    }

    private float[] corner(float x, float y, float z) {
        return new float[] {x, y, z};
    }

    /**
     * Transforms the world point with the given matrix and divides by w.<p>
     * If x > 1 then clipCounter[0]++ or x < -1 then clipCounter[1]++<br>
     * if y > 1 then clipCounter[2]++ or y < -1 then clipCounter[3]++<br>
     * where x and y are screen coordinates.
     *
     * @param x world coordinates
     * @param y world coordinates
     * @param z world coordinates
     * @param matr world-eye-screen matrix
     *
     * @return true if screen z >= 1 or x and y are both within [-1, 1], false otherwise
     */
    public boolean onScreen(float x, float y, float z, float[] matr) {

        // Column-major 4x4 matrix; dividing by w gives normalized device coordinates.
        float sw = matr[  3] * x + matr[  7] * y + matr[ 11] * z + matr[ 15];
        float sx = (matr[  0] * x + matr[  4] * y + matr[  8] * z + matr[ 12])/sw;
        float sy = (matr[  1] * x + matr[  5] * y + matr[  9] * z + matr[ 13])/sw;
        float sz = (matr[  2] * x + matr[  6] * y + matr[ 10] * z + matr[ 14])/sw;

        // A point with screen z of 1 or more counts as visible, so it is never culled.
        if (sz >= 1) return true;
        if (sx <= 1 && sx >= -1 && sy <= 1 && sy >= -1) return true;
        // A point is counted against only one horizontal side and only one vertical side.
        if (sx > 1)
            clipCounter[0]++;
        else
        if (sx < -1)
            clipCounter[1]++;
        if (sy > 1)
            clipCounter[2]++;
        else
        if (sy < -1)
            clipCounter[3]++;
        return false;
    }

    /**
     * Checks whether the box lies entirely beyond one side of the screen.
     *@param MATRIX world-eye-screen matrix
     *@return true if all eight corners are off screen beyond the same side
     */
    public boolean isCulled(float[] MATRIX) {
        boolean culled = false;
        clipCounter[0] = 0;
        clipCounter[1] = 0;
        clipCounter[2] = 0;
        clipCounter[3] = 0;
        if (onScreen(minX, minY, minZ, MATRIX)) return false; // 0
        if (onScreen(minX, minY, maxZ, MATRIX)) return false; // 1
        if (onScreen(minX, maxY, minZ, MATRIX)) return false; // 2
        if (onScreen(minX, maxY, maxZ, MATRIX)) return false; // 3
        if (onScreen(maxX, minY, minZ, MATRIX)) return false; // 4
        if (onScreen(maxX, minY, maxZ, MATRIX)) return false; // 5
        if (onScreen(maxX, maxY, minZ, MATRIX)) return false; // 6
        if (onScreen(maxX, maxY, maxZ, MATRIX)) return false; // 7

        // Culled only if all eight corners are beyond the same side; corners split across sides
        // keep the box visible even if it is off screen.
        if (clipCounter[0] == 8) return true;
        if (clipCounter[1] == 8) return true;
        if (clipCounter[2] == 8) return true;
        if (clipCounter[3] == 8) return true;
        return culled;
    }

    public void print() {
        System.out.println(minX + " : " + maxX + "  " + minY + " : " + maxY + "  "  + minZ + " : " + maxZ ) ;
    }
}
