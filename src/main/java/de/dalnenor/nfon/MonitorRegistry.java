/*
 * Keeps a lazily created shared list of monitor IDs that callers register, deregister and query;
 * register leaves out nulls and duplicates. The backing CopyOnWriteArrayList copies on each
 * change, so toString and contains read a consistent snapshot.
 */
package de.dalnenor.nfon;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitorRegistry {

    static Logger log = LogManager.getLogger(MonitorRegistry.class.getName());

    private CopyOnWriteArrayList<String> monitors = new CopyOnWriteArrayList<>();

    private static MonitorRegistry instance;

    private MonitorRegistry() {
    }

    public static MonitorRegistry getInstance() {
        return instance == null ? instance = new MonitorRegistry() : instance;
    }

    /**
     * @param monitor add the monitor-ID to monitor registry
     */
    public void register(String monitor) {
        // Null and already listed IDs are ignored without logging.
        if (monitor != null && !monitors.contains(monitor)) {
            monitors.add(monitor);
            log.info("Monitor (" + monitor + "/) registered: " + this);
        }
    }

    public void deregister(String monitor) {
        if (monitor == null)
            return;
        // An unregistered ID leaves the list unchanged but is still logged.
        monitors.remove(monitor);
        log.info("Monitor (" + monitor + "/) deregistered: " + this);
    }

    public void clear() {
        monitors.clear();
    }

    /**
     * @param monitor the monitor-ID
     * @return true, if the monitor-ID is registered.
     */
    public boolean isRegistered(String monitor) {
        // Returns false for null, since register never stores it.
        return monitors.contains(monitor);
    }

    @Override
    public String toString() {
        return monitors.toString();
    }
}
