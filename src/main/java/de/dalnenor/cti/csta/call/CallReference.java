/*
 * Pairs a call id with a device address; CallFactory writes it as callID and deviceID.
 */
package de.dalnenor.cti.csta.call;

/**
 * A CSTA connection: a call id at a device.
 */
public class CallReference {

  private final String callId;
  private final Address address;

  public CallReference(String aCallId, Address anAddress) {
    this.callId = aCallId;
    this.address = anAddress;
  }

  public String getCallId() {
    return callId;
  }

  /**
   * A reference without an address yields a null device id.
   */
  public String getDeviceId() {
    return address == null ? null : address.getValue();
  }

  public Address getAddress() {
    return address;
  }
}
