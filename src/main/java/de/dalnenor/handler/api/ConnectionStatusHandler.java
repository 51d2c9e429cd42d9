package de.dalnenor.handler.api;

/**
 * Told when the NFON side goes in and out of service.
 */
public interface ConnectionStatusHandler {

  void onInService();

  void onOutOfService();
}
