package de.dalnenor.handler.api;

import de.dalnenor.nfon.message.NfonMessage;

/**
 * Receives the NFON line and call messages.
 */
public interface EventHandler {

  void onEvent(NfonMessage aMessage);
}
