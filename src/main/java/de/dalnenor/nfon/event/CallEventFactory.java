package de.dalnenor.nfon.event;

import de.dalnenor.cti.csta.call.Address;
import de.dalnenor.cti.csta.call.CallFactory;
import de.dalnenor.cti.csta.call.CallReference;
import de.dalnenor.cti.csta.CtiCall;
import de.dalnenor.cti.client.protocol.CtiEvent;
import de.dalnenor.cti.client.protocol.CtiEventWrapper;
import de.dalnenor.nfon.message.CallMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds CTI adapter events from a call message. Each method looks up the CSTA id under
 * dialedNumber@customer, so the call must already be registered, or the id is null.
 */
public class CallEventFactory {
	static Logger logger = LogManager.getLogger(CallEventFactory.class.getName());

	/**
	 * dialedNumber is the local extension. It replaces the callee for inbound calls and the caller
	 * for outbound calls, so the local party is always the one taken from the extension.
	 */
	protected static CtiEvent createDeliveredEvent(String dialedNumber, CallMessage nfonMessage) throws Exception {
		String nfonDeviceId = nfonMessage.getExtension();
		String nfonCallId = nfonMessage.getUuid();
		String customer = nfonMessage.getCustomer();
		
		String nfonUserId = dialedNumber + "@" + customer;
		
		String callee = nfonMessage.getCallee();
		String caller = nfonMessage.getCaller();
		String direction = nfonMessage.getDirection();

		// This is the text "null", not a null reference. It is kept when the direction is neither
		// inbound nor outbound.
		String receivedCallState = "null";
				
		if (direction.equals(CallRecord.INBOUND)) {
			callee = dialedNumber;
			receivedCallState = "alerting";
		} else if (direction.equals(CallRecord.OUTBOUND)) {
			caller = dialedNumber;
			receivedCallState = "connected";
		}

		// - Create CallReference and Address objects
		// - Get the CTI adapter's call id
		// - Create the CTI adapter's CtiCall object
		Address calleeAddress = new Address(callee, "dialingNumber");
		Address callerAddress = new Address(caller, "dialingNumber");
		String cstaCallId = CallIdMapper.getInstance().getCstaCallId(nfonUserId, nfonCallId);
		// The call reference is tied to the callee address.
		CallReference callRef = new CallReference(cstaCallId, calleeAddress);
		CtiCall call = CallFactory.createDeliveredCall(nfonDeviceId, callRef, null, callerAddress, calleeAddress, null, calleeAddress, receivedCallState, "newCall", null, null);

		// Create the CTIAdapter's event
		return new CtiEventWrapper(call);
	}

	/**
	 * Same party substitution as createDeliveredEvent, but no call state is passed.
	 */
	protected static CtiEvent createEstablishedEvent(String dialedNumber, CallMessage nfonMessage) throws Exception {
		String nfonDeviceId = nfonMessage.getExtension();
		String nfonCallId = nfonMessage.getUuid();
		
		String customer = nfonMessage.getCustomer();
		String nfonUserId = dialedNumber + "@" + customer;

		String callee = nfonMessage.getCallee();
		String caller = nfonMessage.getCaller();
		String direction = nfonMessage.getDirection();

		if (direction.equals(CallRecord.INBOUND)) {
			callee = dialedNumber;
		} else if (direction.equals(CallRecord.OUTBOUND)) {
			caller = dialedNumber;
		}
		
		// - Create CallReference and Address objects
		// - Get the CTI adapter's call id
		// - Create the CTI adapter's CtiCall object
		Address calleeAddress = new Address(callee, "dialingNumber");
		Address callerAddress = new Address(caller, "dialingNumber");
		String cstaCallId = CallIdMapper.getInstance().getCstaCallId(nfonUserId, nfonCallId);
		CallReference callRef = new CallReference(cstaCallId, calleeAddress);
		CtiCall call = CallFactory.createEstablishedCall(nfonDeviceId, callRef, null, callerAddress, calleeAddress, null, calleeAddress, null, null);

		// Create the CTIAdapter's event
		return new CtiEventWrapper(call);
	}

	/**
	 * Clears the call. The CSTA id is read before removeCall because removeCall also deletes that
	 * mapping. Reversing the order would give a null id.
	 */
	protected static CtiEvent createConnectionClearedEvent(String dialedNumber, CallMessage nfonMessage) throws Exception {
		String nfonDeviceId = nfonMessage.getExtension();
		String customer = nfonMessage.getCustomer();
		String nfonCallId = nfonMessage.getUuid();
		
		String nfonUserId = dialedNumber + "@" + customer;

		// - Create Address objects
		Address address = new Address(dialedNumber, "dialingNumber");

		// - Map the CTI adapter's call id to the NFON call id
		String cstaCallId = CallIdMapper.getInstance().getCstaCallId(nfonUserId, nfonCallId);

		logger.debug("cstaCallId '" + cstaCallId + "' is mapped to nfonCallId '" + nfonCallId + "'");

		// - Create CallReference object
		// - Create the CTIAdapter's call object:
		CallReference callRef = new CallReference(cstaCallId, address);
		// From here on, the registry and mapper no longer know this call. A later hangup for it is
		// treated as unregistered.
		CallRegistry.getInstance().removeCall(nfonUserId, nfonCallId);

		// A ConnectionClearedEvent consists of a cleared CtiCall object:
		CtiCall call = CallFactory.createClearedCall(nfonDeviceId, callRef, null, address, "null", "normalClearing");

		// Create the CTIAdapter's event
		return new CtiEventWrapper(call);
	}

	/**
	 * Carries only the local extension's address. The callee is not yet part of the event.
	 */
	protected static CtiEvent createServiceInitiatedEvent(String dialedNumber, CallMessage nfonMessage) throws Exception {
		String nfonDeviceId = nfonMessage.getExtension();
		String nfonCallId = nfonMessage.getUuid();
		
		String customer = nfonMessage.getCustomer();
		String nfonUserId = dialedNumber + "@" + customer;

		// - Map the CTI adapter's call id to the NFON call id
		String cstaCallId = CallIdMapper.getInstance().getCstaCallId(nfonUserId, nfonCallId);

		// - Create Address objects
		Address address = new Address(dialedNumber, "dialingNumber");

		// - Create CallReference object
		// - Create the CTIAdapter's call object:
		CallReference callRef = new CallReference(cstaCallId, address);
		CtiCall call = CallFactory.createInitiatedCall(nfonDeviceId, callRef, null, address, "newCall");

		// Create the CTIAdapter's event
		return new CtiEventWrapper(call);
	}

	/**
	 * The local address is passed for two parties, and the callee from the message is passed as
	 * the third.
	 */
	protected static CtiEvent createOriginatedEvent(String dialedNumber, CallMessage nfonMessage) throws Exception {
		String nfonDeviceId = nfonMessage.getExtension();
		String nfonCallId = nfonMessage.getUuid();
		String customer = nfonMessage.getCustomer();
		
		String nfonUserId = dialedNumber + "@" + customer;

		String callee = nfonMessage.getCallee();

		// - Create Address objects
		// - Map the CTI adapter's call id to the Nfon call id
		// - Create the CTI adapter's CtiCall
		Address callerAddress = new Address(dialedNumber, "dialingNumber");
		Address calleeAddress = new Address(callee, "dialingNumber");
		String cstaCallId = CallIdMapper.getInstance().getCstaCallId(nfonUserId, nfonCallId);
		CallReference callRef = new CallReference(cstaCallId, callerAddress);
		CtiCall call = CallFactory.createOriginatedCall(nfonDeviceId, callRef, null, callerAddress, callerAddress, calleeAddress, "newCall");

		// Create the CTIAdapter's event
		return new CtiEventWrapper(call);
	}

}
