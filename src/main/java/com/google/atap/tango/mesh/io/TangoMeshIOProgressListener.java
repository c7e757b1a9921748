package com.google.atap.tango.mesh.io;

/**
 * Receives the progress of a mesh being read or written.
 */
public interface TangoMeshIOProgressListener {
    /**
     * @param step Steps done so far.
     * @param totalSteps Steps of the whole job.
     */
    void onProgress(int step, int totalSteps);
}
