/*
 * Wraps an unbounded LinkedBlockingQueue of NfonMessage that producers fill with enqueue and a
 * consumer such as EventWorker drains with dequeue.
 */
package de.dalnenor.nfon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import de.dalnenor.nfon.message.NfonMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventQueue {

    static Logger log = LogManager.getLogger(EventQueue.class.getName());
    private final BlockingQueue<NfonMessage> events = new LinkedBlockingQueue<>();

    public void clear() {
        events.clear();
    }

    public void enqueue(NfonMessage event) throws InterruptedException {
        events.put(event);
    }

    public NfonMessage dequeue() throws InterruptedException {
        // Blocks the calling thread until a message is available.
        return events.take();
    }
}
