/*
 * Pairs a throwable with the StackTraceUploadBean that carries its upload data; the helpers write
 * into the bean but skip null values, so callers can pass optional data without checks.
 */
package one.hprof.sdk.java;

import java.util.HashMap;

public class TracerLogEntry {

	private final Throwable exception;
	private final StackTraceUploadBean uploadBean;
	
	public TracerLogEntry(Throwable exception) {
		this(exception, new StackTraceUploadBean());
	}

	public TracerLogEntry(Throwable exception, StackTraceUploadBean uploadBean) {
		this.exception = exception;
		this.uploadBean = uploadBean;
	}

	public Throwable getException() {
		return exception;
	}

	public StackTraceUploadBean getUploadBean() {
		return uploadBean;
	}

    public void setDeviceId(String deviceId) {
        if (deviceId != null) {
            uploadBean.setDeviceId(deviceId);
        }
    }

	public void addProperty(String key, String value) {
		if (value == null) {
			return;
		}
		// The map is created on the first non-null value, so a bean that gets none keeps null
		// properties.
		if (uploadBean.getProperties() == null) {
			uploadBean.setProperties(new HashMap<String,String>());
		}
		uploadBean.getProperties().put(key, value);
	}
	
}
