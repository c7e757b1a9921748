package com.google.atap.tango.reconstruction.exceptions;

/**
 * Thrown for the native status TANGO_3DR_INVALID: a null or invalid argument or context.
 */
public class TangoMeshProcessingInvalidException extends TangoMeshProcessingException {
    /**
     * Takes no arguments, so every invalid call carries the same message.
     */
    public TangoMeshProcessingInvalidException() {
        super("Invalid argument or context for mesh processing");
    }
}
