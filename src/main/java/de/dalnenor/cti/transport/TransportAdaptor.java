package de.dalnenor.cti.transport;

import de.dalnenor.cti.csta.CtiCall;

import java.net.Socket;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends Runnable, so an implementation can be handed to a Thread.
 */
public interface TransportAdaptor extends Runnable{

  /**
   * These are log4j logger names. Logging configuration must use them exactly as written.
   */
  public final static Logger xmlLogger = LogManager.getLogger("CSTAXMLTransportAdaptor");
  public final static Logger rawXmlLogger = LogManager.getLogger("CSTALoggerRawXML");
  /**
   * Option keys read from the Properties given to start. When the adaptor is made by
   * AdaptorFactory, HOST_NAME and PORT are always set.
   */
  public final static String APPLICATION_ID = "applicationID";
  public final static String HOST_NAME  =  "csta.hostName";
  public final static String PORT  = "csta.port";
  public final static String TRANSPORT_ADAPTOR = "csta.transportAdaptor";
  public final static String IMPLICIT_ASSOCIATION = "csta.implicitAssociation";
  public final static String LOGIN  = "login";
  public final static String PASSWORD = "passwd";

  /**
   * Starts the transport adaptor
   * @param listener the connection listener object which handles csta messages
   * @param options a property object with all options and parameters
   * @param idleTimeout idle timeout, restarted whenever a message is received or sent
   */
  public void start(ConnectionListener listener,Properties options,long idleTimeout);

  /**
   * @return returns the current used application id
   */
  public String getApplicationId();

  /**
   * send method for sending Requests to the csta server
   * @param ctiCall the cstacall object
   */
  public void sendRequest(CtiCall ctiCall);

  /**
   * send method for sending responses to the csta server
   * @param ctiCall
   */
  public void sendResponse(CtiCall ctiCall);

  public void sendError(CtiCall ctiCall, String errorValue);

  public void close();

  public boolean isConnected();

  public String getLogin();

  public void reconnect();

  /**
   * @return The socket over which this object communicates with the server.
   */
  public Socket getSocket();

  /**
   * @return The last time in ms that a message was sent to the server.
   */
  public long getLastSentTime();

  /**
   * @return The last time in ms that a message was received
   */
  public long getLastReceivedTime();

  /**
   * @return The time in ms that this connection was started.
   */
  public long getStartTime();

  /**
   * @return The number of milliseconds that can be idle before we kill the connection.
   */
  public long getTimeout();

  public String getPassword();

  public String getHostName();

}
