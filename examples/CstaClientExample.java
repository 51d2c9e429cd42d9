// Example CSTA client for a running CA, through the AdaptorFactory client library:
// monitors the given extensions, optionally calls a number from the first one and clears that
// call after a few seconds, and prints every message that comes back.
//
// Run: java -cp "target/ca-nfon.jar:target/lib/*" examples/CstaClientExample.java 4711@127.0.0.1 201,202 [number]
import de.dalnenor.cti.csta.CtiCall;
import de.dalnenor.cti.transport.AdaptorFactory;
import de.dalnenor.cti.transport.ConnectionListener;
import de.dalnenor.cti.transport.TransportAdaptor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class CstaClientExample {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("USAGE: CstaClientExample <port@host> <extension,extension,...> [number to call]");
      System.exit(-1);
    }
    // Completed by onOpen; main blocks on it below before sending any request.
    CompletableFuture<Void> open = new CompletableFuture<>();
    // Completed with the call id from the MakeCallResponse, which ClearConnection later needs to
    // name the connection.
    CompletableFuture<String> callId = new CompletableFuture<>();
    ConnectionListener listener = new ConnectionListener() {
      public void onMessage(CtiCall message) {
        System.out.println("<- " + message);
        if (message.getName().equals("MakeCallResponse")) {
          // The dotted path walks root, callingDevice, callID; a response without that element
          // completes the future with null.
          callId.complete(message.getValue("MakeCallResponse.callingDevice.callID"));
        }
      }
      public void onClose() { }
      public void onOpen() { open.complete(null); }
      public void onConnected() { System.out.println("connected"); }
      public void onDisconnected() { System.out.println("disconnected"); }
    };
    TransportAdaptor adaptor = AdaptorFactory.createAdaptor(args[0] + ";applicationID=CstaClientExample", listener, 60000);
    // Throws TimeoutException, which ends the program, if the link has not opened within 10
    // seconds.
    open.get(10, TimeUnit.SECONDS);

    String[] extensions = args[1].split(",");
    for (String extension : extensions) {
      CtiCall monitorStart = CtiCall.create("MonitorStart");
      // The inner add returns the empty monitorObject element, so the extension lands in
      // monitorObject/deviceObject.
      monitorStart.add(monitorStart.add(monitorStart.getRoot(), "monitorObject", null), "deviceObject", extension);
      adaptor.sendRequest(monitorStart);
    }
    if (args.length > 2) {
      Thread.sleep(1000);
      CtiCall makeCall = CtiCall.create("MakeCall");
      makeCall.add(makeCall.getRoot(), "callingDevice", extensions[0]);
      makeCall.add(makeCall.getRoot(), "calledDirectoryNumber", args[2]);
      adaptor.sendRequest(makeCall);

      // If no MakeCallResponse arrives within 10 seconds this throws, and the call is never
      // cleared.
      String id = callId.get(10, TimeUnit.SECONDS);
      Thread.sleep(5000);
      CtiCall clear = CtiCall.create("ClearConnection");
      org.w3c.dom.Element connection = clear.add(clear.getRoot(), "connectionToBeCleared", null);
      clear.add(connection, "callID", id);
      // The connection is named by the call id at the first extension, the device that placed the
      // call.
      clear.add(connection, "deviceID", extensions[0]);
      adaptor.sendRequest(clear);
      Thread.sleep(2000);
      adaptor.close();
    } else {
      Thread.sleep(Long.MAX_VALUE); // watch events until stopped
    }
  }
}
