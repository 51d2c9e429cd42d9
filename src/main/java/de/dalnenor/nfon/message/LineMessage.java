/*
 * Reads the fields of a line message by JSON key through NfonMessage.getField, each returned as
 * text or null when absent.
 */
package de.dalnenor.nfon.message;

/**
 * Represents a NFON STOMP message of type "Line".
 *
 */
public class LineMessage extends NfonMessage {

	private static final String CUSTOMER_KEY = "customer";
	private static final String EXTENSION_KEY = "extension";
	private static final String LINE_KEY = "line";
	private static final String PRESENCE_KEY = "presence";
	private static final String UPDATED_KEY = "updated";

	public LineMessage(String rawMessage) {
		// Passing TYPE_LINE makes isLineMessage return true for this object.
		super(rawMessage, TYPE_LINE);
	}

	public String getCustomer() {
		return getField(CUSTOMER_KEY);
	}

	public String getExtension() {
		return getField(EXTENSION_KEY);
	}

	public String getLine() {
		return getField(LINE_KEY);
	}

	public String getPresence() {
		return getField(PRESENCE_KEY);
	}

	public String getUpdated() {
		return getField(UPDATED_KEY);
	}

}
