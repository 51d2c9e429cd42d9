package de.dalnenor.cti.csta;

/**
 * A failure in the CSTA layer: a message that can't be built or read, or a transport that fails.
 */
public class CstaException extends Exception {

  public CstaException() {
    super();
  }

  public CstaException(String aMessage) {
    super(aMessage);
  }
}
