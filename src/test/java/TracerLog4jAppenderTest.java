/*
 * Configures log4j from Properties the way a user would. Logger crash writes to a
 * TracerLog4jAppender given a token, module, collector URL, custom data class and excluded
 * exception class, and logger tokenless writes to a second appender given no token. The single
 * test logs five events and checks that only the error carrying an IOException on logger crash
 * reaches the collector. That report must carry the token, the module, the exception message and
 * the adder's tenant property.
 */
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Properties;

import one.hprof.sdk.java.TracerAPIClient;
import one.hprof.sdk.java.TracerCustomDataAdder;
import one.hprof.sdk.java.TracerLogEntry;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The appender configured from log4j properties, as a user does, pointed at the stand-in.
 */
public class TracerLog4jAppenderTest {

	private static CollectorStub collector;

	/** Named in customDataClassName; gives no crash token. */
	public static class Adder implements TracerCustomDataAdder {
		@Override
		public void addCustom(TracerLogEntry entry, Throwable ex) {
			// Runs for each entry the appender builds, and the test expects tenant=acme in the
			// uploaded properties.
			entry.addProperty("tenant", "acme");
		}
	}

	@BeforeClass
	public static void configure() throws Exception {
		collector = new CollectorStub(0);
		Properties p = new Properties();
		// DEBUG lets warn and error events through the logger, so dropping the warning in the test
		// must be done by the appender.
		p.setProperty("log4j.logger.crash", "DEBUG, T");
		p.setProperty("log4j.appender.T", "one.hprof.sdk.java.TracerLog4jAppender");
		p.setProperty("log4j.appender.T.crashToken", "tok-2");
		p.setProperty("log4j.appender.T.module", "orders");
		p.setProperty("log4j.appender.T.apiUrls", collector.url());
		p.setProperty("log4j.appender.T.customDataClassName", Adder.class.getName());
		// NumberFormatException extends IllegalArgumentException, and the test expects such a
		// subclass to be dropped as well.
		p.setProperty("log4j.appender.T.exclude", "java.lang.IllegalArgumentException");
		// Appender N has a URL and an adder but no crashToken, and its error is expected never to
		// reach the collector.
		p.setProperty("log4j.logger.tokenless", "DEBUG, N");
		p.setProperty("log4j.appender.N", "one.hprof.sdk.java.TracerLog4jAppender");
		p.setProperty("log4j.appender.N.apiUrls", collector.url());
		p.setProperty("log4j.appender.N.customDataClassName", Adder.class.getName());
		PropertyConfigurator.configure(p);
	}

	@AfterClass
	public static void stop() {
		// log4j is shut down first so its appenders close before the collector they post to goes
		// away.
		LogManager.shutdown();
		collector.stop();
	}

	@Test
	public void forwardsOnlyErrorsWithThrowablesNotExcluded() throws Exception {
		Logger logger = Logger.getLogger("crash");
		logger.error("payment failed", new IOException("socket closed"));
		logger.error("no throwable here");
		logger.warn("only a warning", new IOException("warned"));
		logger.error("excluded", new NumberFormatException("subclass of an excluded class"));
		Logger.getLogger("tokenless").error("no token", new IOException("dropped"));

		// Of the five events, the test expects the collector to receive only the first. The others
		// are an error with no throwable, a warning, an excluded subclass and the tokenless
		// logger's error.
		assertEquals(1, collector.crashes.size());
		assertEquals("tok-2", collector.crashes.get(0).get("crashToken"));
		JsonNode bean = TracerAPIClient.JACKSON.readTree(collector.crashes.get(0).get("uploadBean"));
		assertEquals("orders", bean.get("module").asText());
		assertEquals("socket closed", bean.get("properties").get("message").asText());
		assertEquals("acme", bean.get("properties").get("tenant").asText());
	}
}
