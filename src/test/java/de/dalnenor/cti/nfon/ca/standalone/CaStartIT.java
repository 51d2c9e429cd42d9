/*
 * Launches target/ca-nfon.jar in a child JVM, working in a temporary folder and using the shipped
 * log4j config, then reads its combined output. With four arguments it must print its version line
 * and then open the given port. With too few arguments, or a settings file that is missing, it
 * must exit with status 255 and print the reason. The jar has to be built before these tests run.
 */
package de.dalnenor.cti.nfon.ca.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged jar as the README does.
 */
class CaStartIT {

  @TempDir
  Path workDir;

  private Process start(String... anArgs) throws Exception {
    // The log4j config is passed as an absolute path because the child works in the temporary
    // folder, where a relative path would not resolve.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dlog4j.configurationFile=" + new File("config/ca_nfon_log4j-config.xml").getAbsolutePath()));
    command.addAll(Arrays.asList(anArgs));
    // Merging stderr into stdout lets the test read the log lines in order from one stream.
    return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
  }

  private static String jar() {
    return new File("target/ca-nfon.jar").getAbsolutePath();
  }

  @Test
  void startsFromArgumentsWithItsVersion() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // The four arguments are username, password, port and a flag, instead of a settings file.
    Process ca = start("-jar", jar(), "demo", "secret", String.valueOf(port), "false");
    try (BufferedReader out = new BufferedReader(new InputStreamReader(ca.getInputStream(), StandardCharsets.UTF_8))) {
      // The version line and the port line must be the first two lines of output, so any earlier
      // line fails the test.
      assertTrue(out.readLine().contains("Loading 'CA NFON' -- Version: '1.0.0' -- Vendor: 'dalnenor'"));
      assertTrue(out.readLine().contains("ServerSocket on port " + port + " opened."));
    } finally {
      // The CA keeps running after it starts, so the process is destroyed once the lines have been
      // read.
      ca.destroy();
    }
  }

  @Test
  void wrongArgumentsOrSettingsExitWithMinusOne() throws Exception {
    // Two arguments are too few, so the CA prints its USAGE text and exits.
    Process usage = start("-jar", jar(), "demo", "secret");
    assertTrue(usage.waitFor(20, TimeUnit.SECONDS));
    assertEquals(255, usage.exitValue());
    assertTrue(new String(usage.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("USAGE"));

    // The settings file path resolves against the temporary working folder, where it does not
    // exist.
    Process missing = start("-Dnfon_ca_config=missing.properties", "-jar", jar());
    assertTrue(missing.waitFor(20, TimeUnit.SECONDS));
    assertEquals(255, missing.exitValue());
    assertTrue(new String(missing.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
        .contains("Unable to read properties from file 'missing.properties'"));
  }
}
