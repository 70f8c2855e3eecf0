/*
 * Hook letting callers add custom data while buildLogEntry assembles an entry.
 */
package one.hprof.sdk.java;

public interface TracerCustomDataAdder {

    void addCustom(TracerLogEntry entry, Throwable ex);

    default String getCrashToken() {
        return null;
    }
}
