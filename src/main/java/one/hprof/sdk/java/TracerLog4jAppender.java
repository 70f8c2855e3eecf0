/*
 * Forwards exceptions logged through log4j 1.x to a TracerAPIClient. activateOptions resolves the
 * exclude list and the custom data adder, and pins the threshold at ERROR. doAppend applies the
 * threshold and the filter chain, then append drops events with no throwable or an excluded one
 * before sending the rest. The client is built lazily in getTracerClient from the string
 * properties, at most one attempt per ten seconds, and is shared through volatile fields because
 * append reads it without a lock.
 */
package one.hprof.sdk.java;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class TracerLog4jAppender extends AppenderSkeleton {

	// retry init at most every 10 seconds
	private static final long INIT_DELAY = 10 * 1000L;
	
	/**
	 * Settings stay as the raw strings log4j sets from configuration and are only parsed when
	 * getTracerClient builds a client.
	 */
	private String customDataClassName;
	private String exclude;
	private String crashToken;
	private String module;
	private String requestTimeout;
	private String usePrivateUrls;
	private String proxy;
	private String rateLimitPerSec;
	private String apiUrls;
    
	/**
	 * Null until a build succeeds; volatile so the unlocked read in getTracerClient sees a client
	 * published inside the synchronized block.
	 */
	private volatile TracerAPIClient tracerAPIClient;
	private volatile TracerCustomDataAdder customDataAdder;
    private volatile List<Class<?>> excludeClasses;

    /**
     * Starts at 0, so the first call always attempts a build; it is stamped before each attempt,
     * so failed builds and missing tokens also wait out INIT_DELAY.
     */
    private volatile long lastAttemptToInit;
    
	public String getCustomDataClassName() {
		return customDataClassName;
	}

	public void setCustomDataClassName(String customDataClassName) {
		this.customDataClassName = customDataClassName;
	}

	public String getCrashToken() {
		return crashToken;
	}

	public void setCrashToken(String crashToken) {
		this.crashToken = crashToken;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getExclude() {
		return exclude;
	}

	public void setExclude(String exclude) {
		this.exclude = exclude;
	}

	public String getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(String requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

    public String getUsePrivateUrls() {
		return usePrivateUrls;
	}

	public void setUsePrivateUrls(String usePrivateUrls) {
		this.usePrivateUrls = usePrivateUrls;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}
	
	public String getRateLimitPerSec() {
        return rateLimitPerSec;
    }

    public void setRateLimitPerSec(String rateLimitPerSec) {
        this.rateLimitPerSec = rateLimitPerSec;
    }

	public String getApiUrls() {
		return apiUrls;
	}

	/**
	 * Comma-separated base URLs; when set they replace the public or private URLs.
	 */
	public void setApiUrls(String apiUrls) {
		this.apiUrls = apiUrls;
	}

    /**
     * The exclude list is set up before the custom data class is loaded, so a bad class name
     * leaves the exclude list in force.
     */
    public void activateOptions() {
		// ENV.init runs first inside the same try, so if it throws, neither the exclude list nor
		// the custom data adder gets set.
		try {
		    TracerClientEnv.ENV.init();		
			if (exclude != null) {
				StringTokenizer st = new StringTokenizer(exclude, ",");
				List<Class<?>> cls = new ArrayList<Class<?>>();
				while (st.hasMoreTokens()) {
					String className = st.nextToken().trim();
					try {
						// Each name is loaded on its own, so one missing class is logged and
						// skipped while the others still take effect.
						cls.add(Class.forName(className));		
					} catch (ClassNotFoundException e) {
                        LogLog.error("Unable to load excluded exception " + className, e);
					}
				}
				excludeClasses =  cls;
			}
					
			if (customDataClassName != null) {
				customDataAdder = (TracerCustomDataAdder) Class.forName(customDataClassName).getDeclaredConstructor().newInstance();
			}
		} catch (Exception e) {
			errorHandler.error("Unable to instantiate customDataAdder of " + customDataClassName, e, ErrorCode.GENERIC_FAILURE);
		}
		
	    // Applied after the try whatever failed, so any configured threshold is replaced and only
	    // ERROR and FATAL events pass doAppend's level check.
	    this.setThreshold(Level.ERROR);
	}

	private TracerAPIClient getTracerClient() {
	    TracerAPIClient result = tracerAPIClient;
        if (result != null) {
            return result;
        }
        
        // Unlocked fast path: within INIT_DELAY of the last attempt, for example 4 s after it,
        // callers get null at once instead of waiting on the lock.
        if (lastAttemptToInit > (System.currentTimeMillis() - INIT_DELAY)) {
            return null;
        }
        synchronized (this) {
            // Checked again under the lock so threads that queued behind a failed attempt do not
            // each retry it.
            if (lastAttemptToInit > (System.currentTimeMillis() - INIT_DELAY)) {
                return null;
            }
            lastAttemptToInit = System.currentTimeMillis();
            try {
                TracerConfiguration config = new TracerConfiguration();
                // A non-empty crashToken wins; otherwise the token comes from the custom data
                // adder, if one was loaded.
                if (crashToken != null && !crashToken.isEmpty()) {
                    config.setToken(crashToken);
                } else if (customDataAdder != null) {
                    config.setToken(customDataAdder.getCrashToken());
                }
                if (requestTimeout != null && !requestTimeout.isEmpty()) {
                    // A value such as "5s" makes parseInt throw; the catch below reports it,
                    // returns null and the build is retried after INIT_DELAY.
                    config.setRequestTimeout(Integer.parseInt(requestTimeout));
                }
                if (module != null && !module.isEmpty()) {
                    config.setModule(module);
                }
                if ("true".equalsIgnoreCase(usePrivateUrls)) {
                    config.setPrivateApiUrls();
                }
                if (apiUrls != null && !apiUrls.isEmpty()) {
                    // Splits on commas with any surrounding spaces, so " a , b " becomes [a, b];
                    // it runs after setPrivateApiUrls, so an explicit list takes over.
                    config.setApiUrls(Arrays.asList(apiUrls.trim().split("\\s*,\\s*")));
                }
                if (proxy != null && !proxy.isEmpty()) {
                    config.setProxy(proxy);
                }
                if (rateLimitPerSec != null && !rateLimitPerSec.isEmpty()) {
                    config.setRateLimitPerSec(Integer.parseInt(rateLimitPerSec));
                }

                // With no token from either source no client is made; the stamped attempt time
                // means the check repeats ten seconds later.
                if (config.getToken() == null) {
                    return null;
                }
                
                result = new TracerAPIClient();
                result.init(config);
                
                return tracerAPIClient = result;
            } catch (Exception e) {
                errorHandler.error("Unexpected exception", e, ErrorCode.GENERIC_FAILURE);
                return null;
            }
        }
    }

	/**
	 * Same steps as AppenderSkeleton's doAppend (closed check, threshold, filter chain) but
	 * without synchronizing on the appender, so events from several threads can upload at once.
	 */
	public void doAppend(LoggingEvent event) {
    	if (closed) {
    		LogLog.error("Attempted to append to closed appender named [" + name + "].");
    		return;
    	}

        if (!this.isAsSevereAsThreshold(event.getLevel())) {
            return;
        }

        Filter f = this.headFilter;
        // DENY drops the event, ACCEPT skips the remaining filters, NEUTRAL hands the event to the
        // next filter; reaching the end of the chain means accept.
        FILTER_LOOP:
        while(f != null) {
            switch(f.decide(event)) {
                case Filter.DENY: return;
                case Filter.ACCEPT: break FILTER_LOOP;
                case Filter.NEUTRAL: f = f.getNext();
            }
        }
        
        this.append(event);
    }
	
	@Override
	protected void append(LoggingEvent event) {
		
		if (event.getThrowableInformation() == null) {
			return;
		}
		
		Throwable ex = event.getThrowableInformation().getThrowable();
		if (ex == null) {
			return;
		}
		
		if (excludeClasses != null) {
			for (Class<?> clazz : excludeClasses) {
				// Subclasses count as excluded too: excluding java.io.IOException also drops a
				// FileNotFoundException.
				if (clazz.isAssignableFrom(ex.getClass()))
					return;
			}
		}
		
		// Null while no client can be built, so such exceptions are dropped, not queued for later.
		TracerAPIClient tracerClient = getTracerClient();
		if (tracerClient == null) {
		    return;
		}
		
		try {
			// Build and upload errors go to errorHandler as WRITE_FAILURE instead of propagating
			// into the code that logged.
			TracerLogEntry logEntry = TracerBeanBuilder.buildLogEntry(ex, customDataAdder);
			tracerClient.uploadStackTrace(logEntry);
		} catch (Exception exc) {
			errorHandler.error("Could not send Tracer message", exc, ErrorCode.WRITE_FAILURE);
		}
	}

	/**
	 * Events reach Tracer as throwables, so no layout is ever used to format them.
	 */
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * Only drops the references; nothing is called on the client or the adder.
	 */
	public void close() {
		this.customDataAdder = null;
		this.tracerAPIClient = null;
	}
	
	
}
