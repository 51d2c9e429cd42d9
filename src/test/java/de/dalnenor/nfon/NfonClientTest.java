/*
 * Tests NfonClient, TokenManager and EventWorker against local HTTP servers. It covers the JSON
 * posted to start a call, login with right and wrong credentials, loading extensions that include
 * a null name, and a refused token that no refresh mends. It also checks that line messages for an
 * unknown extension still reach the handler. ExtensionRegistry is one shared instance, so
 * extensions added here stay registered for later tests.
 */
package de.dalnenor.nfon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import de.dalnenor.connector.listener.EventHandler;
import de.dalnenor.nfon.message.CallMessage;
import de.dalnenor.nfon.message.LineMessage;
import stubs.NfonApiStub;

class NfonClientTest {

  @Test
  void initiateCallDialsExtensionsInTheCustomerContextAndDropsALeadingPlus() throws Exception {
    BlockingQueue<JsonObject> posted = new LinkedBlockingQueue<>();
    HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every POST is recorded and answered with uuid "u1", which initiateCall returns.
    api.createContext("/extensions/phone/calls", exchange -> {
      posted.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
          .getAsJsonObject());
      byte[] body = "{\"uuid\":\"u1\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    api.start();
    try {
      NfonClient client = new NfonClient("http://127.0.0.1:" + api.getAddress().getPort(), "demo", "secret");
      // The customer is set directly, so no login is needed. It becomes caller_context.
      client.getTokenManager().setCustomer("c100");
      ExtensionInfo extension = new ExtensionInfo();
      extension.setUuid("uuid-202");
      extension.setExtensionNumber("202");
      ExtensionRegistry.getInstance().addExtension(extension);

      // 202 is in the registry, so the callee counts as internal and its context is the customer,
      // c100.
      assertEquals("u1", client.initiateCall("201", "202"));
      JsonObject internal = posted.take();
      assertEquals("201", internal.get("caller").getAsString());
      assertEquals("c100", internal.get("caller_context").getAsString());
      assertEquals("c100", internal.get("callee_context").getAsString());

      // "+4930123456" is not in the registry. It is sent without its plus, with the context
      // "global".
      client.initiateCall("201", "+4930123456");
      JsonObject external = posted.take();
      assertEquals("4930123456", external.get("callee").getAsString());
      assertEquals("global", external.get("callee_context").getAsString());
    } finally {
      api.stop(0);
    }
  }

  @Test
  void loginFailsOnWrongCredentials() throws Exception {
    NfonApiStub nfon = NfonApiStub.start(0, "demo", "secret", "c100", 3600, Path.of("stubs/extensions.json"));
    try {
      String url = "http://127.0.0.1:" + nfon.getPort();
      // A wrong password fails with an IOException whose message includes the 401 status.
      IOException refused = assertThrows(IOException.class, () -> new TokenManager(url, "demo", "wrong", null).login());
      assertTrue(refused.getMessage().contains("401"));

      TokenManager tokens = new TokenManager(url, "demo", "secret", null);
      tokens.login();
      assertEquals("c100", tokens.getCustomer());
      // The expiry is in epoch seconds, so the current time is divided by 1000 before comparing.
      assertTrue(tokens.getExpiry() > System.currentTimeMillis() / 1000);
      tokens.shutdown();
    } finally {
      nfon.stop();
    }
  }

  @Test
  void fetchExtensionsLoadsANullNameAndFailsOnATokenThatNoRefreshMends() throws Exception {
    // every token refresh is refused, and the first ten requests under /revoked, so that a client
    // that retries a refused token without end comes back
    AtomicInteger refused = new AtomicInteger();
    HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    api.createContext("/", exchange -> {
      // Every request the server does not refuse gets this extension list as its body.
      byte[] body = ("[{\"uuid\":\"u-301\",\"extension_number\":\"301\",\"name\":null},"
          + "{\"uuid\":\"u-302\",\"extension_number\":\"302\",\"name\":\"Bob\"}]").getBytes(StandardCharsets.UTF_8);
      String path = exchange.getRequestURI().getPath();
      // && binds tighter than ||, so /login is always refused. A path under /revoked is refused
      // only while the counter stays at ten or below; the eleventh such request gets 200.
      if (path.equals("/login") || path.startsWith("/revoked") && refused.incrementAndGet() <= 10) {
        exchange.sendResponseHeaders(401, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    api.start();
    try {
      String url = "http://127.0.0.1:" + api.getAddress().getPort();
      // Every path but /login returns the list, so this fetch succeeds even though every login is
      // refused.
      new NfonClient(url, "demo", "secret").fetchExtensions();
      // A JSON null name loads as a Java null, not as the text "null".
      assertNull(ExtensionRegistry.getInstance().findByExtensionNumber("301").getName());
      assertEquals("Bob", ExtensionRegistry.getInstance().findByExtensionNumber("302").getName());

      NfonClient revoked = new NfonClient(url + "/revoked", "demo", "secret");
      revoked.getTokenManager().setAccessToken("revoked");
      // The test fails if fetchExtensions returns. It would return only by retrying past the ten
      // refusals and reaching a 200.
      assertThrows(IOException.class, revoked::fetchExtensions);
    } finally {
      api.stop(0);
    }
  }

  @Test
  void anIdleLineOfAnUnknownExtensionReachesTheHandlerAndANullFieldReadsAsNull() throws Exception {
    BlockingQueue<LineMessage> idle = new LinkedBlockingQueue<>();
    EventQueue queue = new EventQueue();
    // The worker takes messages from the queue on its own thread and passes each LineMessage to
    // onStateEvent.
    Thread worker = new Thread(new EventWorker(queue, new EventHandler() {
      public void onStateEvent(LineMessage aMessage) { idle.add(aMessage); }
      public void onCallEvent(CallMessage aMessage) { }
    }));
    worker.start();
    // 399 is not registered, and its presence is JSON null.
    queue.enqueue(new LineMessage("{\"extension\":\"399\",\"line\":\"idle\",\"presence\":null}"));
    LineMessage message = idle.poll(5, TimeUnit.SECONDS);
    worker.interrupt();
    assertEquals("399", message.getExtension());
    assertNull(message.getPresence());
  }
}
