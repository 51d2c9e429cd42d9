/*
 * Keeps every known extension in a concurrent map keyed by uuid, shared through one lazily created
 * instance. Lookup by uuid is a direct get, while lookup by extension number scans every value.
 * addExtension keeps the first entry stored for a uuid, and putExtension replaces it.
 */
package de.dalnenor.nfon;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionRegistry {

    // Map uuid to extension
    private ConcurrentHashMap<String, ExtensionInfo> extensions = new ConcurrentHashMap<>();

    // Singleton instance
    private static ExtensionRegistry instance;

    public static ExtensionRegistry getInstance() {
        if (instance == null) {
            instance = new ExtensionRegistry();
            return instance;
        }
        return instance;
    }

    public ExtensionInfo getExtension(String uuid) {
        return extensions.get(uuid);
    }

    /**
     * Returns the first value in map iteration order whose number equals the argument, or null if
     * none does; with duplicate numbers the entry chosen is not fixed, and an entry with a null
     * number throws NullPointerException.
     */
    public ExtensionInfo findByExtensionNumber(String extensionNumber) {
        ExtensionInfo result = null;
        for (ExtensionInfo info : extensions.values()) {
            if (info.getExtensionNumber().equals(extensionNumber)) {
                result = info;
                break;
            }
        }
        return result;
    }

    public boolean hasExtensionNumber(String extensionNumber) {
        if (findByExtensionNumber(extensionNumber) != null) {
            return true;
        } else {
            return false;
        }
    }

    //add extension to registry without overwriting
    public void addExtension(ExtensionInfo extension) {
        if (extensions == null) extensions = new ConcurrentHashMap<>();
        String uuid = extension.getUuid();
        // A null uuid throws NullPointerException here, as ConcurrentHashMap takes no null keys.
        ExtensionInfo exists = extensions.get(uuid);
        if (exists == null) {
            extensions.put(uuid, extension);
        }
    }

    //add extension to registry with overwriting
    public void putExtension(String uuid, ExtensionInfo extension) {
        if (extensions == null) extensions = new ConcurrentHashMap<>();
        extensions.put(uuid, extension);
    }

    public void removeExtension(String uuid) {
        extensions.remove(uuid);
    }

    /**
     * Live view of the map, so later adds and removals show through it.
     */
    public Collection<ExtensionInfo> getExtensions(){
        return extensions.values();
    }

    @Override
    public String toString() {
        return extensions.toString();
    }

}
