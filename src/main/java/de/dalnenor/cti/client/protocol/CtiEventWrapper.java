package de.dalnenor.cti.client.protocol;

import de.dalnenor.cti.csta.CtiCall;

/**
 * An unsolicited event: it carries the invoke id 9999.
 */
public class CtiEventWrapper extends CtiEvent {

  public CtiEventWrapper(CtiCall aCall) {
    super(EVENT_INVOKE_ID, aCall);
  }
}
