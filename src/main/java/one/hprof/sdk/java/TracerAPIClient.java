/*
 * Sends crash stack traces and duration samples to a collector over HTTP. init must run first: it
 * builds the HTTP client, URL selector and rate limiter, then sets the volatile flag that both
 * upload paths check, so calls before it are dropped. Each upload passes the shared rate limiter,
 * picks a base URL and posts. On an I/O failure it tells the selector to avoid that URL for a
 * while. In quiet mode failures are swallowed; otherwise non-200 replies and I/O errors reach the
 * caller.
 */
package one.hprof.sdk.java;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class TracerAPIClient {

    private TracerConfiguration config;
    private HttpClient httpClient;
    private RequestUrlSelector urlSelector;
    private SimpleRateLimiter rateLimiter;
    /**
     * Written last in init, so a thread that sees true also sees the other fields.
     */
    private volatile boolean initialized;

    public void init(TracerConfiguration config) {
        this.config = config;
        if (config.getToken() == null || config.getToken().isEmpty()) {
            throw new IllegalArgumentException("token is empty");
        }
        // One timeout value, in milliseconds, covers taking a pooled connection, connecting and
        // waiting for data.
        RequestConfig.Builder rb = RequestConfig.custom()
            .setConnectionRequestTimeout(config.getRequestTimeout())
            .setConnectTimeout(config.getRequestTimeout())
            .setSocketTimeout(config.getRequestTimeout());

        HttpClientBuilder httpClientBuilder = HttpClients.custom()
            .setDefaultRequestConfig(rb.build())
            .setSSLSocketFactory(createDefaultSSLFactory())
            .disableAutomaticRetries();

        String proxyAddr = config.getProxy();
        if (proxyAddr != null) {
            // Read as host:port split at the first colon, so proxy:3128 gives port 3128, and a
            // non-numeric port throws out of init; without a colon the whole string is the host.
            int sep = proxyAddr.indexOf(':');
            if (sep >= 0) {
                httpClientBuilder.setProxy(new HttpHost(proxyAddr.substring(0, sep), Integer.parseInt(proxyAddr.substring(sep + 1))));
            } else {
                httpClientBuilder.setProxy(new HttpHost(proxyAddr));
            }
        }

        httpClient = httpClientBuilder.build();

        // Throws if the configured URL list is null or empty, which leaves initialized false.
        urlSelector = new RequestUrlSelector(config.getApiUrls(), config.getDeactivateUrlTimeAfterFailure());

        rateLimiter = new SimpleRateLimiter(config.getRateLimitPerSec());

        TracerClientEnv.ENV.init();

        initialized = true;
    }

    public void uploadStackTrace(TracerLogEntry log) throws IOException {
        uploadStackTrace(log, true);
    }

    public void uploadStackTrace(TracerLogEntry log, boolean quiet) throws IOException {
        if (!initialized) {
            return;
        }
        // A slot is used up even if the entry is then rejected below.
        if (!rateLimiter.checkRate()) {
            return;
        }

        if (log.getException() == null || log.getUploadBean() == null) {
            return;
        }

        // Replaces the module that fillStackTraceBean set from the cloud_image variable.
        if (config.getModule() != null) {
            log.getUploadBean().setModule(config.getModule());
        }

        // Null or empty output means the trace could not be compressed, so the crash is dropped.
        byte[] gzipBytes = extractStackTraceGzipped(log.getException());
        if (gzipBytes == null || gzipBytes.length == 0) {
            return;
        }

        MultipartEntityBuilder request = MultipartEntityBuilder.create()
            .addTextBody("type", "CRASH")
            .addTextBody("crashToken", config.getToken())
            .addTextBody("compressType", "GZIP")
            .addBinaryBody("stackTrace", gzipBytes, ContentType.APPLICATION_OCTET_STREAM, "stack.gzip");

        if (log.getUploadBean() != null) {
            try {
                String jsonBean = JACKSON.writeValueAsString(log.getUploadBean());
                request.addTextBody("uploadBean", jsonBean, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            } catch (Exception e) {
                return;
            }
        }

        String url = urlSelector.getUrl();
        try {
            HttpPost httpPost = new HttpPost(url + "/api/crash/upload");
            httpPost.setEntity(request.build());

            HttpResponse response = httpClient.execute(httpPost);
            // Releases the pooled connection; the status line stays readable.
            EntityUtils.consumeQuietly(response.getEntity());

            // In quiet mode the status is not checked, so a non-200 reply neither throws nor marks
            // the URL as failed.
            if (!quiet) {
                if (response == null || response.getStatusLine() == null) {
                    throw new IOException("no http response");
                }
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() != HttpStatus.SC_OK) {
                    // HttpResponseException is an IOException, so the catch below also marks this
                    // URL as failed.
                    throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
                }
            }
        } catch (IOException e) {
            // The URL that was tried, not a fresh pick, is reported to the selector.
            urlSelector.registerError(url);
            if (!quiet) {
                throw e;
            }
        }
    }

    public void trackPerfOperation(DurationTrackBean trackBean) throws IOException {
        trackPerfOperation(trackBean, true);
    }

    public void trackPerfOperation(DurationTrackBean trackBean, boolean quiet) throws IOException {
        if (!initialized) {
            return;
        }
        if (!rateLimiter.checkRate()) {
            return;
        }

        if (trackBean.getPackageName() == null) {
            trackBean.setPackageName(config.getModule());
        }

        String url = urlSelector.getUrl();
        try {
            // The token goes in the query string here, not in a form field as for crashes.
            HttpPost httpPost = new HttpPost(url + "/api/perf/upload?crashToken=" + URLEncoder.encode(config.getToken()));
            httpPost.addHeader("content-type", ContentType.APPLICATION_JSON.getMimeType());
            // Jackson's JsonProcessingException is an IOException, so a serialization failure here
            // also marks the URL.
            String json = JACKSON.writeValueAsString(trackBean);
            httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

            HttpResponse response = httpClient.execute(httpPost);
            // Releases the pooled connection; the status line stays readable.
            EntityUtils.consumeQuietly(response.getEntity());

            if (!quiet) {
                if (response == null || response.getStatusLine() == null) {
                    throw new IOException("no http response");
                }
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() != HttpStatus.SC_OK) {
                    throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
                }
            }
        } catch (IOException e) {
            urlSelector.registerError(url);
            if (!quiet) {
                throw e;
            }
        } catch (Exception e) {
            if (!quiet) {
                throw e;
            }
        }
    }

    /**
     * Fields are serialized directly whatever their visibility and null fields are left out; when
     * reading, unquoted names and unknown properties are accepted.
     */
    public static final ObjectMapper JACKSON = new ObjectMapper()
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Writes the throwable's printStackTrace text through gzip into memory; any failure yields
     * null.
     */
    private static byte[] extractStackTraceGzipped(Throwable exception) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024); GZIPOutputStream gos = new GZIPOutputStream(bos); PrintStream ps = new PrintStream(gos)) {
            exception.printStackTrace(ps);
            // closing finishes the gzip stream before the bytes are taken
            ps.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static SSLConnectionSocketFactory createDefaultSSLFactory() {
        return SSLConnectionSocketFactory.getSocketFactory();
    }
}
