package de.dalnenor.nfon.message;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class of the NFON STOMP messages. The raw JSON message is parsed into a
 * JSON object whose fields can be read by key.
 *
 */
public class NfonMessage {
  static final Logger logger = LogManager.getLogger("NFONMessage");

  public static String TYPE_LINE = "Line";
  public static String TYPE_CALL = "Call";

  /** The raw JSON message as string. */
  private String rawMessage;

  /** Represents the raw message as a parsed JSON object. */
  private JsonObject json;

  /** The type of the message which is either "line" or "call". */
  private String messageType;

  /**
   * Invalid JSON is only logged, so the object is still built with json left null, and getField
   * then returns null.
   */
  public NfonMessage(String rawMessage, String messageType) {
    this.rawMessage = rawMessage;
    this.messageType = messageType;

    try {
      parseJson();
    } catch (JsonSyntaxException e) {
      logger.fatal("The following message is not a valid JSON string: " + this.rawMessage);
    }
  }

  /**
   * A null raw message is not parsed. A valid JSON value that is not an object, such as an array
   * or a plain string, also leaves json unchanged.
   */
  private void parseJson() throws JsonSyntaxException {
    if (rawMessage != null) {
      JsonElement jelement = JsonParser.parseString(this.rawMessage);
      if (jelement.isJsonObject()) {
        this.json = jelement.getAsJsonObject();
      }
    }
  }

  public String getRawMessage() {
    return rawMessage;
  }

  public void setRawMessage(String rawMessage) {
    this.rawMessage = rawMessage;
  }

  public JsonObject getJson() {
    return json;
  }

  public void setJson(JsonObject json) {
    this.json = json;
  }

  /**
   * The type is matched ignoring case, so "call" and "Call" both match. messageType must not be
   * null.
   */
  public boolean isLineMessage() {
    return messageType.equalsIgnoreCase(TYPE_LINE);
  }

  public boolean isCallMessage() {
    return messageType.equalsIgnoreCase(TYPE_CALL);
  }

  /**
   * Returns null when the key is absent or JSON null, or the raw message did not parse to an
   * object. A JSON number is returned as text, so 42 gives "42".
   */
  public String getField(String key) {
    JsonElement element = json == null ? null : json.get(key);
    if (element != null && !element.isJsonNull()) {
      return element.getAsString();
    }
    return null;
  }

  @Override
  public String toString() {
    return rawMessage;
  }

}
