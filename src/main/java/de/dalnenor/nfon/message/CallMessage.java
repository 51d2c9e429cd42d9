/*
 * Reads the fields of a call message by JSON key through NfonMessage.getField, so each getter
 * returns the field as text or null when it is absent, JSON null or the message did not parse.
 * CallEventMapper reads direction and state to pick an event, and CallEventFactory reads
 * extension, customer, uuid, caller and callee to build it.
 */
package de.dalnenor.nfon.message;

/**
 * Represents a NFON STOMP message of type "Call".
 *
 */
public class CallMessage extends NfonMessage {

	/**
	 * Each key must match the JSON member name exactly, since JsonObject lookups are
	 * case-sensitive.
	 */
	private static final String UUID_KEY = "uuid";
	private static final String CALLER_KEY = "caller";
	private static final String CALLER_CONTEXT_KEY = "caller_context";
	private static final String CALLEE_KEY = "callee";
	private static final String CALLEE_CONTEXT_KEY = "callee_context";
	private static final String STATE_KEY = "state";
	private static final String UPDATED_KEY = "updated";
	private static final String EXTENSION_KEY = "extension";
	private static final String CUSTOMER_KEY = "customer";
	private static final String DIRECTION_KEY = "direction";

	public CallMessage(String rawMessage) {
		// Passing TYPE_CALL makes isCallMessage return true for this object.
		super(rawMessage, TYPE_CALL);
	}

	public String getUuid() {
		return getField(UUID_KEY);
	}

	public String getCaller() {
		return getField(CALLER_KEY);
	}

	public String getCallerContext() {
		return getField(CALLER_CONTEXT_KEY);
	}

	public String getCallee() {
		return getField(CALLEE_KEY);
	}

	public String getCalleeContext() {
		return getField(CALLEE_CONTEXT_KEY);
	}

	public String getState() {
		return getField(STATE_KEY);
	}

	public String getUpdated() {
		return getField(UPDATED_KEY);
	}

	public String getExtension() {
		return getField(EXTENSION_KEY);
	}

	public String getCustomer() {
		return getField(CUSTOMER_KEY);
	}

	public String getDirection() {
		return getField(DIRECTION_KEY);
	}

	
}
