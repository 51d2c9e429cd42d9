/*
 * Runs one client-side CSTA link. start opens the socket, starts a reader thread running run(),
 * and may send StartApplicationSession and arm an idle timer. The reader passes every message to
 * the listener, keeps the latest server request's invoke id for sendResponse and sendError, and
 * fires onOpen once, on the first positive response. Every write goes through send, which
 * serialises frames on the output stream and stamps lastSentTime. close stops the timer and the
 * socket, which ends the reader; reconnect is close followed by start with the saved settings.
 */
package de.dalnenor.cti.csta.adaptor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import de.dalnenor.cti.client.protocol.CtiEvent;
import de.dalnenor.cti.csta.CstaException;
import de.dalnenor.cti.csta.CtiCall;
import de.dalnenor.cti.csta.call.CallFactory;
import de.dalnenor.cti.transport.ConnectionListener;
import de.dalnenor.cti.transport.TransportAdaptor;

/**
 * The client side of a CSTA XML link over TCP, in the framing CtiEvent reads and writes. Unless
 * csta.implicitAssociation is true, it starts an application session first.
 */
public class DefaultTransportAdaptor implements TransportAdaptor {

  private ConnectionListener listener;
  private Properties options;
  private long timeout;
  private String hostName;
  private String applicationId;
  private Socket socket;
  private OutputStream out;
  private Timer idleTimer;
  /**
   * Cleared by close; while false, send drops messages with a warning.
   */
  private volatile boolean connected = false;
  /**
   * Set once, on the first positive response; start resets it, so a reconnect signals onOpen
   * again.
   */
  private volatile boolean opened = false;
  private long startTime;
  /**
   * Both timestamps feed the idle check, so traffic in either direction keeps the link alive.
   */
  private volatile long lastSentTime;
  private volatile long lastReceivedTime;
  /**
   * Guarded by this; the last invoke id handed out, 0 before the first request.
   */
  private int lastInvokeId = 0;
  /**
   * Starts at 9999, so a response sent before any server request carries the event id.
   */
  private volatile String lastRequestInvokeId = CtiEvent.EVENT_INVOKE_ID;

  @Override
  public void start(ConnectionListener aListener, Properties anOptions, long anIdleTimeout) {
    listener = aListener;
    options = anOptions;
    timeout = anIdleTimeout;
    hostName = anOptions.getProperty(HOST_NAME);
    applicationId = anOptions.getProperty(APPLICATION_ID);
    opened = false;
    try {
      socket = new Socket(hostName, Integer.parseInt(anOptions.getProperty(PORT)));
      out = socket.getOutputStream();
    } catch (IOException e) {
      xmlLogger.error("Unable to connect to " + hostName + ":" + anOptions.getProperty(PORT) + " - " + e.getMessage());
      // No reader thread or idle timer is started on this path.
      listener.onDisconnected();
      return;
    }
    connected = true;
    startTime = lastSentTime = lastReceivedTime = System.currentTimeMillis();
    listener.onConnected();
    // The reader starts before the session request goes out; its first positive response then
    // triggers onOpen.
    new Thread(this, "CSTATransportReader-" + hostName).start();
    if (!Boolean.parseBoolean(anOptions.getProperty(IMPLICIT_ASSOCIATION))) {
      sendRequest(CallFactory.createStartApplicationSession(applicationId));
    }
    if (anIdleTimeout > 0) {
      idleTimer = new Timer("CSTATransportIdleTimer", true);
      // Example: a 60000 ms timeout is checked every second and closes the link once neither side
      // has sent anything for 60 s; a 500 ms timeout is checked every 500 ms.
      idleTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (System.currentTimeMillis() - Math.max(lastSentTime, lastReceivedTime) >= timeout) {
            xmlLogger.info("Link idle for " + timeout + " ms - closing it.");
            close();
          }
        }
      }, Math.min(anIdleTimeout, 1000), Math.min(anIdleTimeout, 1000));
    }
  }

  /** Reads the server's messages until the link drops. */
  @Override
  public void run() {
    // Captured so that, once reconnect has replaced socket, this thread can tell its old link from
    // the new one.
    Socket link = socket;
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(link.getInputStream()))) {
      while (true) {
        try {
          CtiEvent message = CtiEvent.read(in);
          lastReceivedTime = System.currentTimeMillis();
          log("<-", message);
          String name = message.getCall().getName();
          // Anything that is not a response, event or error counts as a request from the server,
          // and only the latest such id is kept for the next answer.
          if (!name.endsWith("Response") && !name.endsWith("Event") && !name.equals("CSTAErrorCode")) {
            lastRequestInvokeId = message.getInvokeId();
          }
          // NegResponse is excluded because it also ends in Response; frames with the event id
          // 9999 never open the link.
          if (!opened && !CtiEvent.EVENT_INVOKE_ID.equals(message.getInvokeId()) && name.endsWith("Response")
              && !name.endsWith("NegResponse")) {
            opened = true;
            listener.onOpen();
          }
          listener.onMessage(message.getCall());
        } catch (CstaException e) {
          // read has already consumed the bad frame, so the stream stays aligned on the next one.
          xmlLogger.warn("Ignored invalid message: " + e.getMessage());
        }
      }
    } catch (IOException e) {
      // Reached when the stream ends or the socket is closed, including by close() in this class.
      xmlLogger.info("Link to " + hostName + " closed: " + e.getMessage());
    }
    // after a reconnect the new link stays open
    if (link == socket) {
      close();
    }
    // Called whether or not this thread closed the link.
    listener.onDisconnected();
  }

  /** Sends a request under the next invoke id, 1 to 9998. */
  @Override
  public void sendRequest(CtiCall aCall) {
    String invokeId;
    synchronized (this) {
      // Cycles through 1 to 9998: 0 gives 1, and 9998 gives 9998 % 9998 + 1 = 1, so 9999, the
      // event id, never goes out as a request id.
      lastInvokeId = lastInvokeId % 9998 + 1;
      invokeId = String.valueOf(lastInvokeId);
    }
    send(new CtiEvent(invokeId, aCall));
  }

  /** Answers the last request received. */
  @Override
  public void sendResponse(CtiCall aCall) {
    send(new CtiEvent(lastRequestInvokeId, aCall));
  }

  /** Answers the last request received (aCall) with an operation error. */
  @Override
  public void sendError(CtiCall aCall, String anErrorValue) {
    send(new CtiEvent(lastRequestInvokeId, CallFactory.createError("operation", anErrorValue)));
  }

  private void send(CtiEvent aMessage) {
    if (!connected) {
      xmlLogger.warn("Not connected - dropped " + aMessage.getCall().getName());
      return;
    }
    log("->", aMessage);
    // Locking on out stops frames from the listener on the reader thread and from other callers
    // from interleaving.
    synchronized (out) {
      try {
        aMessage.write(out);
        // Only a successful write counts as traffic for the idle timer; a failed one is logged,
        // not thrown.
        lastSentTime = System.currentTimeMillis();
      } catch (IOException e) {
        xmlLogger.error("Failed to send " + aMessage.getCall().getName() + ": " + e.getMessage());
      }
    }
  }

  private void log(String aDirection, CtiEvent aMessage) {
    // The name and invoke id go to xmlLogger at info, the full XML to rawXmlLogger at debug.
    xmlLogger.info(aDirection + " " + aMessage.getCall().getName() + " (" + aMessage.getInvokeId() + ")");
    rawXmlLogger.debug("{} {}", aDirection, aMessage);
  }

  @Override
  public synchronized void close() {
    // Cleared first, so concurrent sends are dropped before the socket goes.
    connected = false;
    if (idleTimer != null) {
      idleTimer.cancel();
      idleTimer = null;
    }
    try {
      if (socket != null) {
        // Closing the socket makes the reader's blocking read fail, which ends run().
        socket.close();
      }
    } catch (IOException e) {
      xmlLogger.trace("close: " + e.getMessage());
    }
  }

  /** Closes the link and starts again with the same options. */
  @Override
  public void reconnect() {
    close();
    // start resets opened and, unless implicit association is set, opens a new application
    // session.
    start(listener, options, timeout);
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public String getApplicationId() {
    return applicationId;
  }

  @Override
  public String getLogin() {
    return options.getProperty(LOGIN);
  }

  @Override
  public String getPassword() {
    return options.getProperty(PASSWORD);
  }

  @Override
  public String getHostName() {
    return hostName;
  }

  @Override
  public Socket getSocket() {
    return socket;
  }

  @Override
  public long getLastSentTime() {
    return lastSentTime;
  }

  @Override
  public long getLastReceivedTime() {
    return lastReceivedTime;
  }

  @Override
  public long getStartTime() {
    return startTime;
  }

  @Override
  public long getTimeout() {
    return timeout;
  }
}
