/*
 * Builds and starts a transport adaptor from a connection string of the form port@host, optionally
 * followed by ;name=value options. The options, host and port all go into one Properties object.
 * The option named by TransportAdaptor.TRANSPORT_ADAPTOR selects the adaptor class, falling back
 * to DefaultTransportAdaptor. That class is created through its no-argument constructor and then
 * started with the listener, the options and the idle timeout.
 */
package de.dalnenor.cti.transport;

import de.dalnenor.cti.csta.CstaException;
import de.dalnenor.cti.csta.TransportAdaptorException;
import de.dalnenor.cti.csta.adaptor.DefaultTransportAdaptor;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;

public class AdaptorFactory {

  public static final String DEFAULT_ADAPTOR = DefaultTransportAdaptor.class.getName();

  public static TransportAdaptor createAdaptor(String aHostNameAndCstaAppId,
                                               ConnectionListener listener,
                                               long idleTimeout) throws IOException, UnknownHostException, CstaException {

    TransportAdaptor adaptor = null;

    StringTokenizer hostNameAndCstaAppId = new StringTokenizer(aHostNameAndCstaAppId, ";");

    // first pick out hostName and port
    String _hostAndPort = hostNameAndCstaAppId.nextToken();
    int _charPos = _hostAndPort.indexOf("@");
    // The part before @ is the port, e.g. "4711@host1;applicationID=app" gives port 4711, host
    // host1 and option applicationID=app. Without @, indexOf gives -1 and substring throws; a
    // non-numeric port throws NumberFormatException.
    int _port = Integer.parseInt (_hostAndPort.substring(0, _charPos));
    String _hostName = _hostAndPort.substring(_charPos+1);
    // parse the rest of the string for options
    Properties options = new Properties();
    while (hostNameAndCstaAppId.hasMoreTokens()) {
      String _arg = hostNameAndCstaAppId.nextToken();
      int _index =_arg.indexOf("=");
      // Options without = or with an empty value are dropped. A value may itself contain =, since
      // only the first = splits.
      if (_index != -1 && _index != (_arg.length()-1)) {
        options.setProperty(_arg.substring(0,_index),_arg.substring(_index+1,_arg.length()));
      }
    }
    // now add hostName and port to options
    options.setProperty(TransportAdaptor.HOST_NAME,_hostName);
    options.setProperty(TransportAdaptor.PORT,Integer.toString(_port));

    String transportAdaptor = options.getProperty(TransportAdaptor.TRANSPORT_ADAPTOR);
    String adaptorClassName = transportAdaptor != null ? transportAdaptor : DEFAULT_ADAPTOR;

    // The class name has already been chosen, so removing the option here does not change which
    // class is loaded; only the options passed to start change.
    if (options.getProperty("tsapiadapterDLLPath")!=null && !adaptorClassName.equals("de.dalnenor.cti.C.A.A")) {

      // a configured dll path drops the explicit adaptor option unless the dll adaptor is selected
      options.remove(TransportAdaptor.TRANSPORT_ADAPTOR);
    }

    try {
      Class adaptorClass = Class.forName(adaptorClassName);
      adaptor = (TransportAdaptor)adaptorClass.getDeclaredConstructor().newInstance();
    }
    catch(Exception e) {
      // Any failure to load or construct the class, including a class that is not a
      // TransportAdaptor, becomes a TransportAdaptorException without the cause attached.
      throw new TransportAdaptorException();
    }
    adaptor.start(listener,options,idleTimeout);
    return adaptor;
  }
}
