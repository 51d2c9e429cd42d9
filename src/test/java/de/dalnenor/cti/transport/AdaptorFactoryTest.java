/*
 * Tests the client side of AdaptorFactory against a plain ServerSocket that plays the CA. It
 * covers the connection string, the framing of the StartApplicationSession request, the order of
 * listener callbacks, the idle timeout, and failures on bad strings.
 */
package de.dalnenor.cti.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import de.dalnenor.cti.client.protocol.CtiEvent;
import de.dalnenor.cti.csta.CtiCall;
import de.dalnenor.cti.csta.TransportAdaptorException;
import de.dalnenor.cti.csta.call.CallFactory;

class AdaptorFactoryTest {

  /** Records what the adaptor reports, in order. */
  static class Recorder implements ConnectionListener {
    /**
     * Each callback records a name, so tests can assert the exact order.
     */
    final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    public void onMessage(CtiCall message) { seen.add(message.getName()); }
    public void onClose() { seen.add("close"); }
    public void onOpen() { seen.add("open"); }
    public void onConnected() { seen.add("connected"); }
    public void onDisconnected() { seen.add("disconnected"); }
    String next() throws InterruptedException { return seen.poll(5, TimeUnit.SECONDS); }
  }

  @Test
  void connectionStringOpensAnApplicationSessionInCstaFraming() throws Exception {
    Recorder listener = new Recorder();
    try (ServerSocket server = new ServerSocket(0)) {
      // The string has the port, '@', the host, then options. An option with an empty value such
      // as "x=" is accepted.
      TransportAdaptor adaptor = AdaptorFactory.createAdaptor(server.getLocalPort() + "@127.0.0.1;applicationID=app1;x=",
          listener, 0);
      try (Socket peer = server.accept()) {
        // connected is reported once the TCP link is up, before any session message.
        assertEquals("connected", listener.next());
        assertEquals("app1", adaptor.getApplicationId());
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] header = new byte[8];
        in.readFully(header);
        assertEquals(0, header[0]);
        assertEquals(0, header[1]);
        // The header is eight bytes: two zero bytes, a big-endian length at bytes 2 and 3, and a
        // four-character ASCII invoke id. The first request uses "0001".
        int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        assertEquals("0001", new String(header, 4, 4, "US-ASCII"));
        // The length counts the header too. A length of 200, for example, leaves 192 bytes of XML.
        byte[] xml = new byte[length - 8];
        in.readFully(xml);
        CtiCall request = CtiCall.parse(xml);
        assertEquals("app1", request.getValue("StartApplicationSession.applicationInfo.applicationID"));

        new CtiEvent("9999", CallFactory.createSystemStatus("normal")).write(peer.getOutputStream());
        new CtiEvent("0001", CallFactory.createStartApplicationSessionResponse()).write(peer.getOutputStream());
        assertEquals("SystemStatus", listener.next());
        assertEquals("open", listener.next());
        // An unasked SystemStatus with invoke id 9999 is passed on as a message. The session
        // response under "0001" first triggers onOpen and is then delivered itself.
        assertEquals("StartApplicationSessionPosResponse", listener.next());

        // The answer carries 9999, the invoke id of the SystemStatus it answers.
        adaptor.sendResponse(CallFactory.createSystemStatusResponse("normal"));
        CtiEvent answer = CtiEvent.read(in);
        assertEquals("9999", answer.getInvokeId());
        assertEquals("RequestSystemStatusResponse", answer.getCall().getName());
      }
      // When the peer socket closes, the listener gets disconnected and isConnected turns false.
      assertEquals("disconnected", listener.next());
      assertFalse(adaptor.isConnected());
    }
  }

  @Test
  void idleTimeoutClosesTheLink() throws Exception {
    Recorder listener = new Recorder();
    try (ServerSocket server = new ServerSocket(0)) {
      TransportAdaptor adaptor = AdaptorFactory.createAdaptor(
          server.getLocalPort() + "@127.0.0.1;csta.implicitAssociation=true", listener, 300);
      assertEquals("connected", listener.next());
      assertEquals("disconnected", listener.next());
      assertFalse(adaptor.isConnected());
    }
  }

  @Test
  void badAdaptorClassOrStringFails() {
    Recorder listener = new Recorder();
    assertThrows(TransportAdaptorException.class,
        () -> AdaptorFactory.createAdaptor("4711@localhost;csta.transportAdaptor=no.such.Adaptor", listener, 0));
    assertThrows(StringIndexOutOfBoundsException.class, () -> AdaptorFactory.createAdaptor("localhost", listener, 0));
    assertThrows(NumberFormatException.class, () -> AdaptorFactory.createAdaptor("port@localhost", listener, 0));
    assertTrue(listener.seen.isEmpty());
  }
}
