/*
 * Keeps, per user key "extension@customer", the list of calls that CallEventMapper has registered,
 * which decides whether a message belongs to a call already seen. addCall also asks CallIdMapper
 * for a fresh csta id and maps it both ways, and removeCall and removeAllCalls clear those
 * mappings, so the registry and the mapper change together when calls pass through these methods.
 * Callers share one object returned by getInstance.
 */
package de.dalnenor.nfon.event;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CallRegistry {
	static Logger logger = LogManager.getLogger(CallRegistry.class.getName());
	
	private static CallRegistry instance;
	
	/**
	 * Calls of every NFON user, kept in a concurrent hash map.
	 */
	private ConcurrentHashMap<String, ArrayList<CallRecord>> callsByUser = new ConcurrentHashMap<String, ArrayList<CallRecord>>();

	
	public static CallRegistry getInstance() {
		if (instance == null) {
			instance = new CallRegistry();
		}
		return instance;
	}
	
	/**
	 * Returns the stored list itself, or null for an unknown user, so changes to it change the
	 * registry.
	 */
	public ArrayList<CallRecord> getCalls(String nfonUserId) {
		return callsByUser.get(nfonUserId);
	}
	
	public void removeAllCalls(String nfonUserId) {
		// The user's list is detached first; each of its calls then has both id mappings cleared,
		// with the csta id returned by the first removal used as the key for the second.
		ArrayList<CallRecord> calls = callsByUser.remove(nfonUserId);
		if (calls == null) {
			return;
		}
		
		logger.debug("Removed all Calls for NFON user " + nfonUserId);
		
		// Remove mapping for calls
		for (CallRecord call : calls) {
			String nfonCallId = call.getUuid();
			String cstaCallId = CallIdMapper.getInstance().removeNfonToCstaCallId(nfonUserId, nfonCallId);
			CallIdMapper.getInstance().removeCstaToNfonCallId(nfonUserId, cstaCallId);
		}
	}
	
	/**
	 * @param nfonUserId
	 * @return returns true, when there are calls for the given nfon user
	 */
	public boolean hasCalls(String nfonUserId) {
		ArrayList<CallRecord> calls = callsByUser.get(nfonUserId);
		if (calls != null) {
			// Only shrinks the list's capacity and does not change the size tested below.
			calls.trimToSize();
			if (calls.size() > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null call only produces the log lines. Adding a second record with the same uuid adds
	 * another list entry and a new csta id that replaces the forward mapping, which is why
	 * CallEventMapper checks isCallRegistered first.
	 */
	public void addCall(String nfonUserId, CallRecord call) {
		logger.debug("--- BEFORE addCall(" + nfonUserId + ", " + call + ") - " + describeCalls(nfonUserId));
		if (call != null) {
			ArrayList<CallRecord> calls = getCalls(nfonUserId);
			if (calls == null) {
				calls = new ArrayList<CallRecord>();
			}

			calls.add(call);			
			// Needed for a user's first call, when the list was just created; otherwise it
			// re-stores the same list.
			callsByUser.put(nfonUserId, calls);
			
			// Create mapping to CSTA call id
			String nfonCallId = call.getUuid();
			// With a fresh mapper the first registered call gets "100".
			String cstaCallId = CallIdMapper.getInstance().nextCallId();
			CallIdMapper.getInstance().mapNfonToCstaCallId(nfonUserId, nfonCallId, cstaCallId);
			CallIdMapper.getInstance().mapCstaToNfonCallId(nfonUserId, cstaCallId, nfonCallId);
		}
		logger.debug("--- AFTER addCall(" + nfonUserId + ", " + call + ") - " + describeCalls(nfonUserId));
	}
	
	public void removeCall(String nfonUserId, String nfonCallId) {
		logger.debug("--- BEFORE removeCall(" + nfonUserId + ", " + nfonCallId + ") - " + describeCalls(nfonUserId));
		if (nfonCallId != null) {
			ArrayList<CallRecord> calls = getCalls(nfonUserId);
			if (calls != null) {
				for (CallRecord call : calls) {
					// Matching ignores case, so "ABC" finds a record stored as "abc"; only the
					// first match is removed.
					if (nfonCallId.equalsIgnoreCase(call.getUuid())) {
						calls.remove(call);
						break;
					}
				}
				
				// The id mappings below are removed even when no record matched the uuid.
				callsByUser.put(nfonUserId, calls);
				
				// Remove mapping for call
				String cstaCallId = CallIdMapper.getInstance().removeNfonToCstaCallId(nfonUserId, nfonCallId);
				CallIdMapper.getInstance().removeCstaToNfonCallId(nfonUserId, cstaCallId);
			}
		}
		logger.debug("--- AFTER removeCall(" + nfonUserId + ", " + nfonCallId + ") - " + describeCalls(nfonUserId));
	}
	
	/**
	 * Returns the first record whose uuid matches ignoring case, or null when the id is null, the
	 * user is unknown or nothing matches.
	 */
	public CallRecord findCall(String nfonUserId, String nfonCallId) {
		CallRecord foundCall = null;
		if (nfonCallId != null) {
			ArrayList<CallRecord> calls = getCalls(nfonUserId);
			if (calls != null) {
				for (CallRecord call : calls) {
					if (nfonCallId.equalsIgnoreCase(call.getUuid())) {
						foundCall = call;
						break;
					}
				}
			}
		}
		return foundCall;
	}

	public String describeCalls(String nfonUserId) {
		// Gson writes "null" for an unknown user.
		return new Gson().toJson(callsByUser.get(nfonUserId));
	}
}
