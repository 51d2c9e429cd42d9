/*
 * Checks the CSTA wire format and CtiCall's path lookup. An event built by CallFactory is written
 * into a frame, the frame's length field is checked, and the frame is read back through
 * CtiEvent.read. A namespaced XML request is parsed and read by dotted path, from its root element
 * down. Frames with bad XML, or that stop early, must throw.
 */
package de.dalnenor.cti.csta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import de.dalnenor.cti.client.protocol.CtiEvent;
import de.dalnenor.cti.csta.call.Address;
import de.dalnenor.cti.csta.call.CallFactory;
import de.dalnenor.cti.csta.call.CallReference;

class CtiCallTest {

  @Test
  void eventSurvivesTheWireWithItsConnectionAndValues() throws Exception {
    Address device = new Address("201", "dialingNumber");
    // The assertions below show where each argument lands: the first as monitorCrossRefID, the
    // CallReference's id and device as the call reference and address, and the last as the cause.
    CtiCall cleared = CallFactory.createClearedCall("201", new CallReference("100", device), null, device, "null",
        "normalClearing");
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    new CtiEvent("9999", cleared).write(wire);
    byte[] frame = wire.toByteArray();
    // Bytes 2 and 3 hold a big-endian length that counts the whole frame, header included. For
    // example, 0x01 and 0x2C give (1 << 8) | 44 = 300.
    assertEquals(frame.length, ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF));

    CtiEvent read = CtiEvent.read(new DataInputStream(new ByteArrayInputStream(frame)));
    CtiCall call = read.getCall();
    assertEquals("9999", read.getInvokeId());
    assertEquals("ConnectionClearedEvent", call.getName());
    assertEquals("normalClearing", call.getValue("ConnectionClearedEvent.cause"));
    assertEquals("201", call.getValue("ConnectionClearedEvent.monitorCrossRefID"));
    assertEquals("100", call.getCallReferenceId());
    assertEquals("201", call.getAddressValue());
    assertEquals("dialingNumber", call.getAddressType());
    // A missing element reads as null, and so does a path under a root name other than the call's
    // own.
    assertNull(call.getValue("ConnectionClearedEvent.correlatorData"));
    assertNull(call.getValue("OtherEvent.cause"));
  }

  @Test
  void clientRequestsAreReadByPath() throws Exception {
    CtiCall request = CtiCall.parse(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<ClearConnection xmlns=\"" + CtiCall.NAMESPACE + "\"><connectionToBeCleared><callID>105</callID>"
        + "<deviceID>202</deviceID></connectionToBeCleared></ClearConnection>").getBytes(StandardCharsets.UTF_8));
    assertEquals("105", request.getValue("ClearConnection.connectionToBeCleared.callID"));
    assertEquals("202", request.getValue("ClearConnection.connectionToBeCleared.deviceID"));
    // A parsed request has no address, so its address type reads as null instead of throwing.
    assertNull(request.getAddressType());
  }

  @Test
  void brokenFramesAreRefused() throws Exception {
    // The declared length of 11 matches the 11 bytes given: four length bytes, the invoke id
    // "0001", then "abc". Framing therefore succeeds, and the failure comes from the XML as a
    // CstaException.
    byte[] notXml = { 0, 0, 0, 11, '0', '0', '0', '1', 'a', 'b', 'c' };
    assertThrows(CstaException.class, () -> CtiEvent.read(new DataInputStream(new ByteArrayInputStream(notXml))));
    // The stream ends after 6 bytes, inside the four-byte invoke id. DataInputStream runs out and
    // throws EOFException before any parsing starts.
    byte[] cut = { 0, 0, 0, 50, '0', '0' };
    assertThrows(EOFException.class, () -> CtiEvent.read(new DataInputStream(new ByteArrayInputStream(cut))));
  }
}
