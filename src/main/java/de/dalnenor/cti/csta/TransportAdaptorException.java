package de.dalnenor.cti.csta;

/**
 * A transport adaptor that can't be created or started.
 */
public class TransportAdaptorException extends CstaException {

  public TransportAdaptorException() {
    super();
  }

  public TransportAdaptorException(String aMessage) {
    super(aMessage);
  }
}
