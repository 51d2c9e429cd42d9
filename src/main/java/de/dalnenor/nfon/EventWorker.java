/*
 * Takes messages from an EventQueue one at a time on its own thread and routes them to an
 * EventHandler by type, dropping any type other than CallMessage or LineMessage. The loop ends on
 * interruption and then empties the queue. Line messages first update the matching ExtensionInfo
 * in ExtensionRegistry. Outbound caller-answer call events are only logged.
 */
package de.dalnenor.nfon;

import de.dalnenor.connector.listener.EventHandler;
import de.dalnenor.nfon.event.CallRecord;
import de.dalnenor.nfon.message.CallMessage;
import de.dalnenor.nfon.message.LineMessage;
import de.dalnenor.nfon.message.NfonMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the queued messages.
 * Calls the respective handler method for each message type.
 */
public class EventWorker implements Runnable {

    static Logger log = LogManager.getLogger(EventWorker.class.getName());

    private final EventQueue queue;
    private EventHandler handler;

    public EventWorker(EventQueue queue, EventHandler messageHandler) {
        this.queue = queue;
        this.handler = messageHandler;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                NfonMessage message = queue.dequeue();
                dispatch(message);
            } catch (InterruptedException e) {
                // take clears the interrupt flag when it throws, so the flag is set again for code
                // running after run returns.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other failure while dispatching one message is printed, and the loop moves
                // on to the next message.
                e.printStackTrace();
            }
        }
        // Messages still queued when the worker stops are discarded.
        queue.clear();
        log.debug("Event queue's worker thread interrupted - Empty queue.");
    }

    private void dispatch(NfonMessage message) {
        if (message instanceof CallMessage)
            handleCallEvent((CallMessage) message);
        else if (message instanceof LineMessage)
            handleStateEvent((LineMessage) message);
    }

    private void handleStateEvent(LineMessage message) {
        String extension = message.getExtension();
        String line = message.getLine();
        ExtensionInfo extensionInfo = ExtensionRegistry.getInstance().findByExtensionNumber(extension);
        if (extensionInfo != null) {
            extensionInfo.setStatus(line);
            ExtensionRegistry.getInstance().putExtension(extensionInfo.getUuid(), extensionInfo);
        }
        // The status is stored for every known extension, but only "idle" is passed to the handler.
        if (line.equals(ExtensionInfo.STATUS_IDLE)) {
            handler.onStateEvent(message);
        }
    }

    private void handleCallEvent(CallMessage message) {
        String direction = message.getDirection();
        String state = message.getState();
        // Only outbound events in caller-answer state are dropped; a null direction or state
        // throws here and is caught in run.
        if (direction.equals(CallRecord.OUTBOUND) && state.equals(CallRecord.CALLER_ANSWER)) {
            log.info("Ignored NFONCallStateEvent " + message);
        } else {
            handler.onCallEvent(message);
        }
    }
}
