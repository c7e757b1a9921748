package com.google.atap.tango.dataset.exceptions;

/**
 * Thrown when a dataset, or the directory it should be in, does not exist.
 */
public class TangoDatasetNotFoundException extends TangoDatasetException {
  /**
   * Fixed message; no constructor here takes a custom string.
   */
  public TangoDatasetNotFoundException() {
    super("Tango dataset not found");
  }
}
