package de.dalnenor.cti.csta.call;

import de.dalnenor.cti.client.protocol.ClientAdaptor;
import de.dalnenor.cti.client.protocol.CtiEventWrapper;
import de.dalnenor.cti.client.protocol.CtiRequest;
import de.dalnenor.cti.client.protocol.CtiResponse;

/**
 * Tells the CSTA client the state of the NFON side with SystemStatus messages, and answers its
 * RequestSystemStatus with the last state sent.
 */
public class SystemStatusNotifier {

  private static final String NORMAL = "normal";

  private final ClientAdaptor clientAdaptor;
  /** A client is only attached once the NFON side is in service. */
  private volatile String status = NORMAL;

  public SystemStatusNotifier(ClientAdaptor aClientAdaptor) {
    this.clientAdaptor = aClientAdaptor;
  }

  public void notifyInService() {
    notify(NORMAL);
  }

  public void notifyOutOfService() {
    notify("disabled");
  }

  public void notifyNotConnected() {
    notify("initializing");
  }

  public void answerSystemStatusRequest(CtiRequest aRequest) {
    clientAdaptor.send(new CtiResponse(aRequest, CallFactory.createSystemStatusResponse(status)));
  }

  private void notify(String aStatus) {
    status = aStatus;
    clientAdaptor.send(new CtiEventWrapper(CallFactory.createSystemStatus(aStatus)));
  }
}
