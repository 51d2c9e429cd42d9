package de.dalnenor.connector.listener;

import de.dalnenor.nfon.message.CallMessage;
import de.dalnenor.nfon.message.LineMessage;

/**
 * Receives the NFON messages that EventWorker passes on.
 */
public interface EventHandler {

  void onStateEvent(LineMessage aMessage);

  void onCallEvent(CallMessage aMessage);
}
