package de.dalnenor.cti.client.protocol;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.dalnenor.cti.csta.CstaException;

/**
 * The server side of one CSTA client connection: reads the client's messages on its own thread and
 * hands each to the RequestHandler; sends responses and events to the client.
 */
public class ClientAdaptor implements Runnable {

  private static final Logger LOG = LogManager.getLogger(ClientAdaptor.class);

  private final Socket socket;
  private final RequestHandler handler;
  private final boolean activateAcse;
  private final OutputStream out;
  private volatile boolean closed = false;

  /**
   * @param anActivateAcse the ACSE flag, kept for the caller
   * @param anOptions not used
   */
  public ClientAdaptor(Socket aSocket, RequestHandler aHandler, boolean anActivateAcse, Object anOptions) throws IOException {
    this.socket = aSocket;
    this.handler = aHandler;
    this.activateAcse = anActivateAcse;
    this.out = aSocket.getOutputStream();
  }

  public void start() {
    new Thread(this, "CAClientReader-" + socket.getPort()).start();
  }

  @Override
  public void run() {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
      while (!closed) {
        try {
          CtiEvent message = CtiEvent.read(in);
          LOG.debug("<- {}", message);
          handler.handleRequest(new CtiRequest(message.getInvokeId(), message.getCall()));
        } catch (CstaException e) {
          LOG.warn("Ignored invalid message from client: " + e.getMessage());
        }
      }
    } catch (IOException e) {
      LOG.info("Client " + socket.getInetAddress() + ":" + socket.getPort() + " disconnected.");
    }
    // A close() by the dispatcher needs no call back.
    if (!closed) {
      close();
      handler.onHandlerShutdown();
    }
  }

  /** Writes one message; safe to call from several threads. */
  public void send(CtiEvent anEvent) {
    LOG.debug("-> {}", anEvent);
    synchronized (out) {
      try {
        anEvent.write(out);
      } catch (IOException e) {
        LOG.error("Failed to send to client: " + e.getMessage());
      }
    }
  }

  /** Closes the socket; the reader thread then ends on its own. */
  public void close() {
    closed = true;
    try {
      socket.close();
    } catch (IOException e) {
      LOG.trace("close: " + e.getMessage());
    }
  }

  @Override
  public String toString() {
    return "ClientAdaptor[" + socket.getInetAddress() + ":" + socket.getPort() + "]";
  }
}
