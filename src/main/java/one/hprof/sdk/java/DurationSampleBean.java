package one.hprof.sdk.java;

import java.util.HashMap;
import java.util.Map;

/**
 * One measured operation: its name, value and unit, taken at timeUnixNano.
 */
public class DurationSampleBean {

    /**
     * The perf test reads name, value, unit and timeUnixNano back from the upload JSON under these
     * names, so renaming a field breaks it.
     */
    private String name;
    private long value;
    private String unit;
    /**
     * Nanoseconds since the epoch. The perf test expects wall-clock milliseconds times 1,000,000,
     * so 1,000 ms gives 1,000,000,000.
     */
    private long timeUnixNano;
    private String versionName;
    private long versionCode;
    private Map<String, String> properties;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setTimeUnixNano(long timeUnixNano) {
        this.timeUnixNano = timeUnixNano;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * The property map is created on first use and a repeated key overwrites.
     */
    public void addProperty(String key, String value) {
        // The map stays null while no property is added.
        if (properties == null) {
            properties = new HashMap<String, String>();
        }
        properties.put(key, value);
    }
}
