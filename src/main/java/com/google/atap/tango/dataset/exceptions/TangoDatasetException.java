package com.google.atap.tango.dataset.exceptions;

import android.util.AndroidRuntimeException;

/**
 * Thrown when the native dataset library reports an error on a dataset.
 */
public class TangoDatasetException extends AndroidRuntimeException {
  public TangoDatasetException() {
    super("Tango dataset error");
  }

  /**
   * Protected, so only subclasses pass their own message, as TangoDatasetNotFoundException does.
   */
  protected TangoDatasetException(String errString) {
    super(errString);
  }
}
