/*
 * Checks that CallRegistry and CallIdMapper stay in step. Adding a call under a key such as
 * "201@c100" gives it a CSTA call id. Removing one call drops only that call's two mappings.
 * Removing all calls for a key drops that key's mappings, while other keys keep theirs.
 */
package de.dalnenor.nfon.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CallRegistryTest {

  /**
   * Only the uuid is set; it is the NFON call id that the mappings use.
   */
  private static CallRecord call(String aUuid) {
    CallRecord record = new CallRecord();
    record.setUuid(aUuid);
    return record;
  }

  @Test
  void callsAndTheirIdMappingsComeAndGoTogether() {
    CallRegistry registry = CallRegistry.getInstance();
    CallIdMapper ids = CallIdMapper.getInstance();
    registry.addCall("201@c100", call("a"));
    registry.addCall("201@c100", call("b"));
    registry.addCall("202@c100", call("c"));

    String idA = ids.getCstaCallId("201@c100", "a");
    String idB = ids.getCstaCallId("201@c100", "b");
    // Each call added under the same key gets its own CSTA id.
    assertNotEquals(idA, idB);
    assertEquals("a", ids.getNfonCallId("201@c100", idA));
    // Lookups are scoped by key, so the same id under another key finds nothing.
    assertNull(ids.getNfonCallId("202@c100", idA));

    registry.removeCall("201@c100", "a");
    assertNull(registry.findCall("201@c100", "a"));
    assertNull(ids.getCstaCallId("201@c100", "a"));
    assertNull(ids.getNfonCallId("201@c100", idA));
    // Removing "a" leaves the mapping for "b" under the same key intact.
    assertEquals("b", ids.getNfonCallId("201@c100", idB));

    registry.removeAllCalls("201@c100");
    assertFalse(registry.hasCalls("201@c100"));
    assertNull(ids.getNfonCallId("201@c100", idB));
    // Clearing "201@c100" leaves the call under "202@c100" registered.
    assertTrue(registry.hasCalls("202@c100"));
  }
}
