/*
 * Tests that the call event mapper turns NFON call messages for one extension into CTI events. The
 * tests build each message as JSON in which only uuid, extension, direction and state vary. The
 * first test follows an inbound call through ring, answer and hangup. It checks that repeated ring
 * or hangup messages, and a hangup for a uuid never seen, map to null, and that every event of one
 * call carries the same call reference id. The second test follows an outbound call from
 * caller-dial to ring. It then covers a call whose caller-dial never arrives: its first dial still
 * gives an OriginatedEvent, under an id that CallIdMapper returns for the key "201@c100".
 */
package de.dalnenor.nfon.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import de.dalnenor.cti.client.protocol.CtiEvent;
import de.dalnenor.nfon.message.CallMessage;

class CallEventMapperTest {

  /**
   * JUnit Jupiter creates a new test instance for each test method by default, so each test gets
   * its own mapper.
   */
  private final CallEventMapper mapper = new CallEventMapper();

  /**
   * The caller is fixed to 4930123 in the global context, the callee to 202 and the customer to
   * c100. Arguments are pasted into the JSON unescaped, so they must not contain quotes or
   * backslashes.
   */
  private CtiEvent map(String aUuid, String anExtension, String aDirection, String aState) {
    return mapper.mapToEvent(anExtension, new CallMessage("{\"uuid\":\"" + aUuid + "\",\"caller\":\"4930123\","
        + "\"caller_context\":\"global\",\"callee\":\"202\",\"callee_context\":\"c100\",\"state\":\"" + aState
        + "\",\"extension\":\"" + anExtension + "\",\"customer\":\"c100\",\"direction\":\"" + aDirection + "\"}"));
  }

  /**
   * A suppressed event is null, so assertEquals fails with a readable message instead of a
   * NullPointerException.
   */
  private static String name(CtiEvent anEvent) {
    return anEvent == null ? null : anEvent.getCall().getName();
  }

  @Test
  void inboundCallRingsOnceThenAnswersAndHangsUpOnce() {
    CtiEvent delivered = map("in-1", "202", "inbound", "ring");
    assertEquals("DeliveredEvent", name(delivered));
    assertEquals("alerting", delivered.getCall().getValue("DeliveredEvent.localConnectionInfo"));
    assertEquals("202", delivered.getCall().getAddressValue());
    // A second ring for the same uuid gives no event, so DeliveredEvent is reported once per call.
    assertNull(map("in-1", "202", "inbound", "ring"));

    CtiEvent established = map("in-1", "202", "inbound", "answer");
    assertEquals("EstablishedEvent", name(established));
    // Events of one call must carry the reference id assigned at its first event.
    assertEquals(delivered.getCall().getCallReferenceId(), established.getCall().getCallReferenceId());

    CtiEvent cleared = map("in-1", "202", "inbound", "hangup");
    assertEquals("normalClearing", cleared.getCall().getValue("ConnectionClearedEvent.cause"));
    assertEquals(delivered.getCall().getCallReferenceId(), cleared.getCall().getCallReferenceId());
    assertNull(map("in-1", "202", "inbound", "hangup"));
    assertNull(map("never-seen", "202", "inbound", "hangup"));
  }

  @Test
  void outboundCallMakesUpForAMissedCallerDial() {
    CtiEvent initiated = map("out-1", "201", "outbound", "caller-dial");
    assertEquals("ServiceInitiatedEvent", name(initiated));
    assertEquals("201", initiated.getCall().getAddressValue());
    // A repeated caller-dial is suppressed, just as a repeated ring is.
    assertNull(map("out-1", "201", "outbound", "caller-dial"));
    assertEquals("OriginatedEvent", name(map("out-1", "201", "outbound", "dial")));
    CtiEvent delivered = map("out-1", "201", "outbound", "ring");
    // Outbound ring reports "connected", while the inbound ring above reports "alerting".
    assertEquals("connected", delivered.getCall().getValue("DeliveredEvent.localConnectionInfo"));
    assertEquals(initiated.getCall().getCallReferenceId(), delivered.getCall().getCallReferenceId());

    // caller-dial never came: the first dial registers the call under a new id
    CtiEvent originated = map("out-2", "201", "outbound", "dial");
    assertEquals("OriginatedEvent", name(originated));
    assertNotEquals(initiated.getCall().getCallReferenceId(), originated.getCall().getCallReferenceId());
    // The key is the extension "201" joined with the message's customer "c100".
    assertEquals(originated.getCall().getCallReferenceId(),
        CallIdMapper.getInstance().getCstaCallId("201@c100", "out-2"));
  }
}
