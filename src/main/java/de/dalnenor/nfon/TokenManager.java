package de.dalnenor.nfon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the NFON authentication tokens.
 * <p>
 * This class is responsible for managing the authentication tokens received from
 * the NFON API. It handles the initial login operation to obtain an access token and
 * a refresh token, as well as the periodic refresh of the access token using the
 * refresh token. The manager also handles session expiration times and schedules
 * the renewal of tokens before they expire.
 * </p>
 * <p>
 * The class offers a lazily created shared instance. It runs a background thread
 * through a ScheduledExecutorService to handle token refresh operations.
 * </p>
 */
public class TokenManager {

    static Logger log = LogManager.getLogger(TokenManager.class.getName());

    private static final String ACCESS_TOKEN_KEY = "access-token";
    private static final String REFRESH_TOKEN_KEY = "refresh-token";
    private static final String LOGIN_PATH = "/login";

    private String baseUrl;

    private String username;

    private String password;

    private String userAgent;

    private volatile String accessToken;
    private String refreshToken;

    private String customer;

    /**
     * The JWT "exp" claim in epoch seconds; 0 until a token has been parsed.
     */
    private long expiry;

    private ScheduledExecutorService scheduler;

    private ScheduledFuture<?> refreshTask;
    /**
     * Counts consecutive failed refreshes for the backoff in scheduleRetry; a successful refresh
     * resets it.
     */
    private int retryCount = 0;
    private static TokenManager instance;

    /**
     * Constructor for the TokenManager class.
     *
     * @param baseUrl the URL of the API to which the REST calls will be made.
     */
    public TokenManager(String baseUrl, String username, String password, String userAgent) {
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        this.userAgent = userAgent;
        // With a single thread, refreshes and retries run one at a time. The thread is not marked
        // daemon, so it inherits that flag from the creating thread.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = new Thread(runnable);
            t.setName("NFON-TokenRefresher");
            return t;
        });
    }

    /**
     * Creates singleton instance of TokenManager.
     *
     * @param baseUrl the URL of the API to which the REST calls will be made.
     * @return TokenManager singleton instance
     */
    public static TokenManager getInstance(String baseUrl, String username, String password, String userAgent) {
        // Only the first call builds the instance. Later calls return that instance and ignore
        // their arguments, so the base URL and credentials can't be changed through this method.
        return instance == null ? instance = new TokenManager(baseUrl, username, password, userAgent) : instance;
    }

    /**
     * Logs in via HTTP POST method to retrieve an access token from the access
     * point. The `User-Agent` header will be set to the value of the userAgent
     * field.
     * <p>
     * The response of the login call will contain:<br>
     * 1. an access token<br>
     * 2. a refresh token <br>
     *
     * @throws Exception if something goes wrong
     */
    public void login() throws Exception {
        log.debug("-> getAccessToken");
        URL url = URI.create(baseUrl + LOGIN_PATH).toURL();
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "application/json");
        httpConn.setRequestProperty("Accept", "application/json");
        httpConn.setRequestProperty("User-Agent", this.userAgent);
        httpConn.setDoOutput(true);

        JsonObject credentials = new JsonObject();
        credentials.addProperty("username", username);
        credentials.addProperty("password", password);
        String json = credentials.toString();
        try (OutputStream os = httpConn.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }

        int responseCode = httpConn.getResponseCode();
        // Any status outside 200–299 fails here, e.g. 401 / 100 = 4. The response body is then not
        // read.
        if (responseCode / 100 != 2) throw new IOException("POST Login failed: " + responseCode + " " + httpConn.getResponseMessage());

        String responseBody = StreamUtils.readString(httpConn.getInputStream());
        JsonObject obj = JsonParser.parseString(responseBody).getAsJsonObject();
        JsonElement accessTokenElement = obj.get(ACCESS_TOKEN_KEY);
        JsonElement refreshTokenElement = obj.get(REFRESH_TOKEN_KEY);
        // A missing key keeps the token held before.
        if (accessTokenElement != null)
            accessToken = accessTokenElement.getAsString();
        if (refreshTokenElement != null)
            refreshToken = refreshTokenElement.getAsString();

        log.debug("<- Access-Token and Refresh-Token are available.");

        // This must run before scheduleRefresh, which reads expiry. If parsing fails while expiry
        // is still 0, the refresh is due at the epoch and runs at once.
        parseAccessToken();

        // Schedule refresh before expiry
        scheduleRefresh(Instant.ofEpochSecond(this.expiry));
    }

    /**
     * Refreshes access token via PUT method call.
     * Uses retries with exponential backoff
     */
    public synchronized void refreshToken()  {
        // Failures are not thrown; a retry is scheduled instead, so the exception never reaches
        // the caller or the scheduler.
        log.debug("-> refreshToken");
        try {
            URL url = URI.create(baseUrl + LOGIN_PATH).toURL();
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("PUT");
            // The refresh token goes in the Authorization header, and no request body is written.
            httpConn.setRequestProperty("Authorization", "Bearer " + refreshToken);
            httpConn.setRequestProperty("Accept", "application/json");
            httpConn.setRequestProperty("User-Agent", this.userAgent);
            httpConn.setDoOutput(true);

            int responseCode = httpConn.getResponseCode();
            if (responseCode / 100 != 2) throw new IOException("PUT Login failed: " + responseCode + " " + httpConn.getResponseMessage());

            String responseBody = StreamUtils.readString(httpConn.getInputStream());
            JsonObject obj = JsonParser.parseString(responseBody).getAsJsonObject();
            JsonElement accessTokenElement = obj.get(ACCESS_TOKEN_KEY);
            JsonElement refreshTokenElement = obj.get(REFRESH_TOKEN_KEY);
            if (accessTokenElement != null)
                accessToken = accessTokenElement.getAsString();
            if (refreshTokenElement != null)
                refreshToken = refreshTokenElement.getAsString();
            log.debug("<- Access-Token and Refresh-Token are available.");
            retryCount = 0;

            parseAccessToken();

            // Schedule refresh before expiry
            scheduleRefresh(Instant.ofEpochSecond(this.expiry));
        } catch (Exception e) {
            log.error("Token refresh failed: " + e.getMessage());
            scheduleRetry();
        }
    }

    /**
     * Waits 2^retryCount seconds, capped at 300: 2, 4, 8 … 256. From the ninth consecutive failure
     * on (2^9 = 512) the wait is 300.
     */
    private void scheduleRetry() {
        retryCount++;
        long delay = Math.min(300, (long) Math.pow(2, retryCount)); // Max 5 minutes
        log.debug("Retrying refresh in " + delay + " seconds");
        scheduler.schedule(this::refreshToken, delay, TimeUnit.SECONDS);
    }

    /**
     * Reads the claims from the middle JWT segment. Any failure is only logged: no token, fewer
     * than two dot-separated parts, bad base64url, or a missing "customer" or "exp" claim. Fields
     * not yet assigned keep their previous values, so expiry stays 0 until a token parses.
     */
    private void parseAccessToken() {
        try {
            // Parse JWT payload (base64url encoded data part)
            String[] parts = accessToken.split("\\.");
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]));
            JsonObject payloadObj = JsonParser.parseString(payload).getAsJsonObject();
            // Extract values
            this.customer = payloadObj.get("customer").getAsString();
            this.expiry = payloadObj.get("exp").getAsLong();
        } catch (Exception e) {
            log.error("Error parsing access token: " + e.getMessage());
        }
    }

    /**
     * Uses cancel(false) because this is usually called from refreshToken while it runs as that
     * very task, and interrupting it would interrupt the current thread. It shares the lock with
     * refreshToken and shutdown, so refreshTask is replaced under one lock.
     */
    private synchronized void scheduleRefresh(Instant expiryTime) {
        if (refreshTask != null) {
            refreshTask.cancel(false);
        }
        // Calculate refresh point (1 minute before expiry)
        Instant refreshTime = expiryTime.minus(Duration.ofMinutes(1));
        long delayMillis = Duration.between(Instant.now(), refreshTime).toMillis();
        // A token with under a minute left, or already expired, is refreshed immediately.
        if (delayMillis < 0) delayMillis = 0;
        refreshTask = scheduler.schedule(this::refreshToken, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing until a refresh has been scheduled. cancel(true) interrupts a refresh in
     * progress, and shutdownNow also drops pending retries.
     */
    public synchronized void shutdown() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
            scheduler.shutdownNow();
            log.info("Refresh Token scheduler shut down: " + scheduler.isShutdown());
            log.info("Refresh Token scheduler terminated: " + scheduler.isTerminated());
        }
    }

    // Getters and setters

    /**
     * Returns username.
     *
     * @return username (used for NFON login)
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Returns password for the user name.
     *
     * @return password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Setter for username property.
     *
     * @param username username (used for NFON login)
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Setter for password property.
     *
     * @param password password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the User-Agent header value of the login and refresh requests.
     *
     * @param userAgent User-Agent header value
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Returns access token.
     *
     * @return access token
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Returns refresh token.
     *
     * @return refresh token
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Returns customer.
     *
     * @return customer
     */
    public String getCustomer() {
        return customer;
    }

    /**
     * Returns session expiry time.
     *
     * @return session expiry time
     */
    public long getExpiry() {
        return expiry;
    }

    /**
     * Setter for access token property.
     *
     * @param accessToken access token
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Setter for refresh token property.
     *
     * @param refreshToken refresh token
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Setter for customer property.
     *
     * @param customer customer
     */
    public void setCustomer(String customer) {
        this.customer = customer;
    }

    /**
     * Setter for expiry property.
     *
     * @param expiry session expiration time
     */
    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }
}
