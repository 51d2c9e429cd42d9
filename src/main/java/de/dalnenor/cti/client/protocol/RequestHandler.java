package de.dalnenor.cti.client.protocol;

/**
 * Serves what a ClientAdaptor receives from its CSTA client.
 */
public interface RequestHandler {

  void handleRequest(CtiEvent anEvent);

  /** Called once when the client has gone away. */
  void onHandlerShutdown();
}
