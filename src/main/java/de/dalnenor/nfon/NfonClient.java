package de.dalnenor.nfon;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.dalnenor.connector.listener.ConnectionStatusHandler;
import de.dalnenor.connector.listener.EventHandler;
import de.dalnenor.cti.csta.CtiCall;
import de.dalnenor.cti.csta.call.CallFactory;
import de.dalnenor.cti.client.protocol.CtiRequest;
import de.dalnenor.nfon.message.CallMessage;
import de.dalnenor.nfon.message.LineMessage;
import de.dalnenor.nfon.message.NfonMessage;
import de.dalnenor.nfon.event.CallIdMapper;

/**
 * Client for the phone extension API. Two SSE streams, line state and call state, are each read on
 * their own thread. They feed one shared EventQueue that a single worker thread drains. Two
 * scheduled tasks watch stream idle time and refresh the extension list.
 */
public class NfonClient {

    static Logger log = LogManager.getLogger(NfonClient.class.getName());

    private static final String defaultBaseUrl = "https://providersupportdata.cloud-cfg.com/v1";

    private static final String extensionDataPath = "/extensions/phone/data";
    private static final String lineStatesPath = "/extensions/phone/states";
    private static final String callsPath = "/extensions/phone/calls";
    protected static final String appName = "acme-CA-NFON";
    protected static final String defaultVersion = "1.0";
    // Event streams silent this long are stalled: checkConnection reconnects, and a read times out.
    private static final int streamStallMillis = (int) TimeUnit.MINUTES.toMillis(5);
    private String version =  defaultVersion;
    /**
     * Assigned only in setVersion, so requests carry a null User-Agent until setVersion has run.
     */
    private String userAgent;
    private String baseUrl;
    private TokenManager tokenManager;

    private EventQueue eventQueue;
    private Thread eventWorkerThread;

    private Thread lineStateThread;
    private Thread callStateThread;

    private ScheduledExecutorService connectionCheckerExecutor;
    private ScheduledFuture<?> connectionCheckerTask;

    private ScheduledExecutorService extensionUpdaterExecutor;
    private ScheduledFuture<?> extensionUpdaterTask;

    private ConnectionStatusHandler statusHandler;
    private EventHandler eventListener;
    private MonitorRegistry monitorRegistry;

    /**
     * Written by dispatchEventBlock for every non-empty block from either stream and read by
     * checkConnection. It starts at 0, so a check before the first block sees an idle time far
     * above 5 minutes and reconnects.
     */
    private volatile long lastEventTime;

    /**
     * Hold the current stream connection so the loop can disconnect it when it ends. A 401 retry
     * replaces it with the new connection.
     */
    private volatile HttpURLConnection lineStateConnection;
    private volatile HttpURLConnection callStateConnection;
    
    // Signals the stream loops and the connection checker to stop
    private final AtomicBoolean stopped = new AtomicBoolean(false);
   
    // Singleton instance
    private static NfonClient instance;

    /**
     * Creates the NFON API client.
     *
     * @param baseUrl API base URL, or null to use the default one
     * @param user    NFON provider username
     * @param pass    NFON provider password
     */
    public NfonClient(String baseUrl, String user, String pass) {
        if (baseUrl == null) {
            this.baseUrl = defaultBaseUrl;
        } else {
            this.baseUrl = baseUrl;
        }
        // userAgent is always null at this point, because only setVersion assigns it.
        tokenManager = TokenManager.getInstance(this.baseUrl, user, pass, userAgent);
        monitorRegistry = MonitorRegistry.getInstance();
    }

    /**
     * Lazy singleton. The arguments count only on the first call; later calls return the existing
     * client and ignore them.
     */
    public static NfonClient getInstance(String baseUrl, String username, String password) {
        if (instance == null) {
            instance = new NfonClient(baseUrl, username, password);
            return instance;
        }
        return instance;
    }

    public synchronized void stop() {
        // The flag is set first so the stream loops and checkConnection see it before the
        // executors are torn down. Stream threads are not interrupted: a loop ends after its next
        // line, when the server closes the stream, or when a read times out after five minutes.
        stopped.set(true);      // Signal all loops to exit
        if (eventWorkerThread != null) {
            eventWorkerThread.interrupt();      // Interrupt the thread if it's sleeping/waiting
        }
        tokenManager.shutdown(); // stop tokenhandler
        stopConnectionChecker(); // stop connection checker
        stopExtensionUpdater(); // stop extension list updater
    }

    /**
     * The queue and its worker are created once, on the first call, whatever the argument. With
     * connectionLost false nothing else happens. With true the client logs in, reloads extensions
     * and restarts any stream thread that is not alive. If that went well, it reports connected
     * and starts both timers.
     */
    public void start(boolean connectionLost) {

        if (eventQueue == null) {
            eventQueue = new EventQueue();  // Shared EventQueue
            // The worker gets the listener held at this moment, and a later setEventListener does
            // not reach it. Set the listener before the first start.
            eventWorkerThread = new Thread(new EventWorker(eventQueue, eventListener), "NFON-EventWorker");
            eventWorkerThread.start();
        }

        if (!connectionLost) {
            return;
        }

        // The stream threads set this asynchronously, so a stream that fails after the check below
        // does not stop the connected report. Only the login and the extension fetch are checked
        // in time.
        AtomicBoolean ok = new AtomicBoolean(true);

        try {
            tokenManager.login();
        } catch (Exception e) {
            log.error("Error: Failed to get API tokens - " + e.getMessage());
            // A failed login returns before streams, status callback and timers are touched.
            return;
        }
        try {
            //get extensions phone data to enable mapping with caller numbers
            fetchExtensions();
        } catch(Exception e){
            log.error("Error: Failed to get Extensions phone data - " + e.getMessage());
            ok.set(false);
        }

        // At most one live thread per stream. A reconnect while a stream is still reading keeps
        // that thread and its connection; a stalled stream's read times out after five minutes.
        if (lineStateThread == null || !lineStateThread.isAlive()) {
            lineStateThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        openLineStateStream();
                    } catch (Throwable e) {
                        log.error("Error: Failed to open line state event stream - " + e.getMessage());
                        ok.set(false);
                    }
                }
            }, "lineStateEvtStreamThread");
            lineStateThread.start();
        }
        if (callStateThread == null || !callStateThread.isAlive()) {
            callStateThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        openCallStateStream();
                    } catch (Throwable e) {
                        log.error("Error: Failed to open call event stream - " + e.getMessage());
                        ok.set(false);
                    }
                }
            }, "callStateEvtStreamThread");
            callStateThread.start();
        }
        if (ok.get()) {
            // statusHandler is called without a null check, so it must be set before start(true).
            statusHandler.onConnected();
            // Both timers are created only when absent or shut down, so repeated start(true) calls
            // do not stack schedules.
            startConnectionChecker();
            startExtensionUpdater();
        }
    }

    private void startConnectionChecker() {
        if (connectionCheckerExecutor == null || connectionCheckerExecutor.isShutdown()) {
            connectionCheckerExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread t = new Thread(runnable);
                t.setName("NFON-Connection-Checker");
                return t;
            });

            // Per ScheduledExecutorService, an exception escaping one run suppresses all later
            // runs, so errors are caught here.
            connectionCheckerTask = connectionCheckerExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkConnection();
                    } catch (Exception e) {
                        log.error("Error: Connection check failed - " + e.getMessage());
                    }
                }
            }, 30, 30, TimeUnit.SECONDS); // delay for first check (in sec.), interval to repeat (in sec.)
        }
    }

    private void stopConnectionChecker() {
        // Does nothing if the checker never started. isTerminated may still log false, because
        // shutdownNow does not wait for a running check to end.
        if (connectionCheckerTask != null) {
            connectionCheckerTask.cancel(true);
            connectionCheckerExecutor.shutdownNow();
            log.info("watchdog shut down: " + connectionCheckerExecutor.isShutdown());
            log.info("watchdog terminated: " + connectionCheckerExecutor.isTerminated());
        }
    }

    // periodically checks how long the event streams have been idle
    private synchronized void checkConnection() {
        // Runs every 30 s on the checker thread, and idle time covers blocks from both streams.
        // Example: a last block 90 s ago reports idle; 300 s or more calls start(true). That call
        // logs in again and restarts only streams whose thread has ended. The instance lock is
        // held meanwhile, and dispatchEventBlock needs the same lock, so both streams wait until
        // the reconnect finishes.
        if (stopped.get()) {
            return;
        }
        // Track time since last event
        long cur = System.currentTimeMillis();
        log.info("Check connection now: " + cur);
        long lastEvent = this.lastEventTime;
        long elapsed =  cur - lastEvent;
        log.info("idle time: " + elapsed + " (ms)");
        if (elapsed >= streamStallMillis) {
            log.debug("5 minutes elapsed with idle call state stream.");
            start(true);
        } else if (elapsed > TimeUnit.SECONDS.toMillis(60)) {
                log.debug("SSE call-state stream connection idle for " + (elapsed / 1000) + " seconds. " +
                        "Re-check connection in 30 seconds.");
            statusHandler.onConnectionIdle();
        } else {
            statusHandler.onConnected();
        }
    }

    private void startExtensionUpdater() {
        if (extensionUpdaterExecutor == null || extensionUpdaterExecutor.isShutdown()) {
            extensionUpdaterExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread t = new Thread(runnable);
                t.setName("NFON-ExtensionList-Updater");
                return t;
            });

            extensionUpdaterTask = extensionUpdaterExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Errors are caught here so one failed refresh does not cancel later runs.
                    try {
                        log.debug(Thread.currentThread().getName() +
                                " - " + "Get/Update phone extension data from NFON");
                        fetchExtensions();
                    } catch (Exception e) {
                        log.error("Error: Failed to get Extensions phone data - " + e.getMessage());
                    }
                }
            }, 10, 10, TimeUnit.MINUTES); // delay for first update (in min.), interval to repeat (in min.)
        }
    }

    private void stopExtensionUpdater() {
        if (extensionUpdaterTask != null) {
            extensionUpdaterTask.cancel(true);
            extensionUpdaterExecutor.shutdownNow();
            log.info("Extension list updater shut down: " + extensionUpdaterExecutor.isShutdown());
            log.info("Extension list updater terminated: " + extensionUpdaterExecutor.isTerminated());
        }
    }

    /**
     * Retrieve the extension phone data.
     *
     * @throws Exception if the request fails
     */
    public void fetchExtensions() throws Exception {

        // GET of all extensions. Each 401 refreshes the token and calls again, for as long as the
        // refresh brings a new token. Other failure codes fall through to getInputStream, which
        // throws IOException for an error status.
        log.debug("-> getPhoneExtensionsData");

        String path = baseUrl + extensionDataPath;
        String token = tokenManager.getAccessToken();

        URL url = URI.create(path).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setDoOutput(true);

        int responseCode = conn.getResponseCode();
        if (responseCode / 100 != 2) {
            log.error("GET Extensions Phone data failed: "
                    + conn.getResponseCode() + " " + conn.getResponseMessage());
            if (responseCode == 401) {
                log.debug("Unauthorized. Refresh token and retry getPhoneExtensionsData()");
                refreshRefusedToken(token);
                fetchExtensions(); // retry after refreshing the token
                return;
            }
        }

        String json = StreamUtils.readString(conn.getInputStream());

        log.debug("<- Extensions phone data: " + json);

        JsonElement root = JsonParser.parseString(json);
        // A non-array body is ignored. Each entry needs uuid and extension_number, or get returns
        // null and the call throws; entries handled before that stay added. name is optional, and
        // absent or JSON null it stays null. addExtension keeps the first entry per uuid, so later
        // refreshes only add new uuids. Changed numbers or names, and removed extensions, stay as
        // first loaded.
        if (root.isJsonArray()) {
            JsonArray array = root.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement obj = array.get(i);
                JsonObject entity = obj.getAsJsonObject();
                String uuid = entity.get("uuid").getAsString();
                String extensionNumber = entity.get("extension_number").getAsString();
                String name = null;
                if (entity.has("name") && !entity.get("name").isJsonNull()) {
                    name = entity.get("name").getAsString();
                }
                ExtensionInfo nfonExt = new ExtensionInfo();
                nfonExt.setUuid(uuid);
                nfonExt.setExtensionNumber(extensionNumber);
                nfonExt.setName(name);
                ExtensionRegistry.getInstance().addExtension(nfonExt);
            }
        }
    }

    /**
     * Open an SSE event stream connection to NFON CTI line state.
     *
     * @throws Throwable if the request fails
     */
    public void openLineStateStream() throws Throwable {
        // Blocks its caller thread for the life of the stream. A 401 refreshes the token and
        // reopens recursively while the refresh brings a new token. Other failure codes make
        // getInputStream throw, which the thread in start logs and reports through ok.
        log.debug("-> openLineStateEventStream");

        String path = baseUrl + lineStatesPath;
        String token = tokenManager.getAccessToken();

        URL url = URI.create(path).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "text/event-stream");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("User-Agent", userAgent);
        // a stalled stream's read times out, the thread ends and the next start(true) reopens it
        conn.setReadTimeout(streamStallMillis);
        this.lineStateConnection = conn;

        int responseCode = conn.getResponseCode();
        if (responseCode / 100 != 2) {
            log.error("Failed to open SSE: "
                    + conn.getResponseCode() + " " + conn.getResponseMessage());
            if (responseCode == 401) {
                log.debug("Unauthorized. Refresh token and retry openLineStateEventStream()");
                refreshRefusedToken(token);
                openLineStateStream(); // retry after refreshing the token
                return;
            }
        }
        log.debug("Connected to SSE: " + url);
        log.debug("Waiting for line state and presence events...\n(Stop the program to end)");

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            StringBuilder eventBuilder = new StringBuilder();

            // readLine blocks for up to five minutes, so stopped is only seen after the next line
            // arrives, the read times out or the stream ends. Lines gather until a blank line
            // closes the event, and a partial block at the end of the stream is dropped.
            while (!stopped.get() && (line = br.readLine()) != null) {
                if (line.isEmpty()) { // End of one SSE event block
                    dispatchEventBlock(eventBuilder.toString(), NfonMessage.TYPE_LINE);
                    eventBuilder.setLength(0); // reset for next block
                } else {
                    eventBuilder.append(line).append("\n");
                }
            }
            log.warn("SSE connection for line state stream closed by server.");
            br.close();
            // After this the thread ends, and the stream is reopened only by a later start(true).
            this.lineStateConnection.disconnect();
        }
    }

    /**
     * Open an SSE event stream connection to NFON CTI call state.
     *
     * @throws Throwable if the request fails
     */
    public void openCallStateStream() throws Throwable {

        // Same flow as openLineStateStream, for call state blocks.
        log.debug("-> openCallStateEventStream");

        String path = baseUrl + callsPath;
        String token = tokenManager.getAccessToken();

        URL url = URI.create(path).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "text/event-stream");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setReadTimeout(streamStallMillis);
        this.callStateConnection = conn;

        int responseCode = conn.getResponseCode();
        if (responseCode / 100 != 2) {
            log.error("Failed to open SSE: "
                    + conn.getResponseCode() + " " + conn.getResponseMessage());
            if (responseCode == 401) {
                log.debug("Unauthorized. Refresh token and retry openCallStateEventStream()");
                refreshRefusedToken(token);
                openCallStateStream(); // retry after refreshing the token
                return;
            }
        }
        log.debug("Connected to SSE: " + url);
        log.debug("Waiting for call events...\n(Stop the program to end)");

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            StringBuilder eventBuilder = new StringBuilder();

            while (!stopped.get() && (line = br.readLine()) != null) {
                if (line.isEmpty()) { // End of one SSE event block
                    dispatchEventBlock(eventBuilder.toString(), NfonMessage.TYPE_CALL);
                    eventBuilder.setLength(0); // reset for next block
                } else {
                    eventBuilder.append(line).append("\n");
                }
            }
            log.warn("SSE connection for call state stream closed by server.");
            br.close();
            this.callStateConnection.disconnect();
        }
    }

    /**
     * Parse an SSE block and enqueue the resulting message
     * @param block    an SSE event block
     * @param type     the stream type the block came from
     */
    private synchronized void dispatchEventBlock(String block, String type) throws Throwable {
        // Called from both stream threads. It is synchronized so blocks are parsed one at a time,
        // and it shares the instance lock with checkConnection, stop and refreshTokenIfExpiring. A
        // block without data lines, such as one starting with a colon, still updates
        // lastEventTime. Example: "event: call\ndata: {\"x\":1}\n" gives data {"x":1}. Several
        // data lines are joined with newlines.
        if (block == null || block.isEmpty()) {
            return;
        }
        String[] lines = block.split("\\r?\\n");
        String eventType = "message";
        StringBuilder dataBuilder = new StringBuilder();
        log.debug(type +" stream - BLOCK: " + block);
        lastEventTime = System.currentTimeMillis(); //update to current time
        for (String line : lines) {
            if (line.startsWith("event:")) {
                eventType = line.substring("event:".length()).trim();
            } else if (line.startsWith("data:")) {
                dataBuilder.append(line.substring("data:".length()).trim()).append("\n");
            }
        }

        String data = dataBuilder.toString().trim();
        if (!data.isEmpty()) {
            // Line messages are always queued. Call messages are queued only when their extension
            // was registered through startMonitoring.
            if (type.equalsIgnoreCase(NfonMessage.TYPE_LINE)) {
                LineMessage message = new LineMessage(data);
                eventQueue.enqueue(message);
            } else if (type.equalsIgnoreCase(NfonMessage.TYPE_CALL)) {
                CallMessage message = new CallMessage(data);
                String callMonRegisteredExt = message.getExtension();
                MonitorRegistry reg = MonitorRegistry.getInstance();
                if (reg.isRegistered(callMonRegisteredExt)) {
                    eventQueue.enqueue(message);
                }
            }
        }
    }

    /**
     * Initiate a new call
     *
     * @param source      the extension number
     * @param destination the callee number
     * @return requested new call uuid in API response
     * @throws Exception if unable to serialize POST request or read response (IO)
     */
    public String initiateCall(String source, String destination) throws Exception {

        // Posts a JSON body built from the arguments and returns the new call uuid, or null if the
        // response has none. Non-2xx codes other than 401 throw IOException.
        log.debug("-> initiateNewCall(" + source + ", " + destination + ")");

        String path = baseUrl + callsPath;
        String token = tokenManager.getAccessToken();
        String customer = tokenManager.getCustomer();

        URL url = URI.create(path).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setDoOutput(true);

        // known extension numbers are called in the customer context, anything else globally
        String context = "global";
        if (ExtensionRegistry.getInstance().hasExtensionNumber(destination)){
            context = customer;
        }
        // The lookup above uses the destination as given, and the plus is stripped only
        // afterwards, e.g. "+123" is sent as "123". A 401 retry receives the stripped value.
        if (destination.startsWith("+")) {
            destination = destination.substring(1);
        }
        // The caller is always in the customer context, and the extension field repeats the
        // source.
        String json = String.format(
                "{\"caller\":%s, \"caller_context\":%s, \"callee\":%s, \"callee_context\":%s, \"extension\":%s}",
                toJsonString(source), toJsonString(customer), toJsonString(destination), toJsonString(context),
                toJsonString(source));

        try (OutputStream o = conn.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }

        int responseCode = conn.getResponseCode();
        if (responseCode / 100 != 2) {
            log.error("Failed to execute initiate call API request: "
                    + conn.getResponseCode() + " " + conn.getResponseMessage());
            if (responseCode == 401) {
                log.debug("Unauthorized. Refresh token and retry initiateNewCall("
                        + source + ", " + destination + ")");
                refreshRefusedToken(token);
                return initiateCall(source, destination); // retry after refreshing the token
            } else {
                throw new IOException("Failed to execute initiate call API request: "
                        + conn.getResponseCode() + " " + conn.getResponseMessage());
            }
        } else {
            String responseStr = StreamUtils.readString(conn.getInputStream());
            log.debug("<- Initiate new call successful: " + responseStr);
            JsonElement root = JsonParser.parseString(responseStr);
            JsonObject entity = root.getAsJsonObject();
            JsonElement uuidElement = entity.get("uuid");
            if (uuidElement != null) {
                return uuidElement.getAsString();
            }
        }

        return null;
    }

    // encodes a value as a JSON string literal so that quotes in it cannot break the request body
    private static String toJsonString(String value) {
        // Gson yields a quoted, escaped literal, e.g. a"b becomes "a\"b". A null value becomes the
        // bare literal null.
        return new Gson().toJson(value);
    }

    /**
     * Hangup a call by call uuid
     *
     * @param uuid unique identifier of the established call
     * @throws Exception if unable to serialize DELETE request or read response (IO)
     */
    public void hangupCall(String uuid) throws Exception {

        // Any status outside 200-299 is a failure. After a 401 the token is refreshed and the
        // retry's outcome is final; a 401 that the refresh can't mend is thrown.
        log.debug("-> hangup call uuid:\'" + uuid + "\'");

        String path = baseUrl + callsPath + "/" + uuid;
        String token = tokenManager.getAccessToken();

        URL url = URI.create(path).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("DELETE");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setDoOutput(true);

        int responseCode = conn.getResponseCode();
        if (responseCode / 100 != 2) {
            log.error("Failed to execute hangup API request: "
                    + conn.getResponseCode() + " " + conn.getResponseMessage());
            if (responseCode == 401) {
                log.debug("Unauthorized. Refresh token and retry hangupCall(" + uuid + ")");
                refreshRefusedToken(token);
                hangupCall(uuid); // retry after refreshing the token
            } else {
                throw new IOException("Failed to execute hangup call API request: "
                        + conn.getResponseCode() + " " + conn.getResponseMessage());
            }
        } else {
            log.debug("<- Hangup call successful: \'" + uuid + "\'");
        }
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public MonitorRegistry getMonitorRegistry() {
        return monitorRegistry;
    }

    public String getBaseUrl(){
        return this.baseUrl;
    }

    public void setStatusHandler(ConnectionStatusHandler statusHandler){
        this.statusHandler = statusHandler;
    }

    public void clearStatusHandler(){
        this.statusHandler = null;
    }

    public void setEventListener(EventHandler eventListener){
        this.eventListener = eventListener;
    }

    public void clearEventListener(){
        this.eventListener = null;
    }

    /**
     * Unknown numbers give invalidMonitorObject and offline status gives DeviceOutOfService; a
     * null status counts as online. Registration happens only after the response is built. If
     * building throws, nothing is registered and null is returned.
     */
    public CtiCall startMonitoring(String deviceNumber) {
        CtiCall response = null;
        ExtensionRegistry reg = ExtensionRegistry.getInstance();
        ExtensionInfo extInfo = reg.findByExtensionNumber(deviceNumber);
        if (extInfo != null) {
            String status = extInfo.getStatus();
            if (status != null && status.equals(ExtensionInfo.STATUS_OFFLINE)){
                response = CallFactory.createError("operation", "DeviceOutOfService");
            } else {
                try {
                    response = CallFactory.createMonitorStartResponse(deviceNumber);
                    // The device number registered here is what dispatchEventBlock compares with
                    // each call message's extension.
                    monitorRegistry.register(deviceNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }            
            }
        } else {
            response = CallFactory.createError("operation", "invalidMonitorObject");
        }
        return response;
    }

    public CtiCall executeMonitorStart(CtiRequest request) {
        CtiCall call = request.getCall();
        
        String deviceObject = call.getValue("MonitorStart.monitorObject.deviceObject");
        return startMonitoring(deviceObject); // currently not checking monitorType DIALING_NUMBER/ DEVICE
    }

    public CtiCall stopMonitoring(String crossRefId) {
        CtiCall response = null;
        // Deregistration runs before the response is built, so it takes effect even when building
        // fails and null is returned.
        monitorRegistry.deregister(crossRefId);
        try {
            response = CallFactory.createMonitorStopResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public CtiCall executeMonitorStop(CtiRequest request) {
        CtiCall call = request.getCall();
        
        String crossRefId = call.getValue("MonitorStop.monitorCrossRefID");
        return stopMonitoring(crossRefId);        
    }

    public void executeMakeCall(CtiRequest request) throws Exception {
        CtiCall call = request.getCall();
        String extId = call.getValue("MakeCall.callingDevice");
        String calledNumber = call.getValue("MakeCall.calledDirectoryNumber");
        // Refresh the access token first if it is about to expire.
        refreshTokenIfExpiring();
        initiateCall(extId, calledNumber);
    }

    /**
     * Maps the CSTA call id, under "extension@customer", to the call id the API uses. An
     * unknown extension or a missing mapping is only logged: no exception is thrown and no request
     * is sent.
     */
    public void executeClearConnection(CtiRequest request) throws Exception {
        CtiCall call = request.getCall();
        String cstaConnCallId = call.getValue("ClearConnection.connectionToBeCleared.callID");
        String extId = call.getValue("ClearConnection.connectionToBeCleared.deviceID");
        ExtensionInfo extInfo = ExtensionRegistry.getInstance().findByExtensionNumber(extId);
        if (extInfo != null) {
            String nfonCallId = CallIdMapper.getInstance().getNfonCallId(extId + "@" + tokenManager.getCustomer(), cstaConnCallId);
            if (nfonCallId != null) {
                // Refresh the access token first if it is about to expire.
                refreshTokenIfExpiring();
                hangupCall(nfonCallId);
            } else {
                log.debug("executeClearConnection - No mapped NFON call-Id for csta call-Id: " + cstaConnCallId);
            }
        } else {
            log.error("executeClearConnection - No NFONExtension for extension: " + extId);
        }
    }

    /**
     * Refreshes the access token after aToken was refused with 401. A refresh that brings no new
     * token, e.g. for revoked credentials, throws, since a retry would only be refused again.
     */
    private void refreshRefusedToken(String aToken) throws IOException {
        tokenManager.refreshToken();
        if (Objects.equals(aToken, tokenManager.getAccessToken())) {
            throw new IOException("Unauthorized, and the token refresh failed");
        }
    }

    /**
     * getExpiry is read as epoch seconds. Example: with expiry 1000, now 975 is after 970, so the
     * token is refreshed first.
     */
    private synchronized void refreshTokenIfExpiring() {
        long seconds = tokenManager.getExpiry();
        Instant expiryTst = Instant.ofEpochSecond(seconds);  // Expiry timestamp
        Instant now = Instant.now();
        if (now.isAfter(expiryTst.minusSeconds(30))) {
            log.debug("Refresh token first! - Access token will expire in less than 30 seconds.");
            tokenManager.refreshToken();
        }
    }
    
    /**
     * Builds the only User-Agent value requests send, as appName/version, and hands it to the
     * TokenManager, which got null at construction. Call it before start.
     */
    public void setVersion(String vsn){
        this.version = vsn;
        this.userAgent = appName + "/" + this.version ;
        tokenManager.setUserAgent(userAgent);
        log.info("UserAgent that will be used: " + userAgent);
    }
}
