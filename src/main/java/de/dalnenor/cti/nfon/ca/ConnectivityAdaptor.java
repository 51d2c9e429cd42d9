/*
 * Runs a listener thread that opens a server socket on the CTI port, retrying every 5 s until that
 * succeeds or shutdown is called, and then accepts clients in a loop. Each accepted socket is
 * offered to the one CADispatcher this thread owns, and a socket the dispatcher does not take is
 * closed. shutdown sets the stop flag, shuts the dispatcher down and closes the server socket,
 * which makes a blocked accept fail so that the loop sees the flag and ends.
 */
package de.dalnenor.cti.nfon.ca;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class waits for CSTA client connections on a CTI port and hands
 * them to a CADispatcher, which serves one client at a time.
 *
 * @see  CADispatcher
 */

public class ConnectivityAdaptor extends Thread {
  
  private static final Logger LOG = LogManager.getLogger (ConnectivityAdaptor.class);
 
  private int               port;
  private volatile boolean  stopped = false;
  private boolean           handlerFlag, secureMode;
  private ServerSocket      serverSocket;
  private CADispatcher      dispatcher;
  
  /**
   * Used both as the wait between attempts to open the socket and as the time a new client waits
   * for the dispatcher to become free.
   */
  private static final long CONNECT_TIMEOUT_MS = 5000L;
  private static final long RETRY_DELAY_MS     = 5000L;
  
  /**
   * anActivateAcse (the ACSE flag) is handed to the dispatcher, not stored.
   */
  public ConnectivityAdaptor (String aUsername, String aPassword, int aPort, boolean anActivateAcse, boolean aSecureMode) {
    
    super ("CANFONThread");
    
    port       = aPort;
    secureMode = aSecureMode;
    dispatcher = new CADispatcher (aUsername, aPassword, anActivateAcse);
  }
  
  
  @Override
  public void run () {
    
    LOG.trace ("ConnectivityAdaptor " + System.identityHashCode (this) + " starts");
    
    while (serverSocket == null && ! stopped) {
      try {
        serverSocket = new ServerSocket (port);
        // The 20 s accept timeout lets the loop recheck stopped even when no client connects.
        serverSocket.setSoTimeout (20000);
        LOG.info ("ServerSocket on port " + port + " opened.");
      } catch (IOException e) {
        LOG.error ("Unable to create ServerSocket on port " + port + ", trying again in " + CONNECT_TIMEOUT_MS + " ms.");        
        synchronized (this) {
          // Waiting on this serves as a timed sleep; an interrupt only ends the wait early.
          try { wait (CONNECT_TIMEOUT_MS); } catch (InterruptedException e2) {}
        }
      }
    }
    
    while (! stopped)  {
      try {
        Socket sock = serverSocket.accept();
        LOG.info ("Accepted connection from " + sock.getInetAddress().toString() + ":" + sock.getPort());
        // serveWhenFree may block for the retry delay, and no further connections are accepted
        // during that time.
        if (! dispatcher.serveWhenFree(sock, CONNECT_TIMEOUT_MS))
          sock.close();
      } catch (SocketTimeoutException ste) {
        LOG.trace ("... (timeout)");
      } catch (IOException ioe) {
        LOG.trace ("... (an I/O error occurred)");
      }
    }
    
    LOG.trace ("ConnectivityAdaptor " + System.identityHashCode (this) + " terminates");
  }
  
  public void shutdown () {
    
    LOG.trace ("Shutting down ConnectivityAdaptor " + System.identityHashCode (this) + " ...");        
    stopped = true;
    LOG.trace ("fDispatcher=" + dispatcher);
    
    if (dispatcher != null)
      dispatcher.shutdown();
    
    try { serverSocket.close(); } catch (Exception e) {};
    LOG.trace ("... ConnectivityAdaptor " + System.identityHashCode (this) + " has shut down");
  }
  
}
