package com.google.atap.tango.reconstruction.exceptions;

/**
 * Thrown for the native status TANGO_3DR_ERROR: the operation failed.
 */
public class TangoMeshProcessingErrorException extends TangoMeshProcessingException {
    /**
     * Takes no arguments, so every failure with this status carries the same message.
     */
    public TangoMeshProcessingErrorException() {
        super("Mesh processing error");
    }
}
