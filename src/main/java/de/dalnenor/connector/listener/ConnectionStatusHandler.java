package de.dalnenor.connector.listener;

/**
 * Told by NfonClient how its connection to the NFON API stands.
 */
public interface ConnectionStatusHandler {

  void onConnected();

  void onConnectionIdle();
}
