/*
 * Command-line example that sets up a TracerAPIClient as the perf example does, provokes a deep
 * stack through mutual recursion and uploads the caught exception; with TOKEN left null it prints
 * a notice and stops before any setup.
 */
package one.hprof.sdk.java.example;

import java.util.Arrays;

import one.hprof.sdk.java.TracerAPIClient;
import one.hprof.sdk.java.TracerBeanBuilder;
import one.hprof.sdk.java.TracerConfiguration;
import one.hprof.sdk.java.TracerLogEntry;

public class ExampleSendStackTrace {

	private static final String TOKEN = null; // INSERT YOUR TOKEN HERE
	
	public static void main(String... args) throws Exception {
		if (TOKEN == null) {
			System.out.println("ExampleSendStackTrace.TOKEN is null");
			return;
		}
		
		TracerConfiguration config = new TracerConfiguration();
		config.setModule("DEV");
		config.setToken(TOKEN);
		// Optional collector base URLs, e.g. the stand-in from stubs/, instead of the public URL.
		if (args.length > 0) {
			config.setApiUrls(Arrays.asList(args));
		}
	
		TracerAPIClient tracerClient = new TracerAPIClient();
		tracerClient.init(config);
		
		try {
			new ExampleSendStackTrace().foo(0);
			
		} catch (Exception e) {
			// Passing null means no custom data adder contributes to the entry.
			TracerLogEntry logEntry = TracerBeanBuilder.buildLogEntry(e, null);
			tracerClient.uploadStackTrace(logEntry, false);
			System.out.println("OK. Stack trace has been uploaded.");
		}
	}
	
	/**
	 * foo and bar alternate while counting up: foo(0), foo(1), bar(2), foo(3), bar(4) and so on up
	 * to foo(101), then bar(102) throws, leaving 103 alternating frames in the uploaded trace.
	 */
	public void foo(int x) {
		if ((x & 1) == 0) {
			foo(x + 1);
		} else {
			bar(x + 1);
		}
	}
	
	public void bar(int x) {
		if (x > 100) {
			throw new IllegalStateException("Example error message. END");
		}
		
		if ((x & 1) == 0) {
			foo(x + 1);
		} else {
			bar(x + 1);
		}
	}
}
