/*
 * Builds the crash and duration beans that TracerAPIClient uploads, filling host, OS and build
 * details from the shared TracerClientEnv, which initializes itself on first use.
 */
package one.hprof.sdk.java;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class TracerBeanBuilder {

    public static TracerLogEntry buildLogEntry(Throwable ex, TracerCustomDataAdder customDataAdder) {
        TracerLogEntry logEntry = new TracerLogEntry(ex);

        String message = ex.getMessage();
        if (message != null) {
            logEntry.addProperty("message", message);
        }

        TracerClientEnv.ENV.fillStackTraceBean(logEntry);

        // Runs after the environment fill, so the callback can overwrite any property set there.
        if (customDataAdder != null) {
            customDataAdder.addCustom(logEntry, ex);
        }
        return logEntry;
    }

    public static DurationTrackBean buildTrackBean(String operation, long duration, String deviceId) {
        DurationSampleBean sampleBean = new DurationSampleBean();
        sampleBean.setName(operation);
        // Recorded with unit ms, so duration is taken as milliseconds.
        sampleBean.setValue(duration);
        sampleBean.setUnit("ms");
        // Wall-clock time since the Unix epoch, in nanoseconds at millisecond precision.
        sampleBean.setTimeUnixNano(TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));

        TracerClientEnv.ENV.fillDurationSampleBean(sampleBean);

        DurationTrackBean trackBean = new DurationTrackBean();
        // Set before filling, so the per-process random id is used only when deviceId is null.
        trackBean.setDeviceId(deviceId);
        trackBean.setSamples(Collections.singletonList(sampleBean));
        TracerClientEnv.ENV.fillDurationTrackBean(trackBean);
        return trackBean;
    }
}
