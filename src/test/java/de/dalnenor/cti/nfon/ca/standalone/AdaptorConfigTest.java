/*
 * Loads AdaptorConfig from the shipped properties file and from one with a non-numeric port. It
 * checks the parsed values, the shared instance that load registers, and what remains after a
 * failed load.
 */
package de.dalnenor.cti.nfon.ca.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptorConfigTest {

  @TempDir
  Path dir;

  @Test
  void shippedConfigLoads() throws Exception {
    AdaptorConfig config = new AdaptorConfig("config/ca_config.properties");
    config.load();
    // After load, this object is the one AdaptorConfig.getInstance returns, which
    // NfonServerAdaptor reads for the API base URL.
    assertSame(config, AdaptorConfig.getInstance());
    assertEquals(4711, config.getServerPort());
    assertFalse(config.isActivateAcse());
    // The shipped file keeps nfon_provider_base_url commented out, so it reads as null, and
    // NfonServerAdaptor then leaves the choice to NfonClient.
    assertNull(config.getProviderBaseUrl());
  }

  @Test
  void badPortStopsTheStartAndKeepsTheValuesReadBefore() throws Exception {
    Path badPort = dir.resolve("bad.properties");
    Files.writeString(badPort, "nfonapi_username=u\nserver_port=forty\nnfon_provider_base_url=\n");
    AdaptorConfig config = new AdaptorConfig(badPort.toString());
    Exception port = assertThrows(Exception.class, config::load);
    // The error names the failing key in quotes. The username read before the failure stays set on
    // the object.
    assertTrue(port.getMessage().contains("'server_port'"));
    assertEquals("u", config.getUsername());
  }
}
