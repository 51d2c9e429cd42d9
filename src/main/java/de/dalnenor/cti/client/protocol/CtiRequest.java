package de.dalnenor.cti.client.protocol;

import de.dalnenor.cti.csta.CtiCall;

/**
 * A request received from the CSTA client.
 */
public class CtiRequest extends CtiEvent {

  public CtiRequest(String anInvokeId, CtiCall aCall) {
    super(anInvokeId, aCall);
  }
}
