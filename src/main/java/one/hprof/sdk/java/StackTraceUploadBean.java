/*
 * Holds the metadata of one crash report: module, device vendor and OS version, app version name
 * and code, device id and a string property map. Only the device id and the properties can be read
 * back, and setProperties keeps the given map itself, so entries put into it later still show
 * here.
 */
package one.hprof.sdk.java;

import java.util.Map;

/**
 * Crash report metadata, sent as the uploadBean JSON part; field names are the names on the wire.
 */
public class StackTraceUploadBean {

    private String module;
    private String vendor;
    private String osVersion;
    private String versionName;
    /**
     * A primitive long, so it reads 0 until set, while the String fields stay null.
     */
    private long versionCode;
    private String deviceId;
    private Map<String, String> properties;

    public void setModule(String module) {
        this.module = module;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
