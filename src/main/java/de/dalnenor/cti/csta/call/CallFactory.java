/*
 * Builds the ECMA-323 messages as DOM documents through CtiCall. Most builders hand name/value
 * pairs to message(), which appends one child of the root per pair, in the order given. The
 * value's type picks the child's shape: plain text, a device element with an optional typeOfNumber
 * attribute, or a connection holding callID and deviceID. createStartApplicationSession builds its
 * nested elements directly instead.
 */
package de.dalnenor.cti.csta.call;

import java.util.UUID;

import org.w3c.dom.Element;

import de.dalnenor.cti.csta.CtiCall;

/**
 * Builds the ECMA-323 messages the CA sends. A null argument writes no element.
 */
public class CallFactory {

  /**
   * Only static builders; no instances.
   */
  private CallFactory() {
  }

  /** E.g. createError("operation", "invalidDeviceID"). */
  public static CtiCall createError(String aCategory, String aValue) {
    // Example: createError("operation", "generic") gives a CSTAErrorCode root with one operation
    // child whose text is generic.
    return message("CSTAErrorCode", aCategory, aValue);
  }

  public static CtiCall createStartApplicationSession(String anApplicationId) {
    CtiCall call = CtiCall.create("StartApplicationSession");
    // Each inner add returns the new container, so applicationID lands inside applicationInfo; a
    // null id leaves that element empty instead of omitting it.
    call.add(call.add(call.getRoot(), "applicationInfo", null), "applicationID", anApplicationId);
    // The protocol version offered is the namespace URI itself.
    call.add(call.add(call.getRoot(), "requestedProtocolVersions", null), "protocolVersion", CtiCall.NAMESPACE);
    return call;
  }

  public static CtiCall createStartApplicationSessionResponse() {
    // Each call makes a new random session id.
    return message("StartApplicationSessionPosResponse", "sessionID", UUID.randomUUID().toString(),
        "actualProtocolVersion", CtiCall.NAMESPACE);
  }

  public static CtiCall createSystemStatus(String aStatus) {
    return message("SystemStatus", "systemStatus", aStatus);
  }

  public static CtiCall createSystemStatusResponse(String aStatus) {
    return message("RequestSystemStatusResponse", "systemStatus", aStatus);
  }

  /** The cross-reference id is the device number, which MonitorStop names later. */
  public static CtiCall createMonitorStartResponse(String aMonitorCrossRefId) {
    return message("MonitorStartResponse", "monitorCrossRefID", aMonitorCrossRefId);
  }

  public static CtiCall createMonitorStopResponse() {
    return message("MonitorStopResponse");
  }

  public static CtiCall createMakeCallResponse(CallReference aCallingDevice) {
    // Gives MakeCallResponse/callingDevice with callID and deviceID children, the path the example
    // client reads the call id from.
    return message("MakeCallResponse", "callingDevice", aCallingDevice);
  }

  public static CtiCall createClearConnectionResponse() {
    return message("ClearConnectionResponse");
  }

  public static CtiCall createInitiatedCall(String aMonitorCrossRefId, CallReference aConnection, String aCorrelatorData,
      Address anInitiatingDevice, String aCause) {
    // monitorCrossRefID comes first, then the connection; the other children follow the pair
    // order, not the parameter order.
    return message("ServiceInitiatedEvent", "monitorCrossRefID", aMonitorCrossRefId, "initiatedConnection", aConnection,
        "initiatingDevice", anInitiatingDevice, "cause", aCause, "correlatorData", aCorrelatorData);
  }

  public static CtiCall createOriginatedCall(String aMonitorCrossRefId, CallReference aConnection, String aCorrelatorData,
      Address aCallingDevice, Address anOriginatingDevice, Address aCalledDevice, String aCause) {
    return message("OriginatedEvent", "monitorCrossRefID", aMonitorCrossRefId, "originatedConnection", aConnection,
        "callingDevice", aCallingDevice, "calledDevice", aCalledDevice, "originatingDevice", anOriginatingDevice,
        "cause", aCause, "correlatorData", aCorrelatorData);
  }

  public static CtiCall createDeliveredCall(String aMonitorCrossRefId, CallReference aConnection,
      Address aNetworkCallingDevice, Address aCallingDevice, Address aCalledDevice, Address aLastRedirectionDevice,
      Address anAlertingDevice, String aLocalConnectionInfo, String aCause, Address aNetworkCalledDevice,
      Address anAssociatedCallingDevice) {
    // Element order follows the pairs: alertingDevice is written before callingDevice although it
    // is a later parameter, and networkCallingDevice near the end although it is an early one.
    return message("DeliveredEvent", "monitorCrossRefID", aMonitorCrossRefId, "connection", aConnection,
        "alertingDevice", anAlertingDevice, "callingDevice", aCallingDevice, "calledDevice", aCalledDevice,
        "lastRedirectionDevice", aLastRedirectionDevice, "localConnectionInfo", aLocalConnectionInfo, "cause", aCause,
        "networkCallingDevice", aNetworkCallingDevice, "networkCalledDevice", aNetworkCalledDevice,
        "associatedCallingDevice", anAssociatedCallingDevice);
  }

  public static CtiCall createEstablishedCall(String aMonitorCrossRefId, CallReference aConnection,
      Address aNetworkCallingDevice, Address aCallingDevice, Address aCalledDevice, Address aLastRedirectionDevice,
      Address anAnsweringDevice, String aLocalConnectionInfo, String aCause) {
    return message("EstablishedEvent", "monitorCrossRefID", aMonitorCrossRefId, "establishedConnection", aConnection,
        "answeringDevice", anAnsweringDevice, "callingDevice", aCallingDevice, "calledDevice", aCalledDevice,
        "lastRedirectionDevice", aLastRedirectionDevice, "localConnectionInfo", aLocalConnectionInfo, "cause", aCause,
        "networkCallingDevice", aNetworkCallingDevice);
  }

  public static CtiCall createClearedCall(String aMonitorCrossRefId, CallReference aDroppedConnection,
      String aCorrelatorData, Address aReleasingDevice, String aLocalConnectionInfo, String aCause) {
    return message("ConnectionClearedEvent", "monitorCrossRefID", aMonitorCrossRefId, "droppedConnection",
        aDroppedConnection, "releasingDevice", aReleasingDevice, "localConnectionInfo", aLocalConnectionInfo,
        "cause", aCause, "correlatorData", aCorrelatorData);
  }

  /**
   * A message named aName with one child per name/value pair: a String is its text, an Address a
   * deviceIdentifier, a CallReference a callID and deviceID. Null values are left out.
   */
  private static CtiCall message(String aName, Object... aNamesAndValues) {
    CtiCall call = CtiCall.create(aName);
    // The bound i + 1 < length keeps a trailing name without a value from being read; each step
    // consumes one pair.
    for (int i = 0; i + 1 < aNamesAndValues.length; i += 2) {
      // A null value matches none of the instanceof checks, so its pair writes nothing; the same
      // holds for a value of any other type.
      Object value = aNamesAndValues[i + 1];
      String name = (String) aNamesAndValues[i];
      if (value instanceof String) {
        call.add(call.getRoot(), name, (String) value);
      } else if (value instanceof Address) {
        // An Address becomes a name element wrapping a deviceIdentifier.
        device(call, call.add(call.getRoot(), name, null), "deviceIdentifier", (Address) value);
      } else if (value instanceof CallReference) {
        CallReference ref = (CallReference) value;
        Element connection = call.add(call.getRoot(), name, null);
        call.add(connection, "callID", ref.getCallId());
        // A reference with a null address still gets an empty deviceID element, and a null call id
        // leaves callID empty.
        device(call, connection, "deviceID", ref.getAddress());
      }
    }
    return call;
  }

  private static void device(CtiCall aCall, Element aParent, String aName, Address anAddress) {
    // A null address gives an empty element; typeOfNumber is set only when a type is present.
    Element device = aCall.add(aParent, aName, anAddress == null ? null : anAddress.getValue());
    if (anAddress != null && anAddress.getType() != null) {
      device.setAttribute("typeOfNumber", anAddress.getType());
    }
  }
}
