/*
 * Installs or uninstalls the service from the command line. An install run takes three option
 * pairs, writes the API username, password and server port into the existing config file under the
 * install path, creates the log directory and, on Windows, runs the register batch script with its
 * output sent to a log file. An uninstall run only runs the deregister script on Windows and logs
 * to the temp directory. The install path and temp directory are read once from system properties
 * in the static initializer, so the install-path property must be set on the JVM command line
 * before main runs. applyOption fills static fields, and main then checks them before anything is
 * written.
 */
package de.dalnenor.cti.install;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallTool {

  private static final String REGISTER_LOG_NAME     = "ca_nfon_installer_register";
  private static final String DEREGISTER_LOG_NAME     = "ca_nfon_uninstaller_deregister";
  private static final String INSTALL_PATH_PROPERTY = "ilink_ca_install_path";
  private static final String APP_DIR_NAME          = "acme_CA_NFON";
  private static final String CONFIG_FILE_NAME      = "ca_config.properties";
  private static final String LOG4J_CONFIG_FILE_NAME= "ca_nfon_log4j-config.xml";
  private static final String SERVICE_DISPLAY_NAME  = "acme TeamCall CA NFON";
  private static final String REGISTER_SCRIPT_NAME = "registerService.bat";
  private static final String DEREGISTER_SCRIPT_NAME = "deregisterService.bat";
  private static final String LOG_DIR_NAME        = "log";
  private static final String BIN_DIR_NAME        = "bin";
  private static final String CONFIG_DIR_NAME     = "config";
  private static final String ACTIVATE_ACSE_KEY     = "activate_ACSE";
  private static final String USERNAME_KEY          = "nfonapi_username";
  private static final String PASSWORD_KEY          = "nfonapi_pwd";
  private static final String SERVER_PORT_KEY       = "server_port";
  
  /**
   * Set by applyOption from the -an, -ap and -sp options and null until given; a repeated option
   * overwrites the earlier value.
   */
  private static String apiUsername = null;
  private static String apiPassword = null;
  private static String serverPort  = null;

  private static String installPath = null;
  private static String tempDir = null;
 
  private static final Pattern CONFIG_LINE_PATTERN;
  static {
    installPath = System.getProperty(INSTALL_PATH_PROPERTY);
    tempDir = System.getProperty("java.io.tmpdir");
    // Matches a key=value line and captures the key, made of letters, digits, underscore, dot or
    // hyphen. Comment lines starting with # or ! and lines without '=' do not match, so they are
    // copied unchanged.
    CONFIG_LINE_PATTERN = Pattern.compile("^\\s*([A-Za-z0-9_.-]+)\\s*=.*$");
  }

  public static void main(String[] args) {
    try {
      // Install needs exactly seven arguments: "i" followed by three name/value pairs whose names
      // start with "-", e.g. i -an user -ap secret -sp 8080. Any other shape, such as a missing
      // value, falls through to the uninstall test or the usage exit.
      if (args.length == 7 && args[0].equals("i") /* install */
              && args[1].startsWith("-") && args[3].startsWith("-") && args[5].startsWith("-")) {

        System.out.println("Installing...\n");
        
        // Visits indexes 1, 3 and 5 as option names, each with the following argument as its
        // value, so the options may come in any order.
        for (int i = 1; i < 6; i += 2) {
          applyOption(args[i],args[i+1]);
        }
        
        // All three values must be present and non-empty. An unknown option name only prints a
        // warning, so a mistyped name leaves its field null and ends in the usage exit here.
        if (apiUsername != null && apiUsername.length() > 0
                && apiPassword != null && apiPassword.length() > 0
                && serverPort  != null && serverPort.length() > 0) {
          
          // The password is masked in console output.
          System.out.println("NFON API username:  " + apiUsername + "\n"
                   + "NFON API password:  " + "********" + "\n"
                   + "Server port:        " + serverPort + "\n");
          
          // set variables in config file
          Map <String,String> values = new HashMap<String, String> ();
          values.put(USERNAME_KEY,apiUsername);
          values.put(PASSWORD_KEY,apiPassword);
          values.put(SERVER_PORT_KEY, serverPort);
          // Only keys already present in the config file are rewritten; absent keys are not added.
          updateConfigFile(Paths.get(installPath + File.separator + CONFIG_DIR_NAME + File.separator + CONFIG_FILE_NAME), values);
          
          String 
            logDirPath    = installPath + File.separator + LOG_DIR_NAME;
          // mkdir creates only the last level, and its boolean result is ignored, so an existing
          // log directory is not an error.
          new File(logDirPath).mkdir();
          
          if (System.getProperty("os.name").indexOf("indows") != -1) {
           try {
              String
                scriptPath                = installPath + File.separator + BIN_DIR_NAME + File.separator + REGISTER_SCRIPT_NAME,
                logPath                   = logDirPath + File.separator + REGISTER_LOG_NAME + ".log";
              // The whole command after /c is wrapped in an extra pair of quotes. cmd strips that
              // outer pair and keeps the quotes around the script path and the log path, which may
              // contain spaces. The script's standard output is redirected into the log file.
              String[] command = new String[] { "cmd", "/c", "\"\"" + scriptPath + '\"' + " > " + "\"" + logPath + "\"" + '\"' };
              
              System.out.println("> " + String.join(" ", command));
              
              final Process process = Runtime.getRuntime().exec(command);
              final long timeout = 30;
              
              // Waits at most 30 seconds. A timeout or a non-zero exit code only prints an error
              // line, and the install is still reported as completed.
              if (process.waitFor(timeout, TimeUnit.SECONDS)) {
                int returnCode = process.exitValue();
                if (returnCode == 0) {
                  System.out.println("--> returns " + returnCode);
                } else {
                  System.out.println("--> ERROR: returns " + returnCode);
                }
              } else {
                System.out.println("--> ERROR: timed out after " + timeout + " seconds");
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          
          System.out.println("Installation completed\n");
        } else {
          
          printUsageAndExit();
        }
      } else if (args.length == 1 && args[0].equals("u")) {               /* uninstall */
        System.out.println("Uninstalling CA NFON\n");
        if (System.getProperty("os.name").indexOf("indows") != -1) {
          File
          dir = new File(installPath);
          // The deregister log goes to the temp directory rather than under the install path;
          // ".log" is appended when the command is built.
          String logPath = tempDir + File.separator + DEREGISTER_LOG_NAME;
          File binDir                   = new File(dir, BIN_DIR_NAME);
          File deregisterService        = new File(binDir, DEREGISTER_SCRIPT_NAME);
          try {
            String[] command = new String[] { "cmd", "/c", "\"\"" + deregisterService.getPath () + '\"' + " > " + "\"" + logPath + ".log" + "\"" + '\"' };

            System.out.println("> " + String.join(" ", command));

            final Process process = Runtime.getRuntime ().exec (command);
            final long timeout = 30;

            if (process.waitFor (timeout, TimeUnit.SECONDS)) {
              int returnCode = process.exitValue ();
              if (returnCode == 0) {
                System.out.println("--> returns " + returnCode);
              } else {
                System.out.println("--> ERROR: returns " + returnCode);
              }
            } else {
              System.out.println("--> ERROR: timed out after " + timeout + " seconds");
            }
          } catch (Exception e) {
            e.printStackTrace ();
          }
        }

        System.out.println("Uninstallation completed\n");
      } else {
        printUsageAndExit();
      }
    } catch (Exception e) {
      e.printStackTrace();
      // A failed install or uninstall ends with the same status as wrong arguments.
      System.exit(-1);
    }
  }


  // ========================  private ========================


  private static void printUsageAndExit() {
    // Does not return, because System.exit ends the JVM, so callers need no code after the call.
    System.err.println("USAGE: CANodeInstallTool [i|u] <options>\n"
      + "  i install (required options: -an, -ap, -sp)\n"
      + "  u uninstall\n"
      + "OPTIONS:\n"
      + "  -an   NFON API username\n"
      + "  -ap   NFON API password\n"
      + "  -sp   server port\n");
    System.exit(-1);
  }


  /**
   * Stores one option value by exact, case-sensitive name. Unknown names are reported on stderr
   * and otherwise ignored, and the resulting missing value is caught by the non-empty check in
   * main.
   */
  private static void applyOption(String anArgName, String anArgValue) {
    
    if (anArgName.equals("-an")) {
      apiUsername = anArgValue;
    } else if (anArgName.equals("-ap")) {
      apiPassword = anArgValue;
    } else if (anArgName.equals("-sp")) {
      serverPort = anArgValue;
    } else {
      System.err.println("CANodeInstallTool: Unknown command line option " + anArgName);
    }
  }

  /**
   * updates the values of the given keys in the config file "path";
   * keys that are not yet configured in the file are left out
   *
   * @param path   the path to the config.properties file
   * @param values Map containing key-value pairs to update
   * @throws IOException if an I/O error occurs
   */
  public static void updateConfigFile (Path path, Map<String, String> values) throws IOException {

    // readAllLines decodes the file as UTF-8, so bytes that are invalid in UTF-8 make this throw.
    List<String> lines = Files.readAllLines (path);
    List<String> replaced = new ArrayList<String> (lines.size ());

    for (String line : lines) {

      Matcher m = CONFIG_LINE_PATTERN.matcher (line);

      if (m.matches ()) {

        String key = m.group (1);

        // Every line carrying the key is rewritten, so a key that appears twice gets the new value
        // twice. Keys absent from the file are never appended.
        if (values.containsKey (key)) {

          // The rewritten line drops surrounding spaces. For example, "  server_port = 80" becomes
          // "server_port=8080". The value is escaped so that Properties.load reads it as given.
          line = key + "=" + escapeValue (values.get (key));
          replaced.add (line);
          continue;
        }
      }

      replaced.add (line);
    }

    // The temp file is created next to the target so the move stays on one file system. Writing it
    // completely first means the config file ends up with either the old or the full new content.
    Path temp = Files.createTempFile (path.toAbsolutePath ().getParent (), "config", ".tmp");
    Files.write (temp, replaced);
    Files.move (temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * Escapes a value for a properties file, which Properties.load reads as ISO 8859-1: each
   * backslash is doubled and each character beyond ASCII becomes a unicode escape.
   */
  private static String escapeValue (String aValue) {
    StringBuilder escaped = new StringBuilder ();
    for (char c : aValue.toCharArray ()) {
      if (c == '\\') {
        escaped.append ("\\\\");
      } else if (c > 0x7e) {
        escaped.append (String.format ("\\u%04x", (int) c));
      } else {
        escaped.append (c);
      }
    }
    return escaped.toString ();
  }

    /**
     * This method removes a file and also recursively deletes
     * all subdirectories and files.
     */
    public static boolean deleteRecursively(File aFile) {

      // Empties a directory depth first before deleting the directory itself. The first failure
      // stops the walk and returns false, leaving the remaining entries in place.
      if (aFile.isDirectory()) {
        String[] children = aFile.list();
        for (int i = 0; i < children.length; i++) {
            if (!deleteRecursively(new File(aFile, children[i]))) {
                return false;
            }
        }
      }
      // The directory is now empty so delete it
      return aFile.delete();
    }

}
