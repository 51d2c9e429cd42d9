/*
 * Holds what CallEventMapper stores about a seen call: its uuid, direction and the caller and
 * callee contexts. CallRegistry keeps these per user and finds them by uuid. The constants are the
 * direction and state strings that CallEventMapper and CallEventFactory compare message fields
 * against.
 */
package de.dalnenor.nfon.event;

import com.google.gson.Gson;

public class CallRecord {

	/**
	 * Compared with equals, so the message field must match exactly, including case.
	 */
	public static final String INBOUND = "inbound";
	public static final String OUTBOUND = "outbound";
	
	public static final String DIAL = "dial";
	public static final String CALLER_DIAL = "caller-dial";
	public static final String CALLER_ANSWER = "caller-answer";
	public static final String RING = "ring";
	public static final String ANSWER = "answer";
	public static final String HANGUP = "hangup";
	
	private String uuid;
	private String direction;
	private String callerContext;
	private String calleeContext;
	
	public String getUuid() {
		return uuid;
	}
	
	public String getDirection() {
		return direction;
	}
	
	public String getCallerContext() {
		return callerContext;
	}
	
	public String getCalleeContext() {
		return calleeContext;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setCallerContext(String callerContext) {
		this.callerContext = callerContext;
	}

	public void setCalleeContext(String calleeContext) {
		this.calleeContext = calleeContext;
	}

	/**
	 * Used in CallRegistry's debug logs, so each record shows as a JSON object of its four fields.
	 */
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
	
	

}
