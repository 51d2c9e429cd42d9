package de.dalnenor.cti.csta.call;

import de.dalnenor.cti.client.protocol.CtiEvent;

/**
 * Checks on the name of the CSTA message an event carries.
 */
public class CallNames {

  private CallNames() {
  }

  public static boolean isOfType(CtiEvent anEvent, String aName) {
    return anEvent != null && anEvent.getCall() != null && aName.equals(anEvent.getCall().getName());
  }
}
