package de.dalnenor.cti.csta.call;

import de.dalnenor.cti.client.protocol.CtiEvent;
import de.dalnenor.cti.client.protocol.CtiRequest;
import de.dalnenor.cti.client.protocol.CtiResponse;

/**
 * A request that can't be served; its message is the CSTA operation error value.
 */
public class CstaRequestException extends Exception {

  public CstaRequestException(String anErrorValue) {
    super(anErrorValue);
  }

  /** An error response to the request anEvent. */
  public CtiResponse toErrorResponse(CtiEvent anEvent) {
    return new CtiResponse((CtiRequest) anEvent, CallFactory.createError("operation", getMessage()));
  }
}
