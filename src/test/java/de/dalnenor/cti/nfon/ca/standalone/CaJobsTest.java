/*
 * Runs CSTA jobs end to end against one shared CA, which a single @BeforeAll starts against an
 * NfonApiStub server. Tests run in @Order sequence and share the CA, its TokenManager and the
 * ExtensionRegistry. Each test depends on the previous one leaving no session open, because a
 * second client is refused while one is connected. The last test shuts the CA down.
 */
package de.dalnenor.cti.nfon.ca.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import de.dalnenor.cti.csta.CtiCall;
import de.dalnenor.cti.transport.AdaptorFactory;
import de.dalnenor.cti.transport.ConnectionListener;
import de.dalnenor.cti.transport.TransportAdaptor;
import de.dalnenor.nfon.ExtensionInfo;
import de.dalnenor.nfon.ExtensionRegistry;
import de.dalnenor.nfon.TokenManager;
import stubs.NfonApiStub;

/**
 * The CSTA jobs end to end: the CA started through CAStarterLicenced.main from a settings file
 * that points at the NFON API stand-in, a client through AdaptorFactory.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CaJobsTest {

  static NfonApiStub nfon;
  static int ctiPort;
  /**
   * Each Client adds itself here in its constructor, so leaveAll can close it even after a failed
   * assertion.
   */
  static final List<Client> clients = new ArrayList<>();

  @BeforeAll
  static void startCa(@TempDir Path dir) throws Exception {
    // a token lifetime just over TokenManager's one-minute margin: refreshed every two seconds
    nfon = NfonApiStub.start(0, "demo", "secret", "c100", 62, Path.of("stubs/extensions.json"));
    // Binding port 0 and closing the socket finds a port the CA can then listen on.
    try (ServerSocket free = new ServerSocket(0)) {
      ctiPort = free.getLocalPort();
    }
    Path config = dir.resolve("ca_config.properties");
    Files.writeString(config, "nfonapi_username=demo\nnfonapi_pwd=secret\nserver_port=" + ctiPort
        + "\nactivate_ACSE=false\nnfon_provider_base_url=http://127.0.0.1:" + nfon.getPort() + "\n");
    // With no arguments, CAStarterLicenced.main reads its settings from the file that this
    // property names.
    System.setProperty("nfon_ca_config", config.toString());
    // main returns while the CA keeps serving. Its accept loop runs on the CANFONThread thread,
    // which the last test expects to end.
    CAStarterLicenced.main(new String[0]);
  }

  /** A failed test leaves no client behind to block the next one. */
  @AfterEach
  void leaveAll() throws InterruptedException {
    for (Client client : clients) {
      client.leave();
    }
    // Clearing the list means a closed client is not closed again after the next test.
    clients.clear();
  }

  @AfterAll
  static void stopNfon() {
    nfon.stop();
  }

  /** A CSTA client that queues what it receives. */
  static class Client implements ConnectionListener {
    /**
     * Every incoming call is queued, so expect can wait for the next one with a timeout.
     */
    final BlockingQueue<CtiCall> received = new LinkedBlockingQueue<>();
    final CountDownLatch opened = new CountDownLatch(1);
    final CountDownLatch disconnected = new CountDownLatch(1);
    final TransportAdaptor adaptor;

    Client(String anOption) throws Exception {
      // The string is the port, '@', the host, then ';'-separated options. With no extra option
      // the client opens an application session. With csta.implicitAssociation=true it skips the
      // session, as the first test shows by receiving SystemStatus instead of the session
      // response.
      adaptor = AdaptorFactory.createAdaptor(ctiPort + "@127.0.0.1;applicationID=test;" + anOption, this, 0);
      clients.add(this);
    }

    public void onMessage(CtiCall message) { received.add(message); }
    public void onClose() { }
    public void onOpen() { opened.countDown(); }
    public void onConnected() { }
    public void onDisconnected() { disconnected.countDown(); }

    CtiCall expect(String aName) throws InterruptedException {
      CtiCall call = received.poll(15, TimeUnit.SECONDS);
      // After 15 seconds without a message, call is null. The assertion then compares the expected
      // name with null and prints the call as its message.
      assertEquals(aName, call == null ? null : call.getName(), String.valueOf(call));
      return call;
    }

    void expectError(String anError) throws InterruptedException {
      // Refusals arrive as CSTAErrorCode, whose operation element carries the error's name.
      assertEquals(anError, expect("CSTAErrorCode").getValue("CSTAErrorCode.operation"));
    }

    /** Sends a request, aBody being the XML inside its root element. */
    void send(String aName, String aBody) throws Exception {
      // The body is wrapped in a root element in the CSTA namespace and parsed before sending, so
      // malformed XML fails here.
      adaptor.sendRequest(CtiCall.parse(("<" + aName + " xmlns=\"" + CtiCall.NAMESPACE + "\">" + aBody + "</" + aName + ">")
          .getBytes(StandardCharsets.UTF_8)));
    }

    void monitor(String aDevice) throws Exception {
      send("MonitorStart", "<monitorObject><deviceObject>" + aDevice + "</deviceObject></monitorObject>");
      // The CA answers with the device number itself as monitorCrossRefID, and MonitorStop later
      // uses that number.
      assertEquals(aDevice, expect("MonitorStartResponse").getValue("MonitorStartResponse.monitorCrossRefID"));
    }

    /** Leaves, and gives the CA a moment to free its dispatcher. */
    void leave() throws InterruptedException {
      adaptor.close();
      Thread.sleep(300);
    }
  }

  static Client openSession() throws Exception {
    Client client = new Client("");
    // onOpen fires when the session response arrives, and that response must then be the first
    // message queued.
    assertTrue(client.opened.await(15, TimeUnit.SECONDS));
    client.expect("StartApplicationSessionPosResponse");
    return client;
  }

  @Test
  @Order(1)
  void applicationSessionSystemStatusAndUnknownRequest() throws Exception {
    Client client = openSession();
    client.send("RequestSystemStatus", "");
    assertEquals("normal", client.expect("RequestSystemStatusResponse").getValue("RequestSystemStatusResponse.systemStatus"));
    client.send("SnapshotDevice", "<snapshotObject>201</snapshotObject>");
    // The CA answers SnapshotDevice with a notSupported error, not a response.
    client.expectError("notSupported");
    client.leave();

    Client silent = new Client("csta.implicitAssociation=true");
    // This second client can connect only because the first one's leave freed the single client
    // slot. Without a session it receives SystemStatus unasked.
    assertEquals("normal", silent.expect("SystemStatus").getValue("SystemStatus.systemStatus"));
  }

  @Test
  @Order(2)
  void monitorStartAndStop() throws Exception {
    // Polls up to ten seconds, 100 times at 100 ms, until the registry shows 204 offline. The
    // DeviceOutOfService answer below therefore does not depend on how fast the CA loaded its line
    // states.
    awaitLineState("204", ExtensionInfo.STATUS_OFFLINE);
    Client client = openSession();
    client.monitor("201");
    client.send("MonitorStart", "<monitorObject><deviceObject>299</deviceObject></monitorObject>");
    // 299 is unknown and gets invalidMonitorObject. 204 is known but offline and gets
    // DeviceOutOfService.
    client.expectError("invalidMonitorObject");
    client.send("MonitorStart", "<monitorObject><deviceObject>204</deviceObject></monitorObject>");
    client.expectError("DeviceOutOfService");
    client.send("MonitorStop", "<monitorCrossRefID>201</monitorCrossRefID>");
    client.expect("MonitorStopResponse");
  }

  @Test
  @Order(3)
  void makeCallAndClearConnection() throws Exception {
    Client client = openSession();
    client.monitor("201");
    client.send("MakeCall", "<callingDevice>201</callingDevice><calledDirectoryNumber>+4930123456</calledDirectoryNumber>");
    String callId = client.expect("MakeCallResponse").getValue("MakeCallResponse.callingDevice.callID");
    // The response's call ID must be the call reference of the first event. The events after it
    // must come in exactly this order.
    assertEquals(callId, client.expect("ServiceInitiatedEvent").getCallReferenceId());
    client.expect("OriginatedEvent");
    client.expect("DeliveredEvent");
    client.expect("EstablishedEvent");

    client.send("ClearConnection", clear(callId, "201"));
    client.expect("ClearConnectionResponse");
    CtiCall cleared = client.expect("ConnectionClearedEvent");
    assertEquals(callId, cleared.getCallReferenceId());
    assertEquals("normalClearing", cleared.getValue("ConnectionClearedEvent.cause"));
    // Nothing else may arrive within 1.5 seconds, so the clear produces exactly one
    // ConnectionClearedEvent.
    assertNull(client.received.poll(1500, TimeUnit.MILLISECONDS));

    client.send("MakeCall", "<callingDevice>203</callingDevice><calledDirectoryNumber>201</calledDirectoryNumber>");
    // 203 has not been monitored by this session. MakeCall from it gets invalidCallingDevice, and
    // a ClearConnection naming it gets invalidDeviceID.
    client.expectError("invalidCallingDevice");
    client.send("ClearConnection", clear(callId, "203"));
    client.expectError("invalidDeviceID");
  }

  @Test
  @Order(4)
  void inboundCallEvents() throws Exception {
    Client client = openSession();
    client.monitor("202");
    // Starts an inbound call to 202 on the NfonApiStub server and returns its uuid, which hangup
    // takes later.
    String uuid = nfon.call("+4930999", "global", "202", "c100", "202");
    CtiCall delivered = client.expect("DeliveredEvent");
    // A ringing inbound call reports its local connection as alerting.
    assertEquals("alerting", delivered.getValue("DeliveredEvent.localConnectionInfo"));
    client.expect("EstablishedEvent");
    assertTrue(nfon.hangup(uuid));
    // The cleared event carries the same call reference as the delivered event, so one ID follows
    // the call through all its events.
    assertEquals(delivered.getCallReferenceId(), client.expect("ConnectionClearedEvent").getCallReferenceId());
    assertNull(client.received.poll(1500, TimeUnit.MILLISECONDS));
  }

  @Test
  @Order(5)
  void oneClientAtATime() throws Exception {
    Client first = openSession();
    Client second = new Client("csta.implicitAssociation=true");
    assertTrue(second.disconnected.await(15, TimeUnit.SECONDS), "second client refused");
    // The refused client receives nothing at all, not even SystemStatus. Once the first client
    // leaves, a new session opens.
    assertTrue(second.received.isEmpty());
    first.leave();
    openSession();
  }

  @Test
  @Order(6)
  void tokenIsRefreshedAndA401IsRetried() throws Exception {
    // The null arguments still yield the TokenManager that the running CA uses, and this test
    // depends on that shared instance.
    TokenManager tokens = TokenManager.getInstance(null, null, null, null);
    String before = tokens.getAccessToken();
    // Polls up to ten seconds for a new token. With refreshes about two seconds apart, that allows
    // several refresh rounds.
    for (int i = 0; i < 100 && before.equals(tokens.getAccessToken()); i++) {
      Thread.sleep(100);
    }
    assertNotEquals(before, tokens.getAccessToken());

    Client client = openSession();
    client.monitor("201");
    // This token is one the API refuses. MakeCall can only get its response if the client meets
    // the 401 by refreshing and retrying.
    tokens.setAccessToken("revoked");
    client.send("MakeCall", "<callingDevice>201</callingDevice><calledDirectoryNumber>4930777</calledDirectoryNumber>");
    String callId = client.expect("MakeCallResponse").getValue("MakeCallResponse.callingDevice.callID");
    client.send("ClearConnection", clear(callId, "201"));
    CtiCall next;
    do {
      next = client.received.poll(15, TimeUnit.SECONDS);
    } while (next != null && !next.getName().equals("ClearConnectionResponse"));
    assertTrue(next != null, "ClearConnectionResponse");
  }

  @Test
  @Order(7)
  void shutdownClosesThePortAndStopsTheNfonClient() throws Exception {
    Client client = openSession();
    CAStarterLicenced.shutdownCA(new String[0]);
    assertTrue(client.disconnected.await(5, TimeUnit.SECONDS));
    // The pause gives the threads time to end after the client sees the disconnect.
    Thread.sleep(500);
    assertFalse(threadAlive("CANFONThread"), "accept loop ended");
    // With the listening socket closed, a new connection is refused.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", ctiPort).close());
    assertFalse(threadAlive("NFON-EventWorker"));
  }

  private static boolean threadAlive(String aName) {
    // Checks every live thread in the JVM by name.
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(aName) && t.isAlive());
  }

  private static String clear(String aCallId, String aDevice) {
    return "<connectionToBeCleared><callID>" + aCallId + "</callID><deviceID>" + aDevice + "</deviceID></connectionToBeCleared>";
  }

  private static void awaitLineState(String aNumber, String aState) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      ExtensionInfo info = ExtensionRegistry.getInstance().findByExtensionNumber(aNumber);
      if (info != null && aState.equals(info.getStatus())) {
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError(aNumber + " never became " + aState);
  }
}
