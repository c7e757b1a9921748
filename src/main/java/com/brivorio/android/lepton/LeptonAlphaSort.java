/*
 * Sorts a frame's transparent triangles by depth and feeds them to OpenGL ES drawing, with all
 * shared state kept in static fields. For each frame, alphaSort calls initialize to copy the batch
 * matrices and size the buffers. It then either sorts on the caller or starts a low-priority
 * thread whose run calls alphaSortInThread (prepareTri, qsortZ, secondaryAlphaSort, qsortZ) and
 * then prepareVertexBuffer. In the threaded mode the worker fills one set of triangle, batch and
 * vertex arrays while the renderer reads the other set, and alphaSort flips the sets only when
 * RELOAD_INDEX_BUFFER is clear. renderSorted runs on the GL thread and picks the vertex-buffer,
 * index-buffer or direct path, and stop makes every long loop return early.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/*
Depth sorting of alpha (transparent) triangles.

The triangles of the alpha batches are projected, back-face culled and sorted by depth
with a quicksort. Unless PRIMARY_SORT_ONLY is set, a secondary pass looks for pairs of
overlapping triangles whose projected edges intersect, adjusts the order of such a pair
and sorts the list again.

With ALPHA_RENDER_IN_PAR the sort runs in a background thread on one of two triangle
buffers while the previous result is rendered. With USE_VERTEX_BUFFER the sorted
triangle vertices are copied into a vertex buffer that is drawn in batches of equal
object, material and alpha.
 */

public class LeptonAlphaSort implements Runnable {
    public static boolean SKIP = false;
    public static boolean NEVER_USE_INDEX_BUFFER = true;
    /**
     * Selects the element-buffer path in renderSorted and makes alphaSort call prepareIndexBuffer,
     * but renderSorted only takes this path when USE_VERTEX_BUFFER is off.
     */
    public static boolean USE_INDEX_BUFFER = false;
    /**
     * Checked before USE_INDEX_BUFFER in renderSorted, so it takes priority; it also makes run and
     * the synchronous path call prepareVertexBuffer after each sort.
     */
    public static boolean USE_VERTEX_BUFFER = true;
    public static boolean TRACE = false;
    public static boolean SHORT_TRACE = false;
    /**
     * Set to true while renderIndexSorted or renderVertexSorted uploads and draws, and set back to
     * false after their batch loop.
     */
    public static boolean RENDERING_ALPHA = false;

    /**
     * Working triangle array that prepareTri fills and the sorts reorder; in threaded mode it
     * points at tri0 or tri1, and alphaSort flips it each time it starts a worker.
     */
    private static AlphaTri[] tri;
    private static AlphaTri[] tri0;
    private static AlphaTri[] tri1;
    /**
     * Number of triangles that prepareTri kept after back-face culling; only tri[0..trindex-1]
     * hold valid data for the current sort.
     */
    private static int trindex;
    /**
     * Capacity of tri0, tri1, maxZs, maxMaxZs and next, set to twice the total triangle count
     * whenever initialize reallocates.
     */
    private static int triAllocated = 0;
    private static float[] maxZs = null;
    /**
     * maxMaxZs[i] is the largest maxZ among positions i to ntri-1, so the values never increase
     * with i; zLimit depends on that order for its binary search.
     */
    private static float[] maxMaxZs = null;
    /**
     * next[i] is the latest index k <= i at which maxZ dropped below its predecessor, so maxZ
     * never decreases from k to i and a scan can jump over that whole run at once.
     */
    private static int[] next = null;
    /**
     * Swap counter reset around each qsortZ pass and only reported in trace output.
     */
    private static int nswaps;
    /**
     * Counts completed sorts; stop and every constructor call reset it to zero.
     */
    private static int frameNo = 0;

    /**
     * Set to true once a prepare method has filled new sorted data, and set to false by the
     * renderer after upload; while it is true, alphaSort neither flips buffers nor starts a
     * worker.
     */
    private static AtomicBoolean RELOAD_INDEX_BUFFER = new AtomicBoolean();
    /**
     * renderVertexSorted draws nothing until the first prepareVertexBuffer sets this.
     */
    private static AtomicBoolean VERTEX_BUFFER_PREPARED = new AtomicBoolean();
    public static boolean ALPHA_RENDER_IN_PAR = true;
    /**
     * Counts alphaSort calls since stop and is capped at 2; in threaded mode the render methods
     * draw only once it reaches 2.
     */
    public static int ALPHA_BUFFER_READY = 0;
    /**
     * Triangle array handed to rendering, i.e. the one the previous worker sorted; renderTrindex
     * is its valid length.
     */
    private static AlphaTri[] renderTri;
    private static int renderTrindex;
    /**
     * Batches for the worker thread, stored by alphaSort before it starts the thread because run
     * takes no arguments.
     */
    private static ArrayList<LeptonRenderer.AlphaBatch> BATCHES;
    private static int BATCH_COUNT;
    /**
     * Set by stop; prepare, sort and render loops poll it and return early, and the next alphaSort
     * call clears it.
     */
    private static boolean ALPHA_SORT_STOPPED = false;
    /**
     * When set, run returns on about one call in a thousand without doing any work.
     */
    private static boolean SIMULATE_CRASHES = false;
    private static String TAG = "Lepton";

    /**
     * One triangle in projected space, reused from frame to frame inside tri0 and tri1.
     */
    private static class AlphaTri {
            /**
             * Position in tri when prepareTri filled it; later sorting moves the object but does
             * not update this.
             */
            int index;
            /**
             * Bounding box of the three projected vertices, with z already negated; the secondary
             * pass uses it to reject pairs that cannot overlap.
             */
            float minX, maxX, minY, maxY, minZ, maxZ;
            /**
             * Sort key in descending order: maxZ or minZ after prepareTri, replaced by integer
             * ranks during secondaryAlphaSort.
             */
            float sortZ;
            LeptonObject object;
            LeptonMaterial mat;
            /**
             * Index of the triangle's first vertex in the object's vertex numbering (batch offset
             * plus three per triangle); the next two vertices follow it directly.
             */
            int offset;
            float effectiveAlpha;
            /**
             * Projected vertices with negated z, filled by prepareTri and read by culling and
             * edgeIntersection.
             */
            float[] projectedA = new float[3];
            float[] projectedB = new float[3];
            float[] projectedC = new float[3];
    }

    /**
     * A run of consecutive sorted triangles that share object, material and effective alpha, which
     * can be drawn with one call.
     */
    private static class SortedBatch {
        LeptonObject object;
        LeptonMaterial material;
        float effectiveAlpha;
        /**
         * First vertex in the vertex-buffer path, or first index in the index-buffer path.
         */
        int startIndex;
        int triCount;
    }

    /**
     * When set, sortZ is each triangle's maxZ and only one quicksort runs; otherwise sortZ starts
     * as minZ and secondaryAlphaSort plus a second sort follow.
     */
    private static boolean PRIMARY_SORT_ONLY = false;
    /**
     * Splits the secondary pass's outer loop across the available processors, running the first
     * slice on the calling thread.
     */
    private static boolean MULTI_THREAD = false;

    /**
     * Slot 0 runs the full sort in threaded mode; the other slots run slices of the secondary pass
     * through mainLoop.
     */
    private static LeptonAlphaSort[] alphaSort = new LeptonAlphaSort[4];
    private static Thread[] alphaThread = new Thread[4];
    private static ThreadGroup group = new ThreadGroup("alpha-sort");
    /**
     * Slice for a helper thread: mainLoop checks triangles start to start+count-1 and bounds its
     * search at totalLim.
     */
    private int start;
    private int count;
    private int totalLim;
    public int culledCount;
    public int triCount;
    private int procNo;

    /**
     * Normalized third column of the first batch's matrix from the previous threaded sort;
     * compared with the current one to measure how far the view turned.
     */
    private static float[] prevRotatedUnitVector = new float[3];
    private static float[] thisRotatedUnitVector = new float[3];
    private static float[] cross = new float[3];
    private static float[] temp0 = new float[3];
    private static float[] temp1 = new float[3];
    /**
     * Tolerance for threaded back-face culling: a triangle is culled only if its unit normal's z
     * exceeds this. Example: dot 0.99 gives 2·sqrt(0.0199) ≈ 0.28, while an unchanged view gives 0
     * and the first frame, with a zero previous vector, gives 2, so nothing is culled.
     */
    private static float dotLimit = 0;

    /**
     * procNo selects the work in run; frameNo is a shared static, so creating any instance resets
     * it.
     */
    public LeptonAlphaSort(int procNo) {
        this.procNo = procNo;
        frameNo = 0;
    }

    /**
     * Mode 0 sorts on a background thread, mode 1 disables sorting, and mode 2 sorts on the
     * caller; any other value is logged and the settings stay as they were.
     */
    public static void setAlphaSortMode(int mode) {
        if(mode < 0 || mode > 2) {
            Log.e(TAG, "Invalid alpha sort mode: " + mode);
            return;
        }
        Lepton.USE_ALPHA_SORT = mode != 1;
        ALPHA_RENDER_IN_PAR = Lepton.USE_ALPHA_SORT && mode == 0;
    }

    /**
     * Drops the working arrays so the next initialize call reallocates (tri is null), then deletes
     * the GL buffer, so it must be called with the GL context current.
     */
    public static void release() {
        tri = null;
        maxZs = null;
        maxMaxZs = null;
        next = null;
        releaseVBO();
    }

    /**
     * Deletes the buffer only if one exists; resetting the name to 0 makes renderVertexSorted
     * generate and allocate a new one on its next upload.
     */
    public static void releaseVBO() {
        if (vertexBufferObject[0] != 0)
            GLES20.glDeleteBuffers(1, vertexBufferObject, 0);
        vertexBufferObject[0] = 0;
        Log.e(TAG, "LeptonAlphaSort VBO released");
    }

    private static Random rand = new Random();

    /**
     * Thread entry: slot 0 runs the full sort from the stored BATCHES, and other slots run their
     * secondary-pass slice.
     */
    @Override
    public void run() {
        try {
            if (SIMULATE_CRASHES && rand.nextFloat() < 0.001f) {
                Log.e(TAG, "********************************* Thread " + procNo + " crashed **********************");
                return;
            }
            if (LeptonAlphaSort.TRACE) Log.e(TAG, "Thread " + procNo + " started");
            if (procNo == 0)
                alphaSortInThread(BATCHES, BATCH_COUNT);
            else
                mainLoop(start, count, totalLim);

            // Builds the vertex array and batches from the sorted tri, then sets the flags
            // renderVertexSorted waits for; skipped after stop so a stopped sort hands nothing on.
            if (USE_VERTEX_BUFFER && !ALPHA_SORT_STOPPED)
                prepareVertexBuffer(tri, trindex);
            if (LeptonAlphaSort.TRACE) Log.e(TAG, "Thread " + procNo + " ended");
        } catch (Exception e) {
            // Exceptions end the thread after printing; the renderer keeps drawing whatever was
            // last prepared.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Setting ALPHA_BUFFER_READY to 0 makes threaded rendering wait for two more alphaSort calls,
     * and clearing the reload flag drops any prepared data that was not uploaded.
     */
    public static void stop() {
        ALPHA_BUFFER_READY = 0;
        ALPHA_SORT_STOPPED = true;
        frameNo = 0;
        RELOAD_INDEX_BUFFER.set(false);
    }

    /**
     * Called once per frame with the batches to sort, and returns true on every path shown. In
     * threaded mode it publishes the last worker's result to the renderer and starts a new worker
     * on the other buffers; otherwise it sorts and prepares everything before returning.
     */
    public static boolean alphaSort(ArrayList<LeptonRenderer.AlphaBatch> batches, int batchCount) {
        if (ALPHA_SORT_STOPPED) {
            ALPHA_SORT_STOPPED = false;
        }
        if (TRACE) Log.w(TAG, "---------------- new frame alphaSort called ------------------------");
        if (ALPHA_RENDER_IN_PAR) {
            // A worker from an earlier call is still running, so the call starts no new sort and
            // leaves the renderer on the existing result.
            if (group.activeCount() > 0 && ALPHA_BUFFER_READY == 2) {
                if (TRACE) Log.w(TAG, "*******************Skip activeCount=" + group.activeCount() + " ALPHA_BUFFER_READY=" + ALPHA_BUFFER_READY);
                return ALPHA_BUFFER_READY == 2;
            }
            // Runs after the thread check so a running sort keeps its matrix copies and arrays.
            // Every batch gets a fresh copy of its object's matrix, and the worker then reads that
            // copy and never the live matrix.
            initialize(batches, batchCount);
            // Example: the first call after stop gives 1 and the second gives 2; the renderer
            // draws from the second call on.
            if (++ALPHA_BUFFER_READY > 2)
                ALPHA_BUFFER_READY = 2;
            // The renderer has not yet uploaded the last prepared data; flipping now would point
            // vertexArray and sortedBatch at the other set before getRenderVertexSortedParams
            // reads them.
            if (RELOAD_INDEX_BUFFER.get())
                return true;
            // tri still holds the array the previous worker sorted, so it becomes the render
            // source before the flip below.
            renderTri = tri;
            renderTrindex = trindex;

            // The batches the previous worker filled become SORTED_BATCH, and the other batch and
            // vertex arrays are chosen for the new worker, alternating in step with tri.
            if (USE_VERTEX_BUFFER) {
                SORTED_BATCH = sortedBatch;
                if (tri == tri0) {
                    sortedBatch = sortedBatch0;
                    vertexArray = vertexArray0;
                } else {
                    sortedBatch = sortedBatch1;
                    vertexArray = vertexArray1;
                }
            }
            if (USE_INDEX_BUFFER) {
                SORTED_BATCH = sortedBatch;
                if (tri == tri0)
                    sortedBatch = sortedBatch0;
                else
                    sortedBatch = sortedBatch1;
            }
            // The new worker writes into the other triangle array, so renderTri stays intact while
            // it is drawn.
            if (tri == tri0)
                tri = tri1;
            else
                tri = tri0;
            BATCHES = batches;
            BATCH_COUNT = batchCount;
            if (USE_INDEX_BUFFER)
                prepareIndexBuffer();

            // The Runnable is reused, but each frame gets a new thread, at minimum priority so the
            // render thread is favored.
            if (alphaSort[0] == null)
                alphaSort[0] = new LeptonAlphaSort(0);
            alphaThread[0] = new Thread(group, alphaSort[0]);
            alphaThread[0].setPriority(Thread.MIN_PRIORITY);
            alphaThread[0].start();
            return true;
        }
        // Synchronous mode: everything runs on the caller and always uses the first batch and
        // vertex arrays, so no flags are needed to hand the data over.
        initialize(batches, batchCount);
        alphaSortInThread(batches, batchCount);
        renderTri = tri;
        renderTrindex = trindex;
        if (USE_VERTEX_BUFFER) {
            sortedBatch = sortedBatch0;
            vertexArray = vertexArray0;
            prepareVertexBuffer(tri, trindex);
        }
        return true;
    }

    /**
     * Read from the working array, so they are valid only while tri is the array being sorted.
     */
    private static float maxZ(int j) {
        return tri[j].maxZ;
    }
    private static float minZ(int j) {
        return tri[j].minZ;
    }

    /**
     * Counts every triangle, including those in batches prepareTri will skip, so capacity covers
     * all that could be stored. Reallocation happens only when tri is null or the count reaches
     * triAllocated; for example 500 triangles allocate 1000 per array, which lasts until a frame
     * has 1000 or more.
     */
    private static void initialize(ArrayList<LeptonRenderer.AlphaBatch> batches, int batchCount) {
        int i, j;
        int totTri = 0;
        LeptonRenderer.AlphaBatch b;
        for (j = 0; j < batchCount; j++) {
            b = batches.get(j);
            totTri += b.length / 3;
            System.arraycopy(b.object.projectionModelViewMatrix, 0, b.projectionModelViewMatrix, 0, 16);
        }
        // The matrix copies above are still made on this early return, so every call refreshes
        // them.
        if (tri != null && totTri < triAllocated)
            return;

        triAllocated = totTri * 2;
        tri0 = new AlphaTri[triAllocated];
        for (i = 0; i<triAllocated; i++)
            tri0[i] = new AlphaTri();
        tri1 = new AlphaTri[triAllocated];
        for (i = 0; i<triAllocated; i++)
            tri1[i] = new AlphaTri();
        tri = tri0;
        // Both triangle arrays are new and empty, so the direct render path gets null and draws
        // nothing until a sort fills one.
        renderTri = null;

        maxZs = new float[triAllocated];
        maxMaxZs = new float[triAllocated];
        next = new int[triAllocated];
    }

    /**
     * Projects every triangle of each non-culled, non-EHL batch with the batch's own matrix copy,
     * records its bounding box and sort key, and culls back faces; kept triangles are packed at
     * tri[0..trindex-1].
     */
    private static void prepareTri(ArrayList<LeptonRenderer.AlphaBatch> batches, int batchCount) {
        if (TRACE) Log.d(TAG, "prepareTri count=" + batchCount + " batches.size()=" + batches.size());
        // If batchCount exceeds the list size, trindex is left unchanged from the previous sort.
        if (batchCount <= batches.size()) {
            int culled = 0;
            trindex = 0;
            LeptonRenderer.AlphaBatch b;
            int i;
            AlphaTri d;
            float[] mat;

            // The cull tolerance is updated only in threaded mode and only from the first batch's
            // matrix; the synchronous test below does not use it.
            if (ALPHA_RENDER_IN_PAR) {
                b = batches.get(0);
                thisRotatedUnitVector[0] = b.projectionModelViewMatrix[8];
                thisRotatedUnitVector[1] = b.projectionModelViewMatrix[9];
                thisRotatedUnitVector[2] = b.projectionModelViewMatrix[10];
                MatrUtil.vec3Normalize(thisRotatedUnitVector, thisRotatedUnitVector);
                float dotProduct = MatrUtil.vec3DotProduct(thisRotatedUnitVector, prevRotatedUnitVector);
                // 2·sin of the angle between this and the previous view direction, since sqrt(1 -
                // cos²) = sin; a rounding overshoot of the dot product past 1 yields NaN, and then
                // no triangle passes the cull test.
                dotLimit = 2f * (float) Math.sqrt(1f - dotProduct*dotProduct);
                prevRotatedUnitVector[0] = thisRotatedUnitVector[0];
                prevRotatedUnitVector[1] = thisRotatedUnitVector[1];
                prevRotatedUnitVector[2] = thisRotatedUnitVector[2];
            }
            for (int bt = 0; bt < batchCount; bt++) {
                b = batches.get(bt);
                // Skipped batches never take a slot, so the next kept triangle reuses the
                // position.
                if (b.culled) continue;
                if (b.isEHL) continue;
                mat = b.projectionModelViewMatrix;
                float[] v = b.object.VERTEX_BUFFER;
                int tris = b.length / 3;
                for (int t = 0; t < tris; t++) {
                    if (ALPHA_SORT_STOPPED) return;
                    d = tri[trindex];
                    d.index = trindex;
                    d.mat = b.mat;
                    d.object = b.object;
                    d.effectiveAlpha = b.effectiveAlpha;
                    d.offset = b.offset + t * 3;
                    // Each vertex has 8 floats; example: batch offset 30, object vertexIndex 0, t
                    // = 2 gives 240 + 48 = 288, the x of the triangle's first vertex.
                    i = (b.offset - b.object.vertexIndex) *  8 + t*3*8;
                    MatrUtil.multiplyProjectionByXYZ(d.projectedA, mat, v[i], v[i + 1], v[i + 2]);
                    // z is negated for each vertex, so minZ, maxZ and sortZ all work on the
                    // negated value.
                    d.projectedA[2] = -d.projectedA[2];
                    d.minX = d.maxX = d.projectedA[0];
                    d.minY = d.maxY = d.projectedA[1];
                    d.minZ = d.maxZ = d.projectedA[2];

                    i += 8;
                    MatrUtil.multiplyProjectionByXYZ(d.projectedB, mat, v[i], v[i + 1], v[i + 2]);
                    d.projectedB[2] = -d.projectedB[2];
                    if (d.projectedB[0] < d.minX)
                        d.minX = d.projectedB[0];
                    else if (d.projectedB[0] > d.maxX)
                        d.maxX = d.projectedB[0];
                    if (d.projectedB[1] < d.minY)
                        d.minY = d.projectedB[1];
                    else if (d.projectedB[1] > d.maxY)
                        d.maxY = d.projectedB[1];
                    if (d.projectedB[2] < d.minZ)
                        d.minZ = d.projectedB[2];
                    else if (d.projectedB[2] > d.maxZ)
                        d.maxZ = d.projectedB[2];

                    i += 8;
                    MatrUtil.multiplyProjectionByXYZ(d.projectedC, mat, v[i], v[i + 1], v[i + 2]);
                    d.projectedC[2] = -d.projectedC[2];
                    if (d.projectedC[0] < d.minX)
                        d.minX = d.projectedC[0];
                    else if (d.projectedC[0] > d.maxX)
                        d.maxX = d.projectedC[0];
                    if (d.projectedC[1] < d.minY)
                        d.minY = d.projectedC[1];
                    else if (d.projectedC[1] > d.maxY)
                        d.maxY = d.projectedC[1];
                    if (d.projectedC[2] < d.minZ)
                        d.minZ = d.projectedC[2];
                    else if (d.projectedC[2] > d.maxZ)
                        d.maxZ = d.projectedC[2];

                    // Render loops walk the list from its end, so triangles are drawn in
                    // increasing sortZ order.
                    if (LeptonAlphaSort.PRIMARY_SORT_ONLY)
                        d.sortZ = d.maxZ;
                    else
                        d.sortZ = d.minZ;
                    // Culling applies only to materials without the backface flag and to triangles
                    // with minZ above -1.
                    if (!b.mat.backface && d.minZ > -1) {
                        if (ALPHA_RENDER_IN_PAR) {
                            MatrUtil.vec3Subtract(temp0, d.projectedA, d.projectedC);
                            MatrUtil.vec3Subtract(temp1, d.projectedB, d.projectedA);
                            MatrUtil.vec3CrossProduct(cross, temp0, temp1);
                            MatrUtil.vec3Normalize(cross, cross);
                            // Culls when the normalized normal's z exceeds dotLimit. Example:
                            // A(0,0,0), B(1,0,0), C(0,1,0) give (A-C)×(B-A) = (0,0,1), so z = 1
                            // and the triangle is culled whenever dotLimit < 1.
                            if(-cross[2] < -dotLimit) {
                                d.sortZ = Float.NEGATIVE_INFINITY;
                                culled++;
                                continue;
                            }
                        } else {
                            // Twice the signed area in x-y; example: A(0,0), B(1,0), C(0,1) gives
                            // 0·0 - 1·1 = -1, so this winding is culled.
                            float c = (d.projectedC[0] - d.projectedA[0]) * (d.projectedB[1] - d.projectedA[1])
                                    - (d.projectedC[1] - d.projectedA[1]) * (d.projectedB[0] - d.projectedA[0]);
                            if (c < 0) {
                                d.sortZ = Float.NEGATIVE_INFINITY;
                                culled++;
                                continue;
                            }
                        }
                    }
                    // Only reached for kept triangles, so a culled triangle's slot is overwritten
                    // by the next one.
                    trindex++;
                }
            }
            if(TRACE) {
                Log.d(TAG, "trindex=" + trindex);
            }
        }
    }


    /**
     * Returns false without changing anything when there are no batches; a stop at any stage
     * returns true early and frameNo is not advanced.
     */
    private static boolean alphaSortInThread(ArrayList<LeptonRenderer.AlphaBatch> batches, int batchCount) {
        if (batchCount == 0) return false;
        double tm = Lepton.getTime();
        prepareTri(batches, batchCount);
        // prepareTri returns in the middle of a batch when stopped, so the partial list is not
        // sorted.
        if (ALPHA_SORT_STOPPED) return true;
        if (TRACE) Log.d(TAG, "Preparation time=" + (Lepton.getTime() - tm));

        int l2, ntri;
        ntri = trindex;
        if (ntri > 1) {
            nswaps = 0;
            qsortZ(0, ntri - 1);
            if (ALPHA_SORT_STOPPED) return true;
            l2 = nswaps;
            nswaps = 0;

            if (!LeptonAlphaSort.PRIMARY_SORT_ONLY) {
                secondaryAlphaSort(ntri);

                if (ALPHA_SORT_STOPPED) return true;
                qsortZ(0, ntri - 1);
            }
            if (TRACE)Log.d(TAG, "MULTI_THREAD="+ LeptonAlphaSort.MULTI_THREAD+" trindex=" + trindex + " primary swaps=" + l2 + " secondary swaps=" + nswaps + " time=" + (Lepton.getTime() - tm));
        }
        // Counts only sorts that ran to the end.
        frameNo++;
        return true;
    }

    /**
     * Given lo < hi, returns the first index from which no triangle has maxZ above z, or lo or hi
     * at the extremes. Example: maxMaxZs [9,7,5,3,1] with z = 4 narrows lo=2, hi=3 and returns 3.
     */
    private static int zLimit(int lo, int hi, float z) {
        if(maxMaxZs[lo] < z)
            return lo;
        if(maxMaxZs[hi] > z)
            return hi;

        // The loop keeps maxMaxZs[lo] > z and maxMaxZs[hi] <= z, so hi ends on the boundary.
        while(lo < hi - 1) {
            int mid = (lo + hi) / 2;
            if(maxMaxZs[mid] > z)
                lo = mid;
            else
                hi = mid;
        }
        return hi;
    }

    private static void secondaryAlphaSort(int ntri) {
        // The primary order is replaced by ranks. Then overlapping triangle pairs whose
        // projected edges intersect are looked for; when one must be drawn behind the other,
        // its rank is set just below the other's so the next sort reorders the pair.
        // maxMaxZs holds the running maximum of maxZ from the end of the list, so zLimit can
        // bound the search with a binary search; next is used to skip ahead over triangles
        // whose depth range cannot overlap.

        int m;
        int nlim, j;
        AlphaTri ti, tj;
        float tiMinZ;
        double maxZ;
        float minX, maxX, minY, maxY;
        int nxt = 0;
        int ord = 0;
        double prevMaxZ = Double.NEGATIVE_INFINITY;
        // Walks from the end so the running maximum covers positions i to ntri-1. Ranks keep the
        // primary order: ntri = 5 gives ranks 5,4,3,2,1.
        for (int i = ntri - 1; i >= 0; i--) {
            ti = tri[i];
            maxZs[i] = ti.maxZ;
            if (ti.maxZ > prevMaxZ)
                prevMaxZ = ti.maxZ;
            maxMaxZs[i] = (float) prevMaxZ;
            tri[i].sortZ = ++ord;
        }

        prevMaxZ = Double.NEGATIVE_INFINITY;
        // Example: maxZs [8,6,7,9,4,5] gives next [0,1,1,1,4,4]; indices 1 to 3 have maxZ 6, 7 and
        // 9, all at most maxZ[3].
        for (int i = 0; i < ntri; i++) {
            maxZ = maxZs[i];
            if (prevMaxZ > maxZ)
                nxt = i;
            next[i] = nxt;
            prevMaxZ = maxZ;
        }

        nlim = ntri - 1;
        // Example: nlim = 100 and 4 cores give div = 26; this thread takes 0–25 and helpers take
        // 26–51, 52–77 and 78–99, the last with count 22.
        if (MULTI_THREAD) {
            int cores = Runtime.getRuntime().availableProcessors();
            int div = nlim / cores + 1;
            int i0 = div;
            for (int i = 1; i < cores; i++) {
                if (alphaSort[i] == null)
                    alphaSort[i] = new LeptonAlphaSort(i);
                alphaSort[i].start = i0;
                if (i0 + div > nlim)
                    alphaSort[i].count = nlim - i0;
                else
                    alphaSort[i].count = div;
                alphaSort[i].totalLim = nlim;
                alphaThread[i] = new Thread(group, alphaSort[i]);
                alphaThread[i].setPriority(Thread.MIN_PRIORITY);
                alphaThread[i].start();
                i0 += div;
            }
            // The caller does the first slice itself and then waits for every helper, so the
            // second sort sees all rank changes; join failures are ignored.
            mainLoop(0, div, nlim);
            for (int i = 1; i < cores; i++) {
                try {
                    if (TRACE) Log.d(TAG, "Wait for thread " + i);
                    alphaThread[i].join();
                    if (TRACE) Log.d(TAG, "Thread " + i + " joined");
                } catch (Exception e) {
                }
            }
        } else
            for (int i = 0; i < nlim; i++) {
                ti = tri[i];
                tiMinZ = minZ(i);
                minX = ti.minX;
                maxX = ti.maxX;
                minY = ti.minY;
                maxY = ti.maxY;
                // Positions beyond m cannot have maxZ above ti's minZ, so they cannot overlap ti
                // in depth and are not scanned.
                m = zLimit(i+1, ntri - 1, tiMinZ);
                for (j = m; j > i; j--) {
                    {
                        // maxZ never decreases from next[j] to j, so every triangle in that run is
                        // also too shallow; the loop's j-- then continues just before the run.
                        if (maxZs[j] <= tiMinZ) {
                            j = next[j];
                            continue;
                        }
                        tj = tri[j];
                        if (tj.maxX <= minX) continue;
                        if (maxX <= tj.minX) continue;
                        if (tj.maxY <= minY) continue;
                        if (maxY <= tj.minY) continue;

                        // A result of 1 puts ti half a rank below tj, so the next sort places it
                        // right after tj and the render loops draw it just before tj; only the
                        // first such tj found is used.
                        if (edgeIntersection(i, ti, tj) == 1) {
                            ti.sortZ = tj.sortZ - 0.5f;
                            break;
                        }
                    }
                }
            }
    }

    /**
     * Runs the secondary pass for triangles i0 to i0+count-1, with totalLim bounding each search,
     * so slices from different threads can run side by side.
     */
    private static void mainLoop(int i0, int count, int totalLim) {
        AlphaTri ti, tj;
        float tiMinZ;
        int  m;
        float minX, maxX, minY, maxY;

        int nlim = i0 + count;
        for (int i = i0; i < nlim; i++) {
            ti = tri[i];
            tiMinZ = minZ(i);
            minX = ti.minX;
            maxX = ti.maxX;
            minY = ti.minY;
            maxY = ti.maxY;
            m = zLimit(i+1, totalLim, tiMinZ);
            for (int j = m; j > i; j--) {
                {
                    if (maxZs[j] <= tiMinZ) {
                        j = next[j];
                        continue;
                    }
                    tj = tri[j];
                    if (tj.maxX <= minX) continue;
                    if (maxX <= tj.minX) continue;
                    if (tj.maxY <= minY) continue;
                    if (maxY <= tj.minY) continue;

                    if (edgeIntersection(i, ti, tj) == 1) {
                        ti.sortZ = tj.sortZ - 0.5f;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Strict point-in-triangle test: t is inside only if the cross products of (a,b), (b,r) and
     * (r,a) as seen from t all have the same nonzero sign. Example: triangle (0,0),(2,0),(0,2)
     * with t(0.5,0.5) gives c=1, d=2, e=1, so it is inside; a point on an edge gives 0 and counts
     * as outside.
     */
    private static boolean isInside(float tx, float ty, float ax, float ay, float bx, float by, float rx, float ry) {
        float c, d, e;
        c = (ax - tx) * (by - ty) - (ay - ty) * (bx - tx);
        d = (bx - tx) * (ry - ty) - (by - ty) * (rx - tx);
        if (c * d <= 0) return false;
        e = (rx - tx) * (ay - ty) - (ry - ty) * (ax - tx);
        return !(e * c <= 0);
    }

    /**
     * Result of intersect: t is the position along segment a→b and q along c→d, both meaningful
     * only when found is true.
     */
    private static class Found {
        boolean found;
        float t, q;
    }

    /**
     * Solves A + t(B-A) = C + q(D-C) by Cramer's rule. With checkRange set, both parameters must
     * lie strictly inside (0.01, 0.99), so crossings at or near shared vertices are ignored.
     */
    private static Found intersect(Found r, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                             boolean checkRange) {
        float l, t, q;
        // Zero determinant means parallel or degenerate segments, which count as not found.
        l = (bx - ax) * (cy - dy) - (cx - dx) * (by - ay);
        if (l == 0) {
            r.found = false;
            return r;
        }

        t = ((cx - ax) * (cy - dy) - (cx - dx) * (cy - ay)) / l;
        r.t = t;
        if (checkRange && (t <= 0.01 || t >= 0.99)) {
            r.found = false;
            return r;
        }
        // q is still computed and stored when checkRange is off, because the containment case in
        // edgeIntersection uses both t and q.
        q = ((bx - ax) * (cy - ay) - (cx - ax) * (by - ay)) / l;
        r.q = q;
        if (checkRange && (q <= 0.01 || q >= 0.99)) {
            r.found = false;
        } else {
            r.found = true;
        }
        return r;
    }

    /**
     * Shared result object, overwritten by every intersect call.
     */
    private static Found res = new Found();

    /**
     * Decides the order of two overlapping projected triangles t0 and t1: 0 keeps t0 where it is,
     * 1 means t0 must move after t1, and -1 means no crossing or contained vertex was found. It
     * first checks the nine edge pairs for a crossing; if none crosses, it tests whether one
     * triangle's first vertex lies inside the other.
     */
    private static int edgeIntersection(int i, AlphaTri t0, AlphaTri t1) {
        float ax, ay, bx, by, rx, ry, cx, cy, dx, dy, sx, sy;
        float[] aa, bb, rr, cc, dd, ss;
        float[][] s = new float[4][2];
        int pri;
        float z1, z2;
        ax = t0.projectedA[0];
        ay = t0.projectedA[1];
        bx = t0.projectedB[0];
        by = t0.projectedB[1];
        rx = t0.projectedC[0];
        ry = t0.projectedC[1];

        cx = t1.projectedA[0];
        cy = t1.projectedA[1];
        dx = t1.projectedB[0];
        dy = t1.projectedB[1];
        sx = t1.projectedC[0];
        sy = t1.projectedC[1];

        aa = t0.projectedA;
        bb = t0.projectedB;
        rr = t0.projectedC;

        cc = t1.projectedA;
        dd = t1.projectedB;
        ss = t1.projectedC;
        s[0] = null;
        s[1] = null;
        s[2] = null;
        s[3] = null;

        // The else-if chain stops at the first crossing, so res keeps that pair's t and q and s
        // holds its four endpoints.
        if (intersect(res, ax, ay, bx, by, cx, cy, dx, dy, true).found) {
            s[0] = aa;
            s[1] = bb;
            s[2] = cc;
            s[3] = dd;
        } else if (intersect(res, ax, ay, bx, by, dx, dy, sx, sy, true).found) {
            s[0] = aa;
            s[1] = bb;
            s[2] = dd;
            s[3] = ss;
        } else if (intersect(res, ax, ay, bx, by, sx, sy, cx, cy, true).found) {
            s[0] = aa;
            s[1] = bb;
            s[2] = ss;
            s[3] = cc;
        } else if (intersect(res, bx, by, rx, ry, cx, cy, dx, dy, true).found) {
            s[0] = bb;
            s[1] = rr;
            s[2] = cc;
            s[3] = dd;
        } else if (intersect(res, bx, by, rx, ry, dx, dy, sx, sy, true).found) {
            s[0] = bb;
            s[1] = rr;
            s[2] = dd;
            s[3] = ss;
        } else if (intersect(res, bx, by, rx, ry, sx, sy, cx, cy, true).found) {
            s[0] = bb;
            s[1] = rr;
            s[2] = ss;
            s[3] = cc;
        } else if (intersect(res, rx, ry, ax, ay, cx, cy, dx, dy, true).found) {
            s[0] = rr;
            s[1] = aa;
            s[2] = cc;
            s[3] = dd;
        } else if (intersect(res, rx, ry, ax, ay, dx, dy, sx, sy, true).found) {
            s[0] = rr;
            s[1] = aa;
            s[2] = dd;
            s[3] = ss;
        } else if (intersect(res, rx, ry, ax, ay, sx, sy, cx, cy, true).found) {
            s[0] = rr;
            s[1] = aa;
            s[2] = ss;
            s[3] = cc;
        }
        // No edges cross, so one triangle may lie inside the other; only t1's first vertex and
        // then t0's first vertex are tested.
        if (s[0] == null) {
            boolean found = false;
            float vx, vy, vz;
            vz = Float.POSITIVE_INFINITY;
            vx = 0;
            vy = 0;
            // The ray from A through the contained point C is extended to edge B–R to find t0's
            // depth at C by linear interpolation.
            if (isInside(cx, cy, ax, ay, bx, by, rx, ry)) {
                vx = cx;
                vy = cy;
                vz = t1.projectedA[2];
                found = true;
            }
            if (found) {
                intersect(res, ax, ay, vx, vy, bx, by, rx, ry, false);
                if (!res.found) {
                    Log.e(TAG, "LeptonAlphaSort: Something wrong in Secondary alpha sort 1 " + i);
                    return -1;
                }
                // z1 is t0's depth where the ray meets B–R; since P = A + t(V-A), the depth at V
                // is z2 + (z1 - z2)/t. Example: z2 = 1, z1 = 3, t = 0.5 give 5.
                z1 = t0.projectedC[2] * res.q + t0.projectedB[2] * (1 - res.q);
                z2 = t0.projectedA[2];
                // t0 at least as deep as t1 at the shared point (in negated z) keeps it in place
                // (0); otherwise it must move (1).
                pri = z2 + (z1 - z2) / res.t > vz ? 0 : 1;
            } else {
                if (isInside(ax, ay, cx, cy, dx, dy, sx, sy)) {
                    vx = ax;
                    vy = ay;
                    vz = t0.projectedA[2];
                    found = true;
                }
                if (found) {
                    intersect(res, cx, cy, vx, vy, dx, dy, sx, sy, false);
                    if (!res.found) {
                        Log.e(TAG, "LeptonAlphaSort: Something wrong in Secondary alpha sort 2 " + i);
                        return -1;
                    }
                    z1 = t1.projectedC[2] * res.q + t1.projectedB[2] * (1 - res.q);
                    z2 = t1.projectedA[2];
                    pri = z2 + (z1 - z2) / res.t > vz ? 1 : 0;
                } else
                    return -1;
            }
        } else {
            // Compares the two edges' interpolated depths at the crossing. Example: t0's edge z
            // 2→4 at t = 0.5 gives 3, and t1's edge z 1→5 at q = 0.25 gives 2; 3 >= 2 returns 0.
            pri = s[1][2] * res.t + (1.0 - res.t) * s[0][2] >= s[3][2] * res.q + (1.0 - res.q) * s[2][2] ? 0 : 1;
        }
        return pri;
    }

    /**
     * Sorts tri[i0..lim] by sortZ in descending order in place, counting swaps in nswaps.
     */
    private static void qsortZ(int i0, int lim) {
        float f, g, f1, f2;
        int jl, jr, leftEnd, rightStart;

        f = tri[i0].sortZ;
        int i, j;
        i = i0 + 1;
        // The pre-scan returns at once if the range is already non-increasing, e.g. 5,4,4,1, which
        // is common when the order changes little between sorts.
        while (i <= lim) {
            g = tri[i].sortZ;
            if (f < g)
                break;
            f = g;
            i++;
        }
        // already in descending order
        if (i == lim + 1) return;
        jl = i0;
        jr = lim;
        // The pivot value is the sortZ at the middle index; larger values gather toward the left
        // and smaller ones toward the right.
        j = jl + jr >> 1;
        f = tri[j].sortZ;
        rightStart = lim + 1;
        leftEnd = i0 - 1;
        while (leftEnd + 1 < rightStart) {
            f1 = tri[jl].sortZ;
            while (jl < rightStart && f1 > f) {
                leftEnd = jl;
                f1 = tri[++jl].sortZ;
            }
            f2 = tri[jr].sortZ;
            while (leftEnd <= jr && f2 < f) {
                rightStart = jr;
                f2 = tri[--jr].sortZ;
            }
            if (jl != jr) {
                if (jl < jr && f1 <= f2) {
                    AlphaTri t = tri[jl];
                    tri[jl] = tri[jr];
                    tri[jr] = t;
                    nswaps++;
                    rightStart = jr;
                    leftEnd = jl;
                    jl++;
                    jr--;
                }
            } else
                leftEnd = jl;
        }

        // Recursion covers only the parts outside leftEnd..rightStart, which are still unsorted.
        if (i0 < leftEnd)
            qsortZ(i0, leftEnd);
        if (rightStart < lim)
            qsortZ(rightStart, lim);
    }

    /**
     * Starts with room for 4096 triangles (3 indices each) and grows to 1.5 times the need when
     * exceeded.
     */
    private static int[] indexArray = new int[12288];
    private static int indexCount;
    /**
     * Number of SortedBatch entries written by the last prepare method; shared by the index and
     * vertex paths.
     */
    private static int batchCount;
    private static int[] indexBufferObject = new int[1];
    /**
     * The index path stores the size in bytes, the vertex path in floats.
     */
    private static int[] allocatedBufferLength = new int[1];
    /**
     * sortedBatch is written by the next prepare call, and SORTED_BATCH is the array
     * renderVertexSorted reads.
     */
    private static SortedBatch[] sortedBatch;
    private static SortedBatch[] SORTED_BATCH;
    private static SortedBatch[] sortedBatch0 = new SortedBatch[1024];
    private static SortedBatch[] sortedBatch1 = new SortedBatch[1024];

    /**
     * Entry point for drawing on the GL thread; in threaded mode it draws nothing until
     * ALPHA_BUFFER_READY reaches 2.
     */
    public static void renderSorted() {
        if (ALPHA_RENDER_IN_PAR && ALPHA_BUFFER_READY < 2) return;
        if(USE_VERTEX_BUFFER)
            renderVertexSorted();
        else if(USE_INDEX_BUFFER)
            renderIndexSorted();
        else {
            if (renderTri == null)
                return;
            // Guard for when renderTrindex no longer fits the current render array.
            if (renderTrindex > renderTri.length)
                return;

            if (TRACE) Log.w(TAG, "*** renderSorted " + renderTrindex + " tris");

            int setobjs = 0;
            int setmats = 0;
            int j;
            AlphaTri t;
            LeptonObject currObject = null;
            LeptonMaterial currMat = null;
            float currEffectiveAlpha = -1;

            int currLength = 0;
            int currOffset = 0;
            GLES20.glEnable(GLES20.GL_BLEND);
            for (j = 0; j < renderTrindex; j++) {
                if (ALPHA_SORT_STOPPED) return;
                // Walks from the end of the descending list, so the smallest sortZ is drawn first.
                t = renderTri[renderTrindex - j - 1];
                // When the global fade is below 1, fully opaque triangles take the fade value; the
                // AlphaTri itself is changed, so the value stays for later draws of this array.
                if (LeptonRenderer.FADE_ALL_ALPHA < 1) {
                    if (t.effectiveAlpha == 1)
                        t.effectiveAlpha = LeptonRenderer.FADE_ALL_ALPHA;
                }
                // A change of object, material or alpha ends the current run, because uniforms and
                // material state must be set before the next draw.
                if (t.object != currObject || t.mat != currMat || t.effectiveAlpha != currEffectiveAlpha) {
                    if (currLength > 0) {
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, currOffset, currLength*3);
                        currLength = 0;
                        Lepton.ALPHA_BATCH_COUNT++;
                    }
                    if (t.object != currObject) {
                        currObject = t.object;
                        if (currObject != null) {
                            LeptonRenderer.setGlobalBufferObject(currObject.vboIndex, false);
                            Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, currObject.projectionModelViewMatrix);
                            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, currObject.worldTransform);

                            if (Lepton.MODEL.hasDUDV == 1) {
                                Uniforms.setUniform1f(Uniforms.du, currObject.du);
                                Uniforms.setUniform1f(Uniforms.dv, currObject.dv);
                            }
                            setobjs++;
                        }
                    }
                    if (t.mat != currMat || t.effectiveAlpha != currEffectiveAlpha) {
                        currMat = t.mat;
                        if (currMat != null) {
                            currEffectiveAlpha = t.effectiveAlpha;
                            // In hotspot mode a per-object color replaces the material properties.
                            if (Lepton.DETECT_HOTSPOTS)
                                LeptonObject.setObjectColor(currObject.objIndex);
                            else
                                currMat.setMaterialProperties(currEffectiveAlpha, currObject);
                            GLES20.glEnable(GLES20.GL_BLEND);
                            setmats++;
                        }
                    }
                }
                // Triangles with a null object add nothing to a run and are not drawn.
                if (currObject != null) {
                    if (currLength == 0) {
                        currOffset = t.offset;
                        currLength++;
                    } else if (currLength*3 + currOffset != t.offset) {
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, currOffset, currLength*3);
                        Lepton.ALPHA_BATCH_COUNT++;
                        currLength = 1;
                        currOffset = t.offset;
                    } else
                        currLength++;
                }
            }
            if (currLength > 0) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, currOffset, currLength*3);
                Lepton.ALPHA_BATCH_COUNT++;
            }

            Lepton.ALPHA_TRI_COUNT = renderTrindex;
        }
    }

    /**
     * Builds three consecutive indices per triangle from its offset and groups them into batches
     * of equal object, material and alpha. It is synchronized with renderIndexSorted on the class
     * lock, so index building and drawing do not interleave.
     */
    private static synchronized void prepareIndexBuffer() {
        if (TRACE) Log.w(TAG, "*** START prepareIndexBuffer " + renderTrindex + " tris");
        SortedBatch currBatch;
        int j;
        AlphaTri t;

        LeptonRenderer.checkGLError("before prepare index");

        LeptonObject currObject = null;
        LeptonMaterial currMat = null;
        float currEffectiveAlpha = -1;

        int currLength = 0;
        int currStartIndex = 0;

        batchCount = 0;
        indexCount = 0;

        // Grows to 1.5 times the need, e.g. 5000 triangles need 15000 indices and get 22500.
        if (renderTrindex * 3 > indexArray.length)
            indexArray = new int[(int)(renderTrindex * 3 * 1.5)];

        for (j = 0; j < renderTrindex; j++) {
            if (ALPHA_SORT_STOPPED) return;
            // Reads from the end of the list so the indices follow the draw order.
            t = renderTri[trindex - j - 1];
            if (TRACE) Log.w(TAG, "tri " + (t.object == null ? null : t.object.objID) + " " + (t.mat == null ? null : t.mat.matID));
            if (LeptonRenderer.FADE_ALL_ALPHA < 1) {
                if (t.effectiveAlpha == 1)
                    t.effectiveAlpha = LeptonRenderer.FADE_ALL_ALPHA;
            }
            // A key change closes the pending batch; its startIndex counts indices written before
            // it, so it is in index units.
            if (t.object != currObject || t.mat != currMat || t.effectiveAlpha != currEffectiveAlpha) {
                if (batchCount >= sortedBatch.length) {
                    SortedBatch[] newSorted = new SortedBatch[batchCount + 1024];
                    System.arraycopy(sortedBatch, 0, newSorted, 0, batchCount);
                    sortedBatch = newSorted;
                }
                if (currLength > 0) {
                    currBatch = sortedBatch[batchCount];
                    if (currBatch == null)
                        sortedBatch[batchCount] = currBatch = new SortedBatch();
                    currBatch.object = currObject;
                    currBatch.material = currMat;
                    currBatch.effectiveAlpha = currEffectiveAlpha;
                    currBatch.triCount = currLength;
                    currBatch.startIndex = currStartIndex;
                    currStartIndex = indexCount;
                    batchCount++;
                    if (TRACE) Log.w(TAG, "*** prepareIndexBuffer batch 0 added " + currLength + " tris" );
                    currLength = 0;
                }
                if (t.object != currObject)
                    currObject = t.object;
                if (t.mat != currMat || t.effectiveAlpha != currEffectiveAlpha) {
                    currMat = t.mat;
                    if (currMat != null)
                        currEffectiveAlpha = t.effectiveAlpha;
                    else
                        currEffectiveAlpha = 1;
                }
            }
            indexArray[indexCount] = t.offset;
            indexArray[indexCount+1] = t.offset+1;
            indexArray[indexCount+2] = t.offset+2;
            if (TRACE) Log.w(TAG, indexArray[indexCount] + " " + indexArray[indexCount+1] + " " + indexArray[indexCount+2]);
            indexCount += 3;
            currLength++;
        }
        if (currLength > 0) {
            currBatch = sortedBatch[batchCount];
            if (currBatch == null)
                sortedBatch[batchCount] = currBatch = new SortedBatch();
            currBatch.object = currObject;
            currBatch.material = currMat;
            currBatch.effectiveAlpha = currEffectiveAlpha;
            currBatch.startIndex = currStartIndex;
            currBatch.triCount = currLength;
            batchCount++;
            if (TRACE) Log.w(TAG, "*** prepareIndexBuffer batch 1 added " + currLength + " tris" );
        }
        // Tells renderIndexSorted to upload the new indices on its next call.
        RELOAD_INDEX_BUFFER.set(true);
        LeptonRenderer.checkGLError("after prepare index");
    }

    /**
     * Uploads freshly prepared indices when flagged, then draws each batch with one glDrawElements
     * call, setting object uniforms and material state only when they change.
     */
    public static synchronized void renderIndexSorted() {
        LeptonRenderer.checkGLError("before render index");
        if (ALPHA_RENDER_IN_PAR && ALPHA_BUFFER_READY < 2) return;
        int j;
        SortedBatch batch;
        LeptonObject currObject = null;
        LeptonMaterial currMat = null;
        float currEffectiveAlpha = -1;

        if (TRACE) Log.w(TAG, "*** renderIndexSorted " + renderTrindex + " tris");

        RENDERING_ALPHA = true;
        if (RELOAD_INDEX_BUFFER.get()) {
            // Storage is reallocated only when the array size changed; glBufferSubData then writes
            // just the indexCount entries in use.
            if (indexBufferObject[0] == 0 || allocatedBufferLength[0] != indexArray.length*4) {
                if (indexBufferObject[0] == 0)
                    GLES20.glGenBuffers(1, indexBufferObject, 0);
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject[0]);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexArray.length*4, null, GLES20.GL_DYNAMIC_DRAW);
                allocatedBufferLength[0] = indexArray.length*4;
            }
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject[0]);
            GLES20.glBufferSubData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0, indexCount*4,
                IntBuffer.wrap(indexArray));
            RELOAD_INDEX_BUFFER.set(false);
        }
        if (indexBufferObject[0] == 0) return;

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject[0]);

        if (TRACE) Log.w(TAG, "Uniforms.activePrIndex=" + Uniforms.activePrIndex + " GLES20.GL_UNSIGNED_INT=" + GLES20.GL_UNSIGNED_INT);
        GLES20.glEnable(GLES20.GL_BLEND);
        for (j = 0; j < batchCount; j++) {
            if (ALPHA_SORT_STOPPED) return;
            batch = sortedBatch[j];
            if (TRACE) Log.w(TAG, "renderIndexSorted BATCH " + j+ " object=" +(batch.object == null ? null : batch.object.objID) + " mat=" + (batch.material == null ? null : batch.material.matID));

            if (currObject == null || batch.object != currObject) {
                currObject = batch.object;
                LeptonRenderer.setGlobalBufferObject(currObject.vboIndex, false);
                Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, currObject.projectionModelViewMatrix);
                Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, currObject.worldTransform);

                if (Lepton.MODEL.hasDUDV == 1) {
                    Uniforms.setUniform1f(Uniforms.du, currObject.du);
                    Uniforms.setUniform1f(Uniforms.dv, currObject.dv);
                }
                if (TRACE) Log.w(TAG, "renderIndexSorted object=" + currObject.objID);
            }
            if (batch.material != currMat || batch.effectiveAlpha != currEffectiveAlpha) {
                currMat = batch.material;
                currEffectiveAlpha = batch.effectiveAlpha;
                if (Lepton.DETECT_HOTSPOTS)
                    LeptonObject.setObjectColor(currObject.objIndex);
                else
                    currMat.setMaterialProperties(currEffectiveAlpha, currObject);
                GLES20.glEnable(GLES20.GL_BLEND);
                if (TRACE) Log.w(TAG, "renderIndexSorted mat=" + currMat.matID);
            }
            if (TRACE) Log.w(TAG, "renderIndexSorted render " + batch.triCount+" tris batch.startIndex="+batch.startIndex);
            LeptonRenderer.setGlobalBufferObject(currObject.vboIndex, true);
            // The last argument is a byte offset into the element buffer, so the index offset is
            // multiplied by 4 for 32-bit indices.
            GLES30.glDrawElements(GLES20.GL_TRIANGLES, batch.triCount * 3, GLES20.GL_UNSIGNED_INT, batch.startIndex * 4);
            Lepton.ALPHA_TRI_COUNT += batch.triCount;
        }

        Lepton.ALPHA_BATCH_COUNT = batchCount;

        RENDERING_ALPHA = false;
        LeptonRenderer.checkGLError("after render index");

    }

    /**
     * The float array the next prepareVertexBuffer fills: 8 floats per vertex, sized at first for
     * 4096 triangles and alternating between vertexArray0 and vertexArray1 in threaded mode.
     */
    private static float[] vertexArray = null;
    private static float[] vertexArray0 = new float[4096 * 3 * 8];
    private static float[] vertexArray1 = new float[4096 * 3 * 8];

    /**
     * Number of vertices written into vertexArray, three per triangle.
     */
    private static int vertexCount;

    /**
     * GL name of the buffer holding the uploaded sorted vertices; 0 means none has been created.
     */
    private static int[] vertexBufferObject = new int[1];

    /**
     * Copies the vertices of every sorted triangle, in draw order, into one contiguous array, so
     * each batch is a plain range for glDrawArrays. Batches are keyed like those in
     * prepareIndexBuffer, but startIndex counts vertices.
     */
    private static void prepareVertexBuffer(AlphaTri[] renderTri, int renderTrindex) {
        if(TRACE || SHORT_TRACE) Log.w(TAG, "*** START prepareVertexBuffer " + renderTrindex + " tris");
        double t0 = Lepton.getTime();

        SortedBatch currBatch;
        int j;
        AlphaTri t;

        LeptonObject currObject = null;
        LeptonMaterial currMat = null;
        float currEffectiveAlpha = -1;

        int currLength = 0;
        int currStartIndex = 0;

        batchCount = 0;
        vertexCount = 0;

        // The grown array replaces whichever of vertexArray0 or vertexArray1 it stood for, so
        // alphaSort's alternation keeps the larger one. Example: 5000 triangles need 120000
        // floats, more than 98304, and get 180000.
        if (renderTrindex * 3 * 8 >= vertexArray.length) {
            if (vertexArray == vertexArray0)
                vertexArray = vertexArray0 = new float[(int)(renderTrindex * 3 * 8 * 1.5)];
            else
                vertexArray = vertexArray1 = new float[(int)(renderTrindex * 3 * 8 * 1.5)];
        }

        for (j = 0; j < renderTrindex; j++) {
            if(ALPHA_SORT_STOPPED) return;
            // Reads from the end of the list so the copied vertices follow the draw order.
            t = renderTri[trindex - j - 1];
            // Triangles without an object or material are left out of the vertex array.
            if (t.object == null || t.mat == null) continue;
            if (LeptonRenderer.FADE_ALL_ALPHA < 1) {
                if (t.effectiveAlpha == 1)
                    t.effectiveAlpha = LeptonRenderer.FADE_ALL_ALPHA;
            }
            if (t.object != currObject || t.mat != currMat || t.effectiveAlpha != currEffectiveAlpha) {
                if (batchCount >= sortedBatch.length) {
                    SortedBatch[] newSorted = new SortedBatch[batchCount + 1024];
                    System.arraycopy(sortedBatch, 0, newSorted, 0, batchCount);
                    if (sortedBatch == sortedBatch0) {
                        sortedBatch = sortedBatch0 = newSorted;
                    } else {
                        sortedBatch = sortedBatch1 = newSorted;
                    }
                }
                if (currLength > 0) {
                    currBatch = sortedBatch[batchCount];
                    if (currBatch == null)
                        sortedBatch[batchCount] = currBatch = new SortedBatch();

                    currBatch.object = currObject;
                    currBatch.material = currMat;
                    currBatch.effectiveAlpha = currEffectiveAlpha;
                    currBatch.triCount = currLength;
                    currBatch.startIndex = currStartIndex;
                    currStartIndex = vertexCount;
                    if (TRACE) Log.w(TAG, "*** prepareVertexBuffer batch " + batchCount + " added " + currLength + " tris");
                    batchCount++;
                    currLength = 0;
                }
                if (t.object != currObject)
                    currObject = t.object;
                if (t.mat != currMat || t.effectiveAlpha != currEffectiveAlpha) {
                    currMat = t.mat;
                    if (currMat != null)
                        currEffectiveAlpha = t.effectiveAlpha;
                    else
                        currEffectiveAlpha = 1;
                }
            }

            // Copies 24 floats; example: offset 30 in an object with vertexIndex 12 starts at
            // source float 144.
            System.arraycopy(currObject.VERTEX_BUFFER, (t.offset - currObject.vertexIndex) * 8, vertexArray, vertexCount * 8, 8 * 3);
            vertexCount += 3;
            currLength++;
        }

        if (currLength > 0) {
            currBatch = sortedBatch[batchCount];
            if (currBatch == null)
                sortedBatch[batchCount] = currBatch = new SortedBatch();
            currBatch.object = currObject;
            currBatch.material = currMat;
            currBatch.effectiveAlpha = currEffectiveAlpha;
            currBatch.startIndex = currStartIndex;
            currBatch.triCount = currLength;
            if (TRACE) Log.w(TAG, "*** prepareIndexBuffer batch " + batchCount + " added " + currLength + " tris");
            batchCount++;
        }

        // Both flags are set after the arrays are filled; AtomicBoolean writes are volatile, so a
        // renderer that reads true also sees the filled arrays.
        RELOAD_INDEX_BUFFER.set(true);
        VERTEX_BUFFER_PREPARED.set(true);
        if (TRACE || SHORT_TRACE) Log.w(TAG, "*** END prepareVertexBuffer " + RELOAD_INDEX_BUFFER.get() + " time="+(Lepton.getTime() - t0));
    }

    /**
     * Snapshot of the prepared data taken at upload time, so draws keep using what was uploaded
     * even after a worker moves on.
     */
    private static float[] VERTEX_ARRAY = null;
    private static int VERTEX_COUNT;
    private static int VERTEX_BATCH_COUNT;
    /**
     * Captures the current vertex array, counts and batch array just before upload, at a point
     * where alphaSort will not flip them because the reload flag is still set.
     */
    private static void getRenderVertexSortedParams() {
        VERTEX_ARRAY = vertexArray;
        if(TRACE || SHORT_TRACE) Log.w(TAG, "VERTEX_ARRAY set VERTEX_COUNT=" + VERTEX_COUNT + " VERTEX_BATCH_COUNT=" + VERTEX_BATCH_COUNT);
        VERTEX_COUNT = vertexCount;
        VERTEX_BATCH_COUNT = batchCount;
        SORTED_BATCH = sortedBatch;
    }

    /**
     * Uploads newly prepared sorted vertices when flagged, sets the position, texture and normal
     * attributes on that buffer, and draws each batch as one glDrawArrays range.
     */
    public static void renderVertexSorted() {
        if (LeptonRenderer.MODEL_TO_UNLOAD) return;
        LeptonRenderer.checkGLError("before renderVertexSorted()");
        double t0 = Lepton.getTime();
        if (ALPHA_RENDER_IN_PAR && ALPHA_BUFFER_READY < 2) return;
        int j;
        SortedBatch batch;
        LeptonObject currObject = null;
        LeptonMaterial currMat = null;
        float currEffectiveAlpha = -1;

        if (TRACE || SHORT_TRACE) Log.w(TAG,  "*** START renderVertexSorted " + RELOAD_INDEX_BUFFER.get() + " VR.stereoPass=" + VR.stereoPass);
        // Nothing has been prepared yet, so any pending reload is dropped and nothing is drawn.
        if (!VERTEX_BUFFER_PREPARED.get()) {
          RELOAD_INDEX_BUFFER.set(false);
          return;
        }

        RENDERING_ALPHA = true;
        if (RELOAD_INDEX_BUFFER.get()) {
            getRenderVertexSortedParams();

            // The buffer only grows: glBufferData allocates and fills the whole array when none
            // exists or the array is larger than the stored size in floats.
            if (vertexBufferObject[0] == 0 || allocatedBufferLength[0] < VERTEX_ARRAY.length) {
                if (vertexBufferObject[0] == 0)
                    GLES20.glGenBuffers(1, vertexBufferObject, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferObject[0]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VERTEX_ARRAY.length * 4, FloatBuffer.wrap(VERTEX_ARRAY), GLES20.GL_DYNAMIC_DRAW);
                allocatedBufferLength[0] = VERTEX_ARRAY.length;
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferObject[0]);
            // Copies only the vertices in use, as VERTEX_COUNT · 8 floats · 4 bytes.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, VERTEX_COUNT * 8 * 4,
                    FloatBuffer.wrap(VERTEX_ARRAY));
            LeptonRenderer.checkGLError("alpha render 1");
            RELOAD_INDEX_BUFFER.set(false);
            if (TRACE|| SHORT_TRACE) Log.w(TAG, "*** renderVertexSorted buffer reloaded VERTEX_COUNT="+VERTEX_COUNT + " time="+(Lepton.getTime() - t0));
        }
        // No upload has happened yet, so there is nothing to draw.
        if (vertexBufferObject[0] == 0) return;

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferObject[0]);
        int componentSize = 4;

        // 8 floats per vertex: position (3), texture coordinates (2), normal (3)
        int vertexStride = componentSize * 8;
        // Attributes 0, 1 and 2 read from the sorted buffer at byte offsets 0, 12 and 20 within
        // each 32-byte vertex.
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, vertexStride, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, vertexStride, componentSize * 3);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, vertexStride, componentSize * 5);

        GLES20.glEnable(GLES20.GL_BLEND);
        for (j = 0; j < VERTEX_BATCH_COUNT; j++) {
            if (ALPHA_SORT_STOPPED) return;
            batch = SORTED_BATCH[j];
            if (batch == null) continue;
            if(TRACE) Log.w(TAG, "renderVertexSorted BATCH "+j+" object="+(batch.object == null ? null : batch.object.objID)+" mat="+(batch.material == null ? null : batch.material.matID));

            if (currObject == null || batch.object != currObject) {
                currObject = batch.object;
                LeptonRenderer.setGlobalBufferObject(currObject.vboIndex, false);
                Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, currObject.projectionModelViewMatrix);
                Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, currObject.worldTransform);

                if (Lepton.MODEL.hasDUDV == 1) {
                    Uniforms.setUniform1f(Uniforms.du, currObject.du);
                    Uniforms.setUniform1f(Uniforms.dv, currObject.dv);
                }

                if (Lepton.POST_PROC_SHADERS && ShaderPostProc.postShaders != null
                        && !ShaderPostProc.RELOAD_MAIN && !LeptonRenderer.REFLECTION_PASS)
                    ShaderPostProc.setPostShaderUniform(null, currObject.shader);

                if(TRACE) Log.w(TAG, "renderVertexSorted object="+currObject.objID);
            }
            if (batch.material != currMat || batch.effectiveAlpha != currEffectiveAlpha) {
                currMat = batch.material;
                currEffectiveAlpha = batch.effectiveAlpha;

                if (Lepton.DETECT_HOTSPOTS)
                    LeptonObject.setObjectColor(currObject.objIndex);
                else
                    currMat.setMaterialProperties(currEffectiveAlpha, currObject);
                if (TRACE) Log.w(TAG, "renderVertexSorted mat=" + currMat.matID);
            }
            if (TRACE) Log.w(TAG, "renderVertexSorted render batch.triCount=" + batch.triCount + " tris batch.startIndex=" + batch.startIndex);
            // startIndex and the count are in vertices here, matching how prepareVertexBuffer
            // filled the array.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, batch.startIndex, batch.triCount*3);
            if (LeptonRenderer.checkGLError("alpha render 4") != 0) Log.e(TAG, " batch.startIndex=" + batch.startIndex+" batch.triCount="+batch.triCount + " allocatedBufferLength="+allocatedBufferLength[0]);
        }

        // Frame totals are added to, not replaced.
        Lepton.ALPHA_BATCH_COUNT += batchCount;
        Lepton.ALPHA_TRI_COUNT += VERTEX_COUNT/3;
        RENDERING_ALPHA = false;

        if (TRACE || SHORT_TRACE) Log.w(TAG,  "*** END renderVertexSorted ");
    }
}
