/*
 * Tests InstallTool. The install command rewrites the copied config/ca_config.properties in the
 * folder named by the ilink_ca_install_path property and creates a log folder. updateConfigFile
 * rewrites only keys that are already present. Written values must load back through AdaptorConfig
 * unchanged, and a missing config file must end the process with an error status.
 */
package de.dalnenor.cti.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalnenor.cti.nfon.ca.standalone.AdaptorConfig;

class InstallToolTest {

  @TempDir
  static Path installFolder;

  /** InstallTool reads it once, when it is loaded. */
  @BeforeAll
  static void setInstallPath() {
    System.setProperty("ilink_ca_install_path", installFolder.toString());
  }

  @Test
  void installWritesTheValuesInPlaceAndMakesTheLogFolder() throws Exception {
    Path config = installFolder.resolve("config/ca_config.properties");
    Files.createDirectories(config.getParent());
    // The source path is relative, so the test must run from the project root, where the shipped
    // config lives.
    Files.copy(Path.of("config/ca_config.properties"), config);
    List<String> before = Files.readAllLines(config);
    // "i" selects install. The assertions map -sp to server_port, -an to nfonapi_username and -ap
    // to nfonapi_pwd. "p=ss" checks that a value containing '=' is kept whole.
    InstallTool.main(new String[] { "i", "-sp", "4800", "-an", "tenant", "-ap", "p=ss" });

    List<String> after = Files.readAllLines(config);
    // The line count is unchanged, so values are replaced in place and no lines are appended.
    assertEquals(before.size(), after.size());
    assertTrue(after.contains("nfonapi_username=tenant"));
    assertTrue(after.contains("nfonapi_pwd=p=ss"));
    assertTrue(after.contains("server_port=4800"));
    // Keys that were not passed keep their shipped values, and commented-out lines stay commented.
    assertTrue(after.contains("activate_ACSE=false"));
    assertTrue(after.contains("#nfon_provider_base_url=http://127.0.0.1:8089"));
    assertTrue(Files.isDirectory(installFolder.resolve("log")));
  }

  @Test
  void onlyKeysAlreadyInTheFileChange() throws Exception {
    Path file = installFolder.resolve("other.properties");
    Files.write(file, List.of("# server_port=1", "  server_port = 80", "other=x"));
    InstallTool.updateConfigFile(file, Map.of("server_port", "8080", "nfonapi_pwd", "new"));
    // The comment line stays as it is even though it names server_port. The indented "
    // server_port = 80" becomes "server_port=8080" without its spaces. nfonapi_pwd is not added,
    // because the file lacks that key.
    assertEquals(List.of("# server_port=1", "server_port=8080", "other=x"), Files.readAllLines(file));
  }

  @Test
  void aPasswordWithABackslashOrAnUmlautLoadsAsEntered() throws Exception {
    Path file = installFolder.resolve("escaped.properties");
    Files.write(file, List.of("nfonapi_pwd=old"));
    // The value holds one backslash and a ü. Whatever form updateConfigFile writes must read back
    // through AdaptorConfig as the same string.
    InstallTool.updateConfigFile(file, Map.of("nfonapi_pwd", "se\\cr\u00fct"));
    AdaptorConfig config = new AdaptorConfig(file.toString());
    config.load();
    assertEquals("se\\cr\u00fct", config.getPassword());
  }

  @Test
  void installWithoutAConfigFileExitsWithAnError() throws Exception {
    // A separate JVM is needed because InstallTool ends the process, and it reads the install path
    // only once per JVM, here pointed at a folder that does not exist. The classpath is
    // target/classes, so the classes must be compiled first.
    Process install = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dilink_ca_install_path=" + installFolder.resolve("missing"), "-cp", "target/classes",
        InstallTool.class.getName(), "i", "-an", "demo", "-ap", "secret", "-sp", "4711")
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // 255 is how an exit status of -1 reads back once it is cut to its low eight bits.
    assertEquals(255, install.waitFor());
  }
}
