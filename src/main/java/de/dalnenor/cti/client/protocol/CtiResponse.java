/*
 * Builds answers to a client's requests; each reuses the request's invoke id so the client can
 * pair it with that request.
 */
package de.dalnenor.cti.client.protocol;

import de.dalnenor.cti.csta.CtiCall;
import de.dalnenor.cti.csta.call.CallFactory;

/**
 * The answer to a request: it carries the request's invoke id.
 */
public class CtiResponse extends CtiEvent {

  public CtiResponse(CtiRequest aRequest, CtiCall aCall) {
    super(aRequest.getInvokeId(), aCall);
  }

  /**
   * Both helpers answer with a CSTAErrorCode in the operation category.
   */
  public static CtiResponse notSupported(CtiRequest aRequest) {
    return new CtiResponse(aRequest, CallFactory.createError("operation", "notSupported"));
  }

  public static CtiResponse genericError(CtiRequest aRequest) {
    return new CtiResponse(aRequest, CallFactory.createError("operation", "generic"));
  }
}
