/*
 * Mutable settings holder for TracerAPIClient. The timeout, proxy, URL list, rate and deactivation
 * values are read once at init, while token and module are read again on every upload.
 */
package one.hprof.sdk.java;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TracerConfiguration {

    /**
     * Default list with a single endpoint, so the selector always returns it.
     */
    private static final List<String> PUBLIC_URL = Collections.singletonList("https://api.crash-collector.example");

    /**
     * Nine endpoints chosen by setPrivateApiUrls; the unmodifiable wrappers keep these shared
     * defaults from being changed through getApiUrls.
     */
    private static final List<String> PRIVATE_URLS = Collections.unmodifiableList(Arrays.asList("https://1.api.collector-dc.example",
        "https://2.api.collector-dc.example", "https://3.api.collector-dc.example", "https://1.api.collector-ec.example",
        "https://2.api.collector-ec.example", "https://3.api.collector-ec.example", "https://1.api.collector-sc.example",
        "https://2.api.collector-sc.example", "https://3.api.collector-sc.example"));

    private List<String> apiUrls;
    private String proxy;
    private String token;
    private String module;
    /**
     * Milliseconds, applied to the connection request, connect and socket timeouts.
     */
    private int requestTimeout = 1000;
    /**
     * Shared by crash and sample uploads, since both go through the one limiter.
     */
    private int rateLimitPerSec = 10;
    /**
     * 30 s converted to 30,000 ms, the time a failed URL is skipped.
     */
    private long deactivateUrlTimeAfterFailure = TimeUnit.SECONDS.toMillis(30);

    public TracerConfiguration() {
        this.apiUrls = PUBLIC_URL;
    }

    public List<String> getApiUrls() {
        return apiUrls;
    }

    /**
     * Stored as given; a null or empty list makes init throw.
     */
    public void setApiUrls(List<String> apiUrls) {
        this.apiUrls = apiUrls;
    }

    public void setPrivateApiUrls() {
        this.apiUrls = PRIVATE_URLS;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public int getRateLimitPerSec() {
        return rateLimitPerSec;
    }

    public void setRateLimitPerSec(int rateLimitPerSec) {
        this.rateLimitPerSec = rateLimitPerSec;
    }

    public long getDeactivateUrlTimeAfterFailure() {
        return deactivateUrlTimeAfterFailure;
    }

    public void setDeactivateUrlTimeAfterFailure(long deactivateUrlTimeAfterFailure) {
        this.deactivateUrlTimeAfterFailure = deactivateUrlTimeAfterFailure;
    }
}
