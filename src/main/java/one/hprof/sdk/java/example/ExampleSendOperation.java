/*
 * Command-line example that builds a TracerConfiguration with module DEV and the TOKEN constant,
 * uses the arguments as collector base URLs when any are given, initialises a TracerAPIClient and
 * sends one perf operation.
 */
package one.hprof.sdk.java.example;

import java.util.Arrays;

import one.hprof.sdk.java.DurationTrackBean;
import one.hprof.sdk.java.TracerAPIClient;
import one.hprof.sdk.java.TracerBeanBuilder;
import one.hprof.sdk.java.TracerConfiguration;

public class ExampleSendOperation {

	private static final String TOKEN = "YOUR_TOKEN";
	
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
		
		// Builds a track bean named msg_test from 1L and null and sends it once; main declares
		// throws Exception, so OK is printed only if neither call fails.
		final DurationTrackBean trackBean = TracerBeanBuilder.buildTrackBean("msg_test", 1L, null);
		tracerClient.trackPerfOperation(trackBean, false);
		
		System.out.println("OK. Perf operation has been sent.");
	}
	
}
