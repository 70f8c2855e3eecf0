/*
 * Tests crash and perf uploads against a CollectorStub that listens on a local port, then the
 * client's error paths, the URL selector and the rate limiter. One collector serves the whole
 * class: it starts before every test and stops after all of them, and its report lists are emptied
 * before each test so counts start at zero. Each upload test builds its client with the client
 * helper and reads what arrived from the stub's lists, parsing the JSON parts with the client's
 * own JACKSON mapper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import one.hprof.sdk.java.RequestUrlSelector;
import one.hprof.sdk.java.SimpleRateLimiter;
import one.hprof.sdk.java.TracerAPIClient;
import one.hprof.sdk.java.TracerBeanBuilder;
import one.hprof.sdk.java.TracerConfiguration;
import one.hprof.sdk.java.TracerLogEntry;

import org.apache.http.client.HttpResponseException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's uploads against the collector stand-in from stubs/, and the rules they rest on.
 */
public class TracerAPIClientTest {

    private static CollectorStub collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        // Port 0 lets the OS choose a free port, and url() reports the port actually bound.
        collector = new CollectorStub(0);
    }

    @AfterClass
    public static void stopCollector() {
        collector.stop();
    }

    @Before
    public void clearReports() {
        // The lists outlive each test, so without clearing them the size checks of 3 and 0 would
        // count earlier tests' reports.
        collector.crashes.clear();
        collector.perfs.clear();
    }

    private static TracerAPIClient client(String url) {
        // Token, module and a single URL are set before init, and the upload tests read tok-1 and
        // billing back from what the collector received.
        TracerConfiguration config = new TracerConfiguration();
        config.setToken("tok-1");
        config.setModule("billing");
        config.setApiUrls(Collections.singletonList(url));
        TracerAPIClient client = new TracerAPIClient();
        client.init(config);
        return client;
    }

    private static TracerLogEntry entry() {
        // The callback adds tenant=acme to the entry, and the crash test expects it beside the
        // message property.
        return TracerBeanBuilder.buildLogEntry(new IllegalStateException("disk full"),
            (entry, ex) -> entry.addProperty("tenant", "acme"));
    }

    @Test
    public void crashUploadsReachTheCollectorWithBeanAndGzippedStackTrace() throws Exception {
        TracerAPIClient client = client(collector.url());
        // three in a row: each response must give its pooled connection back
        for (int i = 0; i < 3; i++) {
            client.uploadStackTrace(entry(), false);
        }

        assertEquals(3, collector.crashes.size());
        // Index 2 is the last of the three sequential uploads, since the stub appends reports in
        // arrival order.
        Map<String, String> report = collector.crashes.get(2);
        assertEquals("CRASH", report.get("type"));
        assertEquals("tok-1", report.get("crashToken"));
        assertEquals("GZIP", report.get("compressType"));
        // The stub has already gunzipped this part because compressType is GZIP, so plain text is
        // compared, and on failure the assertion message shows the whole trace.
        assertTrue(report.get("stackTrace"), report.get("stackTrace").startsWith("java.lang.IllegalStateException: disk full"));
        JsonNode bean = TracerAPIClient.JACKSON.readTree(report.get("uploadBean"));
        assertEquals("billing", bean.get("module").asText());
        assertEquals("disk full", bean.get("properties").get("message").asText());
        assertEquals("acme", bean.get("properties").get("tenant").asText());
        // from the build.number test resource
        assertEquals("12.3.45", bean.get("versionName").asText());
        assertEquals(120030045L, bean.get("versionCode").asLong());
    }

    @Test
    public void perfUploadCarriesTokenModuleAndWallClockSample() throws Exception {
        // Wall-clock milliseconds times 1,000,000 give nanoseconds, so for example 1,000 ms
        // becomes 1,000,000,000 ns. The sample's timeUnixNano must fall between this bound and the
        // one taken after the uploads.
        long before = System.currentTimeMillis() * 1000000L;
        TracerAPIClient client = client(collector.url());
        // three in a row: each response must give its pooled connection back
        for (int i = 0; i < 3; i++) {
            // With null as the third argument, the test expects the sample's unit to come out as
            // ms.
            client.trackPerfOperation(TracerBeanBuilder.buildTrackBean("checkout", 42L, null), false);
        }
        long after = System.currentTimeMillis() * 1000000L;

        assertEquals(3, collector.perfs.size());
        // The perf token travels in the crashToken query parameter, which the stub URL-decodes
        // from the request URI.
        assertEquals("tok-1", collector.perfs.get(2).get("crashToken"));
        JsonNode bean = TracerAPIClient.JACKSON.readTree(collector.perfs.get(2).get("json"));
        assertEquals("billing", bean.get("packageName").asText());
        JsonNode sample = bean.get("samples").get(0);
        assertEquals("checkout", sample.get("name").asText());
        assertEquals(42L, sample.get("value").asLong());
        assertEquals("ms", sample.get("unit").asText());
        long time = sample.get("timeUnixNano").asLong();
        assertTrue(time + " not in [" + before + ", " + after + "]", time >= before && time <= after);
    }

    @Test
    public void errorPaths() throws Exception {
        // The stub serves only its two exact paths, so this extra path segment makes it answer
        // 404.
        TracerAPIClient client = client(collector.url() + "/missing");
        try {
            client.uploadStackTrace(entry(), false);
            fail("404 not reported");
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
        // The same failing upload with true as the second argument is expected to return without
        // throwing.
        client.uploadStackTrace(entry(), true);

        TracerConfiguration noToken = new TracerConfiguration();
        // An empty token must make init throw IllegalArgumentException.
        noToken.setToken("");
        try {
            new TracerAPIClient().init(noToken);
            fail("empty token accepted");
        } catch (IllegalArgumentException expected) {
        }

        // A client that never had init called is expected to return quietly and send nothing.
        // Because 404 answers are not recorded either, the stub should still hold no crash
        // reports.
        new TracerAPIClient().uploadStackTrace(entry(), false);
        assertEquals(0, collector.crashes.size());
    }

    @Test
    public void urlSelectorAvoidsFailedUrlAndRateLimiterCapsPerSecond() {
        RequestUrlSelector selector = new RequestUrlSelector(Arrays.asList("http://a", "http://b"), 30000);
        selector.registerError("http://a");
        for (int i = 0; i < 20; i++) {
            assertEquals("http://b", selector.getUrl());
        }

        // With a limit of 2, two checks pass at once and the third is refused.
        SimpleRateLimiter limiter = new SimpleRateLimiter(2);
        assertTrue(limiter.checkRate());
        assertTrue(limiter.checkRate());
        assertFalse(limiter.checkRate());
    }
}
