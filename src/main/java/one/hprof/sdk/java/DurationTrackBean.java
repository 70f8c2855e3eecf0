/*
 * Plain holder for one perf upload: the app's package name, the device id, vendor and OS version,
 * and the list of duration samples. Every field has a setter, but only the package name and device
 * id have getters, and setSamples stores the caller's list itself rather than a copy.
 */
package one.hprof.sdk.java;

import java.util.List;

/**
 * Body of a perf upload: the samples with the device they came from.
 */
public class DurationTrackBean {

    private String packageName;
    private String deviceId;
    private String vendor;
    private String osVersion;
    private List<DurationSampleBean> samples;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSamples(List<DurationSampleBean> samples) {
        this.samples = samples;
    }
}
