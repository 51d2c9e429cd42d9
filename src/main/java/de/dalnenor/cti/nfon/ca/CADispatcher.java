/*
 * Bridges one connected CSTA client to the server adaptor. ConnectivityAdaptor hands accepted
 * sockets to serveWhenFree, which attaches a ClientAdaptor only while no client is being served,
 * connecting the server side first when needed. Client requests arrive in handleRequest: monitor
 * requests are answered through the server adaptor, while MakeCall and ClearConnection are
 * recorded per device in callsByDevice before being executed. Server messages arrive in onEvent
 * and become CSTA events that pass through handleEvent, which answers a matching pending request
 * and then forwards the event itself. The lock object guards client creation and reset, and
 * resetClientSide clears the client-side fields when either side goes away.
 */
package de.dalnenor.cti.nfon.ca;

import de.dalnenor.handler.api.ConnectionStatusHandler;
import de.dalnenor.handler.api.EventHandler;
import de.dalnenor.nfon.event.CallIdMapper;
import de.dalnenor.nfon.event.CallRecord;
import de.dalnenor.nfon.event.CallRegistry;
import de.dalnenor.nfon.message.CallMessage;
import de.dalnenor.nfon.message.LineMessage;
import de.dalnenor.nfon.message.NfonMessage;
import de.dalnenor.nfon.ExtensionInfo;
import de.dalnenor.nfon.MonitorRegistry;
import de.dalnenor.nfon.server.NfonServerAdaptor;
import de.dalnenor.cti.csta.CtiCall;
import de.dalnenor.cti.csta.call.Address;
import de.dalnenor.cti.csta.call.CallFactory;
import de.dalnenor.cti.csta.call.CallNames;
import de.dalnenor.cti.csta.call.CallReference;
import de.dalnenor.cti.csta.call.CstaRequestException;
import de.dalnenor.cti.csta.call.SystemStatusNotifier;
import de.dalnenor.cti.client.protocol.ClientAdaptor;
import de.dalnenor.cti.client.protocol.CtiEvent;
import de.dalnenor.cti.client.protocol.CtiEventWrapper;
import de.dalnenor.cti.client.protocol.CtiRequest;
import de.dalnenor.cti.client.protocol.CtiResponse;
import de.dalnenor.cti.client.protocol.RequestHandler;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class binds a single connected CSTA client to the NFON server side.
 * Requests from the client are dispatched to the server adaptor; responses
 * and events are forwarded to the client.
 *
 * Note: only one CSTA client is served at a time.
 *
 * @see  ConnectivityAdaptor
 */
public class CADispatcher implements RequestHandler, ConnectionStatusHandler, EventHandler {

  private static final Logger LOG = LogManager.getLogger (CADispatcher.class);

  /**
   * Held while a client is attached or reset and for the isServing check, so those steps do not
   * interleave.
   */
  private final Object lock = new Object();
  private ClientAdaptor clientAdaptor = null;
  /**
   * The server adaptor's monitor registry, used to check that a device or cross-reference id is
   * registered before a request is accepted; null while no client is served.
   */
  MonitorRegistry clientSession = null;
  SystemStatusNotifier clientNotifier = null;
  private NfonServerAdaptor serverAdaptor = null;
  private String username, password;
  /**
   * Pending MakeCall and ClearConnection requests per device id. An entry is kept until its
   * ServiceInitiatedEvent or normal ConnectionClearedEvent arrives, or until an error is sent for
   * it; resetClientSide empties the whole table.
   */
  private java.util.Hashtable<String,ArrayList<CtiRequest>> callsByDevice = new java.util.Hashtable<>();
  private boolean activateAcse;
  /**
   * Set when the client sends StartApplicationSession. The delayed status task in
   * createClientAdaptor sends an unsolicited status only while this is still false; it is volatile
   * because that task runs on a timer thread.
   */
  private volatile boolean applicationSessionStarted = false;

  public CADispatcher(String aUsername, String aPassword, boolean anActivateAcse) {
    LOG.trace("Creating CADispatcher " + System.identityHashCode(this));
    this.username = aUsername;
    this.password = aPassword;
    this.activateAcse = anActivateAcse;

  }

  private void connectServer() {
    // Replaces any previous server adaptor. Its connection completes on its own, and
    // registerClient waits for it by polling isConnected.
    serverAdaptor = new NfonServerAdaptor(this.username, this.password);
    serverAdaptor.setHandlers(this, this);
  }


  private void createClientAdaptor(Socket aClientSocket) throws Exception {
    synchronized (this.lock) {
      try {
        this.clientAdaptor = new ClientAdaptor(aClientSocket, this, activateAcse, null);
        // Reset for each new client, so the timer below judges only this client's session start.
        this.applicationSessionStarted = false;
        this.clientSession = serverAdaptor.getMonitorRegistry();
        this.clientNotifier = new SystemStatusNotifier(this.clientAdaptor);
        // The adaptor is started before the timer is set, so client requests may arrive before any
        // status is sent.
        this.clientAdaptor.start();
          // the status is due to this client only, not to one that attaches after it has left
          final SystemStatusNotifier notifier = this.clientNotifier;
          // Each client gets its own timer thread, which purges and cancels itself after its
          // single run.
          final Timer timer = new Timer("sendSystemStatusDelayTimer");
          timer.schedule(new TimerTask() {
              @Override
              public void run() {
                  // Five seconds after attaching, a client that has not started an application
                  // session is told in-service or not-connected. The identity check skips this if
                  // the client has since left or been replaced, because resetClientSide nulls
                  // clientNotifier and a new client installs a new notifier.
                  if (!applicationSessionStarted && notifier == CADispatcher.this.clientNotifier) {
                      if (CADispatcher.this.serverAdaptor != null && CADispatcher.this.serverAdaptor.isConnected()) {
                          notifier.notifyInService();
                      } else {
                          notifier.notifyNotConnected();
                      }
                  }
                  timer.purge();
                  timer.cancel();
              }
          }, 5000);
      } catch (Exception e) {
        LOG.error("Failed to create transport adaptor for client " + aClientSocket.getInetAddress() + ":" + aClientSocket.getPort() + " - reject connection.");
        // Clears any half-built client state so that isServing reports false and a later socket
        // can be registered. The exception then goes on to serveWhenFree, which turns it into
        // false.
        resetClientSide();
        throw e;
      }
    }

  }

  private void resetClientSide() {
      synchronized(lock) {
          if (clientAdaptor != null) {
              clientAdaptor.close();
          }
          clientAdaptor = null;
          clientNotifier = null;
          clientSession = null;
          callsByDevice.clear();
      }
  }

  public boolean isServing() {
     synchronized(lock) {
      return clientAdaptor != null;
    }
  }

  /**
   * Serves the CSTA client connecting through aClientSocket if necessary
   * waiting until the dispatcher is available.
   * @return true if serving
   */
  public boolean serveWhenFree(Socket aClientSocket, long aTimeout)  {
     
    // Tries once, sleeps aTimeout ms outside the lock so the current client's teardown can take
    // it, then tries once more. For example, ConnectivityAdaptor passes 5000, so a second client
    // gets in only if the first is gone within 5 s. Any exception from registration counts as not
    // serving.
    synchronized(lock) {
        try {
            if (registerClient(aClientSocket)) {
                return true;
            } else {
                LOG.debug(" ... waiting for client to disappear to serve " + aClientSocket.getInetAddress());
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    try {
        Thread.sleep(aTimeout);
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
    
    synchronized(lock) {
        try {
            if (! registerClient(aClientSocket)) {
                return false;
            }
            return true;
        } catch (Exception e2) {
            return false;
        }
    }
  }

  /**
   * Returns false with no side effects while a client is served. Otherwise it connects the server
   * side if needed and then attaches the client. serveWhenFree calls it under the lock, so the
   * check and the attach happen together.
   */
  public boolean registerClient(Socket aClientSocket) throws Exception {

    if (isServing()) {
        LOG.debug ("Already serving a a client: " + this.clientAdaptor); 
        return false;
    }
    
    LOG.info("Registering client " + aClientSocket.getInetAddress() + ":" + aClientSocket.getPort());
    
    if (this.serverAdaptor == null || ! this.serverAdaptor.isConnected()) {
      this.connectServer();
      LOG.info("Wait for the server side connection to be established.");
      // Polls every 100 ms until the server adaptor reports connected; on interrupt the flag is
      // set again and polling goes on.
      while (! this.serverAdaptor.isConnected()) {
        try { Thread.sleep(100); } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
      }
      LOG.info("Server side connection has been established.");
    }
    
    this.createClientAdaptor (aClientSocket);
    return true;
  }


  /**
   * Drops the client first, then shuts the server adaptor with true, unlike the false that
   * onOutOfService passes. Clearing the reference makes the next registration connect afresh.
   */
  public void shutdown() {
    LOG.trace ("Shutting down CADispatcher " + System.identityHashCode(this) + " ...");        
    this.resetClientSide();
    if (this.serverAdaptor != null) {
    	this.serverAdaptor.shutdown(true);
    }
    this.serverAdaptor = null;
    LOG.trace ("... CADispatcher " + System.identityHashCode(this) + " has shut down");
  }


  @Override
  public void onHandlerShutdown() {
    LOG.trace("notifyHandlerShutdown() - invoke resetClientSide()");
    this.resetClientSide();
  }

    @Override 
  public void handleRequest(CtiEvent anEvent) {

    // Events without a call body are ignored and get no response.
    if (anEvent == null || anEvent.getCall() == null)
      return;

    try {
      // Dispatches by call name. MonitorStopResponse and SystemStatusResponse are replies from the
      // client and get no answer, while any unlisted name gets a notSupported response. If an
      // event that is not a CtiRequest reaches a cast, the ClassCastException lands in the generic
      // handler below, which then sends nothing.
      if (CallNames.isOfType(anEvent,"MonitorStart")) {
        this.startMonitor((CtiRequest)anEvent);
      }
      else 
        if (CallNames.isOfType(anEvent,"MonitorStop")) {
        this.stopMonitor((CtiRequest)anEvent);
      }
      else 
        if (CallNames.isOfType(anEvent, "MonitorStopResponse")) {
        // do nothing here
      }
      else
        if (CallNames.isOfType(anEvent, "MakeCall")) {
        this.makeCall((CtiRequest)anEvent);
      }
      else
        if (CallNames.isOfType(anEvent, "ClearConnection")) {
        this.clearConnection((CtiRequest)anEvent);
      }
      else if(CallNames.isOfType(anEvent, "RequestSystemStatus")) {
        clientNotifier.answerSystemStatusRequest((CtiRequest)anEvent);
      }
      else if(CallNames.isOfType(anEvent, "SystemStatusResponse")){
        //do nothing here
      } 
      else if (CallNames.isOfType(anEvent, "StartApplicationSession")) {
          // Setting this stops the delayed unsolicited status from createClientAdaptor from being
          // sent.
          applicationSessionStarted = true;
          CtiCall response = CallFactory.createStartApplicationSessionResponse();
          this.sendResponse(new CtiResponse((CtiRequest)anEvent,response));
      }
      else {
        this.sendResponse (CtiResponse.notSupported((CtiRequest)anEvent));
      }
    } 
    catch (CstaRequestException te) {
      if (anEvent instanceof CtiRequest)
        this.sendResponse (te.toErrorResponse (anEvent));
    }
    catch (Exception x) {
      x.printStackTrace ();
      if (anEvent instanceof CtiRequest)
        this.sendResponse (CtiResponse.genericError((CtiRequest)anEvent));
    }
  }

  private void startMonitor(CtiRequest aData) throws Exception {
    // An unknown device gets invalidMonitorObject, and a device whose status equals STATUS_OFFLINE
    // gets DeviceOutOfService. Any other status, including null, lets the server adaptor build the
    // monitor response.
    String deviceObject = aData.getCall().getValue("MonitorStart.monitorObject.deviceObject");
    ExtensionInfo ei = serverAdaptor.getExtensionInfo (deviceObject);
    if (ei == null) {
      // unknown monitor object
      CtiCall errorEvent = CallFactory.createError("operation", "invalidMonitorObject");
      clientAdaptor.send(new CtiResponse (aData, errorEvent));
    } else {
      String status = ei.getStatus();
      if (status != null && status.equals(ExtensionInfo.STATUS_OFFLINE)) {
        CtiCall errorEvent = CallFactory.createError("operation", "DeviceOutOfService");
        this.sendResponse(new CtiResponse(aData, errorEvent));
      } else {
        this.sendMonitorEvent(aData);
      }
    }
  }

  private void stopMonitor(CtiRequest aData) throws Exception {

    // Only a cross-reference id known to the registry is passed on; an unknown id gets no
    // response.
    String crossRefId = aData.getCall().getValue("MonitorStop.monitorCrossRefID");
    if (this.clientSession.isRegistered(crossRefId)) {

        this.sendMonitorEvent (aData);
    }
  }

  private void makeCall(CtiRequest aData) {

    String callingDevice = aData.getCall().getValue("MakeCall.callingDevice");

    // The calling device must already be monitored. Otherwise invalidCallingDevice is returned
    // without contacting the server.
    if (this.clientSession.isRegistered(callingDevice)) {
      // The request is recorded per device before execution, so handleEvent can answer it
      // when ServiceInitiatedEvent arrives. sendError removes it again on failure.
      this.addCall (callingDevice, aData);
      this.executeRequest(aData);
    }
    else {
      this.sendError(aData, "invalidCallingDevice");
    }
  }

  private void clearConnection(CtiRequest aData) {
    // Same pattern as makeCall, keyed by the device of the connection to be cleared. The pending
    // entry is answered by a ConnectionClearedEvent whose cause is normalClearing.
    String deviceId = aData.getCall().getValue("ClearConnection.connectionToBeCleared.deviceID");
    if (this.clientSession.isRegistered (deviceId)) {
      this.addCall (deviceId, aData);
      this.executeRequest(aData);
    } 
    else {
      this.sendError (aData, "invalidDeviceID");
    }
  }

  private void sendResponse(CtiEvent aResponse) {
      if (aResponse == null) {
          return;
      }
      // Copies the field to a local first, so a concurrent reset cannot null it between the check
      // and the send. Responses are dropped while no client is attached.
      ClientAdaptor client = this.clientAdaptor;
      if (client != null) {
          client.send (aResponse);
      }
  }

  /**
   * The server adaptor builds the reply synchronously; with no server adaptor, the request gets no
   * answer.
   */
  private void sendMonitorEvent(CtiRequest aRequest) {
      if (aRequest == null) {
          return;
      }
    if (this.serverAdaptor != null) {
      CtiCall event = this.serverAdaptor.handleMonitorRequest(aRequest);
      try {
        this.sendResponse(new CtiResponse(aRequest, event));
      } catch (Exception e) {
        e.printStackTrace();
      }        
    }
  }

  /**
   * On UnknownHostException, the server side is taken out of service instead of answering the
   * request, and onOutOfService drops the client only if the server was connected. Any other
   * failure sends a generic error through sendError, which also removes the pending entry.
   */
  private void executeRequest(CtiRequest aRequest) {
      if (aRequest == null) {
          return;
      }
      if (this.serverAdaptor != null) {
          try {
              this.serverAdaptor.executeRequest(aRequest);
          } catch (Exception e) {
            if (e instanceof java.net.UnknownHostException) {
              LOG.error("Failed to execute Request '" + aRequest.getCall().getName() + "', invoke id '" + aRequest.getInvokeId() +  "' - Cause: Unknown host '" + e.getMessage() + "'");
              this.onOutOfService();
            }
            else {
              LOG.error("Failed to execute Request '" + aRequest.getCall().getName() + "', invoke id '" + aRequest.getInvokeId() +  "' - Cause: '" + e.getMessage() + "'");
              this.sendError(aRequest, "generic");
            }
        }
    }

  }

    /**
     * Removes the entry recorded by makeCall or clearConnection under the same device key, so a
     * later event cannot answer a request that already failed. Other request names only get the
     * error.
     */
    private void sendError(CtiRequest aData, String aMessage) {
        
        String requestName = aData.getCall().getName();
        
        if (requestName.equals ("MakeCall")) {
            
            String callingDevice = aData.getCall().getValue("MakeCall.callingDevice");
            System.out.println ("calling number: " + callingDevice);
            removeCall (callingDevice, aData);
        } else if (requestName.equals ("ClearConnection")) {
            removeCall (aData.getCall().getValue("ClearConnection.connectionToBeCleared.deviceID"), aData);
        }
        
        CtiCall errorCall = CallFactory.createError("operation", aMessage);
        clientAdaptor.send(new CtiResponse(aData, errorCall));
    }

  /**
   * Synchronized on this, the same monitor that addCall, removeCall and findCall use, so server
   * events are handled one at a time.
   */
  @Override 
  public synchronized void onEvent(NfonMessage aMessage) {
    
    LOG.debug ("<- " + aMessage);
    
    if (aMessage.isCallMessage()) {
      CallMessage call = (CallMessage)aMessage;
      String extension = call.getExtension();  
      // The server adaptor maps the call message to a CSTA event for this extension; a null result
      // means nothing is forwarded.
      CtiEvent event = serverAdaptor.toCtiEvent (extension, call);
     
        if (event != null) {
        this.handleEvent(event);
      }
    }
    else 
      if (aMessage.isLineMessage()) {
      LineMessage message = (LineMessage) aMessage;
      String extension = message.getExtension();
      String customer = message.getCustomer();
      // Call records and CSTA call ids are keyed by extension@customer, e.g. extension 201 of
      // customer c1 gives 201@c1.
      String extensionId = extension + "@" + customer;
     
      
      // When the line goes idle, each recorded call with a mapped CSTA id gets a synthetic
      // ConnectionClearedEvent with cause normalClearing. That event closes the call for the
      // client and answers any pending ClearConnection. Afterwards all of the extension's records
      // are removed, mapped or not.
      if (message.getLine().equals(ExtensionInfo.STATUS_IDLE)) {
        
        ArrayList<CallRecord> calls = CallRegistry.getInstance().getCalls(extensionId);
        if (calls == null) 
          return;
        
        String cstaCallId = null;
        for (CallRecord record : calls) {
          String nfonCallId = record.getUuid();
          cstaCallId = CallIdMapper.getInstance().getCstaCallId(extensionId, nfonCallId);
    
          if (cstaCallId != null) {
            Address cstaAddress = new Address(extension, "dialingNumber");
            CallReference cstaCall = new CallReference (cstaCallId, cstaAddress);
            try {
              CtiCall connectionClearedEvent =
              CallFactory.createClearedCall(extension, cstaCall, null, cstaAddress, "null", "normalClearing");
              handleEvent(new CtiEventWrapper(connectionClearedEvent));

            } catch (Exception e) {
              e.printStackTrace();
            }
          } 
        }
        CallRegistry.getInstance().removeAllCalls(extensionId);
      }
    }
  }

  @Override 
  public void onInService() {
    // Acts only on the change from disconnected to connected, so repeated in-service notices do
    // not resend the status to the client.
    if (this.serverAdaptor != null && ! this.serverAdaptor.isConnected()) {
      LOG.debug("CADispatcher - in service");
      this.serverAdaptor.setConnected(true);
      if (this.clientNotifier != null) {
        this.clientNotifier.notifyInService();
      }
    }
  }

  /**
   * Acts only while connected. The client is notified before resetClientSide clears
   * clientNotifier. serverAdaptor is set to null so the next registration builds a new one.
   */
  @Override
  public void onOutOfService() {
    LOG.debug("CADispatcher - out of service");
    // A second out-of-service notice finds serverAdaptor null or disconnected and only logs.
    if (this.serverAdaptor != null && this.serverAdaptor.isConnected()) 
    {
        this.serverAdaptor.shutdown(false);
        if (this.clientNotifier != null)
        this.clientNotifier.notifyOutOfService();
        this.resetClientSide();
        this.serverAdaptor = null;
    }
    else {
        LOG.debug("Server adaptor already shut down.");
    }
  }

  //   -----------------------------------------------------------------------
  //   helpers
  //   -----------------------------------------------------------------------

  private synchronized CtiRequest findCall(String aDevice, String aCtiRequestName) {

    // Returns the first pending request for the device whose name matches ignoring case, or null
    // if none matches. Because addCall appends, the oldest of several same-named requests is
    // answered first.
    CtiRequest event = null;
    ArrayList<CtiRequest> requests = this.callsByDevice.get(aDevice);
    if (requests != null) {
      for (CtiRequest ctiEvent : requests) {
        if (ctiEvent.getCall().getName().equalsIgnoreCase(aCtiRequestName)) {
          event = ctiEvent;
          break;
        }
      }
    }
    return event;
  }

  /**
   * Casts to CtiEventWrapper, so only wrapped events may be passed in, like the synthetic clear
   * events from onEvent. The device id of the result is what handleEvent uses to look up pending
   * requests.
   */
  private CallReference toCallReference(final CtiEvent anEvent) {

    if (anEvent == null)
      return null;

    CtiEventWrapper c = (CtiEventWrapper) anEvent;
    final String callReferenceId = c.getCall().getCallReferenceId();
    final String addressValue = c.getCall().getAddressValue();
    final String addressType = c.getCall().getAddressType();

    return new CallReference(callReferenceId, new Address(addressValue, addressType));
  }

  /**
   * Appends without checking for duplicates, so the same request added twice is held twice.
   */
  private synchronized void addCall(String aDevice, CtiRequest aCtiRequest) {

    ArrayList<CtiRequest> requests = this.callsByDevice.get(aDevice);
    if (requests == null)
      requests = new ArrayList<>();

    requests.add (aCtiRequest);
    this.callsByDevice.put (aDevice, requests);
  }

  private synchronized void removeCall(String aDevice, CtiRequest aCtiEvent) {

    // Removes one occurrence by equals; an emptied list stays in the table under its device.
    ArrayList<CtiRequest> requests = this.callsByDevice.get(aDevice);
    if (requests != null) {
      requests.remove (aCtiEvent);
    }
  }

  /**
   * The client always receives the event itself at the end, and when the event answers a pending
   * request, the matching response is sent first. For example, after a MakeCall from device 201, a
   * ServiceInitiatedEvent for 201 first sends the MakeCall response built from its call reference
   * and then the event.
   */
  private void handleEvent(CtiEvent anEvent) {
    
    CallReference cr = this.toCallReference(anEvent);
    String device = cr.getDeviceId();
    CtiCall ctiEvent = anEvent.getCall();
    String eventName = ctiEvent.getName();
    
    if (eventName.equalsIgnoreCase("ServiceInitiatedEvent")) {
      CtiRequest makeCallRequest = this.findCall(device, "MakeCall");
      if (makeCallRequest != null) {
        this.removeCall (device, makeCallRequest);
        try {
          CtiCall serviceInitiatedCall = CallFactory.createMakeCallResponse(cr);
          this.sendResponse(new CtiResponse(makeCallRequest, serviceInitiatedCall));
        } catch (Exception e) {
          e.printStackTrace();
        }        
      }
    } 
    
    else
      if (eventName.equalsIgnoreCase("ConnectionClearedEvent")) {
      String cause = ctiEvent.getValue("ConnectionClearedEvent.cause");
      // Only normal clearing answers a pending ClearConnection; a call cleared for any other cause
      // is forwarded as the event alone.
      if (cause.equals("normalClearing")) {
        CtiRequest clearConnectionRequest = this.findCall(device, "ClearConnection");
        if (clearConnectionRequest != null) {
          this.removeCall (device, clearConnectionRequest);
          try {
            CtiCall theCall = CallFactory.createClearConnectionResponse();
            this.sendResponse(new CtiResponse(clearConnectionRequest, theCall));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    this.sendResponse(anEvent);
  }
}
