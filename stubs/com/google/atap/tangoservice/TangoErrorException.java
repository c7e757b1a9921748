package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service SDK's TangoErrorException (a device SDK that no registry
 * serves): an error reported by Tango code.
 */
public class TangoErrorException extends RuntimeException {
    public TangoErrorException() {
        super("Tango error");
    }

    public TangoErrorException(String message) {
        super(message);
    }
}
