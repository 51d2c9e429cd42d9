/*
 * Holds the adaptor's startup settings read from a Java properties file. The constructor records
 * the file path and registers the object as the shared instance. load must run before the getters
 * return anything but their field defaults. Each read failure becomes an Exception whose message
 * names the file and the failed step.
 */
package de.dalnenor.cti.nfon.ca.standalone;

import java.io.FileInputStream;
import java.util.Properties;

public class AdaptorConfig {

  private String configFile;
  private String username = null;
  private String password = null;
  private int serverPort = -1;
  private boolean activateAcse = false;
  private String providerBaseUrl;
  /**
   * Every constructor call overwrites this field, so getInstance returns the most recently
   * constructed config, or null before any exists.
   */
  private static AdaptorConfig instance;
  public static final String NFONAPI_USERNAME = "nfonapi_username";
  public static final String NFONAPI_PWD = "nfonapi_pwd";
  public static final String SERVER_PORT = "server_port";
  public static final String ACTIVATE_ACSE = "activate_ACSE";
  public static final String NFON_PROVIDER_BASE_URL = "nfon_provider_base_url";

  public AdaptorConfig( String configFile ) {
    this.configFile = configFile;
    instance = this;
  }

  public static AdaptorConfig getInstance() {
    return instance;
  }
  /**
   * Missing keys give null for the username, password and provider URL, -1 for the port and false
   * for ACSE. A non-numeric server_port such as "80a" fails Integer.valueOf and is reported as an
   * unreadable property.
   */
  public void load() throws Exception {
    Properties props;

    props = new Properties();
    try (FileInputStream inStream = new FileInputStream(configFile) ) {
      props.load(inStream);
    } catch( Exception e ) {
      // The original exception is not attached, so only this message reaches the caller.
      throw new Exception(
              "Unable to read properties from file '" + configFile + "', unable to start CA.");
    }

    try {
      username = props.getProperty(NFONAPI_USERNAME);
    } catch( Exception e ) {
      throw new Exception(
              "Unable to read property '" + NFONAPI_USERNAME + "' from file '" + configFile + "', unable to start CA.");
    }
    try {
      password = props.getProperty(NFONAPI_PWD);
    } catch( Exception e ) {
      throw new Exception(
              "Unable to read property '" + NFONAPI_PWD + "' from file '" + configFile + "', unable to start CA.");
    }
    try {
      serverPort = Integer.valueOf(props.getProperty(SERVER_PORT,"-1"));
    } catch( Exception e ) {
      throw new Exception(
              "Unable to read property '" + SERVER_PORT + "' from file '" + configFile + "', unable to start CA.");
    }
    try {
      // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or an absent key
      // gives false.
      activateAcse = Boolean.valueOf(props.getProperty(ACTIVATE_ACSE));
    } catch( Exception e ) {
      throw new Exception(
              "Unable to read property '" + ACTIVATE_ACSE + "' from file '" + configFile + "', unable to start CA.");
    }
    // Unlike the reads above, this one is not wrapped, and a missing key simply leaves the URL
    // null.
    providerBaseUrl = props.getProperty(NFON_PROVIDER_BASE_URL);

  }
  public String getConfigFile() {
    return configFile;
  }
  public String getUsername() {
    return username;
  }
  public String getPassword() {
    return password;
  }
  public int getServerPort() {
    return serverPort;
  }
  public boolean isActivateAcse() {
    return activateAcse;
  }
  public String getProviderBaseUrl() {
    return providerBaseUrl;
  }
}
