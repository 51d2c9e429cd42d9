package de.dalnenor.cti.transport;

import de.dalnenor.cti.csta.CtiCall;

/**
 * Callback through which a TransportAdaptor reports received messages and connection state
 * changes.
 */
public interface ConnectionListener {

  /*called when a cstamessage has being received from the cstaserver*/

  void onMessage(CtiCall message);

  @Deprecated
  void onClose();

  /*indicates that the first csta response with no error has being received*/
  void onOpen();

  /*indicates that the underlying physical connection is established*/
  void onConnected();

  /* indicates that the underlying physical connection is disconnected */
  void onDisconnected();
}
