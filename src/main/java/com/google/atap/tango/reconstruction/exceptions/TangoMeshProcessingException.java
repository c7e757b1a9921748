/*
 * Runtime exception for mesh-processing failures, plus a helper that turns a native 3D
 * reconstruction result code into the matching exception.
 */
package com.google.atap.tango.reconstruction.exceptions;

import android.util.AndroidRuntimeException;

import com.google.atap.tango.reconstruction.Tango3dReconstruction;
import com.google.atap.tangoservice.TangoErrorException;

public class TangoMeshProcessingException extends AndroidRuntimeException {
    public TangoMeshProcessingException(String errString) {
        super(errString);
    }

    /**
     * Only the invalid, error and unrecognised codes throw, each with its own exception type, so
     * callers such as createFromAreaDescription can pass a native result straight through.
     */
    public static void throwTangoExceptionIfNeeded(int errorCode) {
        switch (errorCode) {
            case Tango3dReconstruction.TANGO_3DR_SUCCESS:
            // Insufficient space is passed over like success and throws nothing.
            case Tango3dReconstruction.TANGO_3DR_INSUFFICIENT_SPACE:
                break;
            case Tango3dReconstruction.TANGO_3DR_INVALID: {
                throw new TangoMeshProcessingInvalidException();
            }
            case Tango3dReconstruction.TANGO_3DR_ERROR: {
                throw new TangoMeshProcessingErrorException();
            }
            default: {
                throw new TangoErrorException();
            }
        }
    }
}
