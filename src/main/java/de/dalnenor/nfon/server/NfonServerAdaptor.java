package de.dalnenor.nfon.server;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.dalnenor.connector.listener.ConnectionStatusHandler;
import de.dalnenor.connector.listener.EventHandler;
import de.dalnenor.cti.client.protocol.CtiEvent;
import de.dalnenor.cti.client.protocol.CtiRequest;
import de.dalnenor.cti.csta.CtiCall;
import de.dalnenor.cti.csta.call.CallNames;
import de.dalnenor.cti.nfon.ca.standalone.AdaptorConfig;
import de.dalnenor.cti.nfon.ca.standalone.CAStarterLicenced;
import de.dalnenor.nfon.ExtensionInfo;
import de.dalnenor.nfon.ExtensionRegistry;
import de.dalnenor.nfon.MonitorRegistry;
import de.dalnenor.nfon.NfonClient;
import de.dalnenor.nfon.event.CallEventMapper;
import de.dalnenor.nfon.message.CallMessage;
import de.dalnenor.nfon.message.LineMessage;

/**
 * Bridges the CADispatcher and the NFON API client: runs the dispatcher's CSTA requests on the
 * NfonClient, and passes the client's status and NFON events on to the dispatcher.
 */
public class NfonServerAdaptor implements ConnectionStatusHandler, EventHandler {

  private static final Logger LOG = LogManager.getLogger(NfonServerAdaptor.class);

  private final NfonClient nfonClient;
  private final CallEventMapper callEventMapper = new CallEventMapper();
  private de.dalnenor.handler.api.ConnectionStatusHandler statusHandler;
  private de.dalnenor.handler.api.EventHandler eventHandler;
  private volatile boolean connected = false;

  /**
   * The NFON API base URL comes from the loaded AdaptorConfig, else NfonClient's default.
   */
  public NfonServerAdaptor(String aUsername, String aPassword) {
    AdaptorConfig config = AdaptorConfig.getInstance();
    nfonClient = NfonClient.getInstance(config == null ? null : config.getProviderBaseUrl(), aUsername, aPassword);
    if (CAStarterLicenced.getVersion() != null) {
      nfonClient.setVersion(CAStarterLicenced.getVersion());
    }
  }

  /** Stores the handlers and starts the NFON client, which reports back through this adaptor. */
  public void setHandlers(de.dalnenor.handler.api.ConnectionStatusHandler aStatusHandler,
      de.dalnenor.handler.api.EventHandler anEventHandler) {
    statusHandler = aStatusHandler;
    eventHandler = anEventHandler;
    nfonClient.setStatusHandler(this);
    nfonClient.setEventListener(this);
    nfonClient.start(true);
  }

  @Override
  public void onConnected() {
    statusHandler.onInService();
  }

  @Override
  public void onConnectionIdle() {
    LOG.info("NFON event streams are idle.");
  }

  @Override
  public void onStateEvent(LineMessage aMessage) {
    eventHandler.onEvent(aMessage);
  }

  @Override
  public void onCallEvent(CallMessage aMessage) {
    eventHandler.onEvent(aMessage);
  }

  public boolean isConnected() {
    return connected;
  }

  public void setConnected(boolean aConnected) {
    connected = aConnected;
  }

  public MonitorRegistry getMonitorRegistry() {
    return nfonClient.getMonitorRegistry();
  }

  public ExtensionInfo getExtensionInfo(String anExtensionNumber) {
    return ExtensionRegistry.getInstance().findByExtensionNumber(anExtensionNumber);
  }

  /** Answers MonitorStart and MonitorStop; null for any other request. */
  public CtiCall handleMonitorRequest(CtiRequest aRequest) {
    if (CallNames.isOfType(aRequest, "MonitorStart")) {
      return nfonClient.executeMonitorStart(aRequest);
    } else if (CallNames.isOfType(aRequest, "MonitorStop")) {
      return nfonClient.executeMonitorStop(aRequest);
    }
    return null;
  }

  /** Runs MakeCall and ClearConnection; their answers come with the NFON events that follow. */
  public void executeRequest(CtiRequest aRequest) throws Exception {
    if (CallNames.isOfType(aRequest, "MakeCall")) {
      nfonClient.executeMakeCall(aRequest);
    } else if (CallNames.isOfType(aRequest, "ClearConnection")) {
      nfonClient.executeClearConnection(aRequest);
    }
  }

  public CtiEvent toCtiEvent(String anExtension, CallMessage aMessage) {
    return callEventMapper.mapToEvent(anExtension, aMessage);
  }

  /**
   * With true the NFON client is stopped for good; with false the adaptor is only marked
   * disconnected.
   */
  public void shutdown(boolean aStopClient) {
    connected = false;
    if (aStopClient) {
      nfonClient.stop();
    }
  }
}
