/*
 * Plain mutable record of one phone extension: uuid, extension number, name and status, each
 * starting as null until its setter is called. toString renders whatever the fields currently hold
 * as a JSON object with Gson.
 */
package de.dalnenor.nfon;

import com.google.gson.Gson;

/**
 * NFON extension with the main attributes of the extensions phone data
 */
public class ExtensionInfo {

    /**
     * A status equal to this makes startMonitoring answer DeviceOutOfService instead of
     * registering a monitor; null or any other status counts as available.
     */
    public static final String STATUS_OFFLINE = "offline";
    public static final String STATUS_IDLE = "idle";

    private String uuid;
    private String extensionNumber;
    private String name;
    private String status;

    public ExtensionInfo() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public String getName() {
        return name;
    }

    public String getStatus(){
        return status;
    }

    public void setUuid(String uuid){
        this.uuid = uuid;
    }

    public void setExtensionNumber(String extensionNumber){
        this.extensionNumber = extensionNumber;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setStatus(String status){
        this.status = status;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this); // toJson uses reflection to serialize object
    }

}
