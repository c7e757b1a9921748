package com.google.atap.tango.reconstruction.exceptions;

import android.util.AndroidRuntimeException;

import com.google.atap.tangoservice.TangoErrorException;

public class TangoMeshProcessingException extends AndroidRuntimeException {
    public TangoMeshProcessingException(String errString) {
        super(errString);
    }

    public static void throwTangoExceptionIfNeeded(int errorCode) {
        switch (errorCode) {
            case 0:
            // -2 is passed over like success and throws nothing.
            case -2:
                break;
            case -1: {
                throw new TangoMeshProcessingInvalidException();
            }
            case -3: {
                throw new TangoMeshProcessingErrorException();
            }
            // Any code not listed, positive ones included, becomes a TangoErrorException.
            default: {
                throw new TangoErrorException();
            }
        }
    }
}
