package de.dalnenor.nfon.event;

import de.dalnenor.cti.client.protocol.CtiEvent;
import de.dalnenor.nfon.message.CallMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns NFON call messages into CTI adapter events and keeps CallRegistry and CallIdMapper in step
 * with the calls it has seen.
 */
public class CallEventMapper {
	static Logger logger = LogManager.getLogger(CallEventMapper.class.getName());

	public CallEventMapper() {
		// Initialize singleton instances
		CallRegistry.getInstance();
		CallIdMapper.getInstance();
	}

	/**
	 * This method is the heart of the call event mapping. It has to map call
	 * states and call directions to CTI Adapter events.
	 */
	public CtiEvent mapToEvent(String dialedNumber, CallMessage nfonMessage) {
		// Only the last event built is returned. For an unregistered outbound "ring",
		// ServiceInitiated, Originated and Delivered are built in turn, and only Delivered is
		// returned.
		CtiEvent event = null;

		// Extract data from callMessage
		String nfonCallId = nfonMessage.getUuid();
		String extension = nfonMessage.getExtension();
		String customer = nfonMessage.getCustomer();
		String direction = nfonMessage.getDirection();
		String state = nfonMessage.getState();
		String caller = nfonMessage.getCaller();
		String callerContext = nfonMessage.getCallerContext();
		String callee = nfonMessage.getCallee();
		String calleeContext = nfonMessage.getCalleeContext();
		String lastUpdate = nfonMessage.getUpdated();

		// This records the state before the message, and it is not updated after registerCall
		// below. That is why the HANGUP branch sees the call as unregistered if this same message
		// registered it.
		boolean registered = isCallRegistered(nfonCallId, extension, customer);
		// The extension also forms the user key, extension@customer, inside the factories. That
		// key must match the one used by isCallRegistered.
		String deviceId = extension;
		
		// direction and state must be non-null. These equals calls sit outside any try block.
		if (direction.equals(CallRecord.INBOUND)) {

			// "ServiceInitiatedEvent" is not created for inbound calls.
			// "OriginatedEvent" is not created for inbound calls.

			if (state.equals(CallRecord.DIAL) || state.equals(CallRecord.RING)) {
				// Only the first dial or ring of an inbound call yields a DeliveredEvent. Repeats
				// for a registered call return null.
				if (!registered) {
					// "DeliveredEvent" - call state is "alerting"
					registerCall(nfonCallId, extension, customer, direction, callerContext, calleeContext);
					
					// If mapping fails no event is fired
					try {
						event = CallEventFactory.createDeliveredEvent(deviceId, nfonMessage);
					} catch (Exception e) {
						logger.error("Failed to create DeliveredEvent from NFON message: " + nfonMessage);
					}
				}
			}

		} else if (direction.equals(CallRecord.OUTBOUND)) {

			if (state.equals(CallRecord.CALLER_DIAL)) {
				if (!registered) {
					// Registration comes first because addCall assigns the CSTA call id that the
					// factory looks up. Without it the event would carry a null call id.
					registerCall(nfonCallId, extension, customer, direction, callerContext, calleeContext);
					
					// "ServiceInitatedEvent"
					try {
						event = CallEventFactory.createServiceInitiatedEvent(deviceId, nfonMessage);
					} catch (Exception e) {
						logger.error("Failed to create ServiceInitatedEvent from NFON message: " + nfonMessage);
					}
				}

			} else if (state.equals(CallRecord.DIAL)) {
				// If the call is not registered yet, the "caller-dial" state was missed,
				// so the missing events are created here.
				if (!registered) {
					registerCall(nfonCallId, extension, customer, direction, callerContext, calleeContext);

					try {
						event = CallEventFactory.createServiceInitiatedEvent(deviceId, nfonMessage);
					} catch (Exception e) {
						logger.error("Failed to create ServiceInitatedEvent from NFON message: " + nfonMessage);
					}
				}
				
				// An OriginatedEvent is built on every outbound "dial", whether the call was
				// registered or not.
				try {
					event = CallEventFactory.createOriginatedEvent(deviceId, nfonMessage);
				} catch (Exception e) {
					logger.error("Failed to create OriginatedEvent from NFON message: " + nfonMessage);
				}
				
			} else if (state.equals(CallRecord.RING)) {
				// The "missing" events are created here as well.
				if (!registered) {
					registerCall(nfonCallId, extension, customer, direction, callerContext, calleeContext);

					try {
						event = CallEventFactory.createServiceInitiatedEvent(deviceId, nfonMessage);
					} catch (Exception e) {
						logger.error("Failed to create ServiceInitatedEvent from NFON message: " + nfonMessage);
					}
					
					try {
						event = CallEventFactory.createOriginatedEvent(deviceId, nfonMessage);
					} catch (Exception e) {
						logger.error("Failed to create OriginatedEvent from NFON message: " + nfonMessage);
					}
				}

				// A DeliveredEvent is built on every outbound "ring".
				try {
					event = CallEventFactory.createDeliveredEvent(deviceId, nfonMessage);
				} catch (Exception e) {
					logger.error("Failed to create DeliveredEvent from NFON message: " + nfonMessage);
				}
			}
			
		}

		// Answer and hangup are handled for any direction, including values that are neither
		// inbound nor outbound.
		if (state.equals(CallRecord.ANSWER)) {
			if (!registered) {
				registerCall(nfonCallId, extension, customer, direction, callerContext, calleeContext);
			}
			
			try {
				event = CallEventFactory.createEstablishedEvent(deviceId, nfonMessage);
			} catch (Exception e) {
				logger.error("Failed to create EstablishedEvent from NFON message: " + nfonMessage);
			}

		} else if (state.equals(CallRecord.HANGUP)) {
			// LineState "idle" already creates a ConnectionClearedEvent. So we have
			// to check if the callId is still registered. If not, this "hangup"
			// event can be ignored.
			try {
				// Building the cleared event also removes the call and its id mappings. A repeated
				// hangup for the same call therefore takes the else branch.
				if (registered) {
					event = CallEventFactory.createConnectionClearedEvent(deviceId, nfonMessage);
				} else {
					logger.warn("No need to create a ConnectionClearedEvent for this \"hangup\" event: A ConnectionClearedEvent should be already sent within LineState \"idle\".");
					// no event for the adapter service
					return null;
				}
			} catch (Exception e) {
				logger.error("Failed to create ConnectionClearedEvent from NFON message: " + nfonMessage);
			}
		}

		return event;
	}

	/**
	 * The key is extension@customer, so extension "200" and customer "K1" give "200@K1".
	 */
	private boolean isCallRegistered(String nfonCallId, String extension, String customer) {
		String nfonUserId = extension + "@" + customer;
		CallRecord call = CallRegistry.getInstance().findCall(nfonUserId, nfonCallId);
		if (call == null) {
			return false;
		}
		return true;
	}

	/**
	 * addCall also draws a new CSTA id and stores the mapping in both directions.
	 */
	private void registerCall(String nfonCallId, String extension, String customer, String direction, String callerContext, String calleeContext) {
		String nfonUserId = extension + "@" + customer;
		CallRecord call = new CallRecord();
		call.setUuid(nfonCallId);
		call.setDirection(direction);
		call.setCallerContext(callerContext);
		call.setCalleeContext(calleeContext);
		CallRegistry.getInstance().addCall(nfonUserId, call);
	}
	

}
