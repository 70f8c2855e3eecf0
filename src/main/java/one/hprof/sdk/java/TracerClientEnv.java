/*
 * Collects host, OS, Java and build details once per process into a singleton and copies them into
 * outgoing beans. init uses double-checked locking on a volatile flag, and each fill method calls
 * it first, so the first bean built pays the lookup cost and later calls read cached fields.
 * Values come from environment variables where set, falling back to the local host name, system
 * properties, a build.number properties file and fixed defaults.
 */
package one.hprof.sdk.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

public class TracerClientEnv {

    public static final TracerClientEnv ENV = new TracerClientEnv();

    private volatile boolean initialized;

    private String hostname;
    private String buildNumber;
    private long buildNumberCode;
    private String osName;
    private String osVersion;
    private String startIdHash;
    private String cloudImage;
    private String cloudMinion;
    private String cloudService;
    private String javaVersion;

    private TracerClientEnv() {
    }

    public void init() {
        if (initialized) {
            return;
        }

        synchronized (this) {
            if (initialized) {
                return;
            }
            // The environment variable wins; the name lookup runs only when it is unset, and a
            // failed lookup leaves hostname null, so no hostname property is added.
            this.hostname = System.getenv("cloud_hostname");
            if (hostname == null) {
                try {
                    hostname = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    hostname = null;
                }
            }
            osName = System.getProperty("os.name");
            osVersion = System.getProperty("os.version");

            javaVersion = System.getProperty("java.version");

            cloudImage = System.getenv("cloud_image");
            cloudMinion = System.getenv("cloud_minion");
            cloudService = System.getenv("cloud_service");

            // Build version order: the cloud_version variable, then the build.number file, then
            // 1.0.0.
            buildNumber = System.getenv("cloud_version");
            if (buildNumber == null) {
                buildNumber = readBuildNumber();
            }
            if (buildNumber == null) {
                buildNumber = "1.0.0";
            }
            buildNumberCode = toVersionCode(buildNumber);

            // Random non-negative id per process start, used as the device id when a bean has
            // none.
            startIdHash = String.valueOf(ThreadLocalRandom.current().nextLong(Long.MAX_VALUE));

            // Set last, so a thread that sees true also sees every field filled above.
            initialized = true;
        }
    }

    public void fillStackTraceBean(TracerLogEntry logEntry) {
        init();
        StackTraceUploadBean uploadBean = logEntry.getUploadBean();
        if (hostname != null) {
            logEntry.addProperty("hostname", hostname);
        }
        uploadBean.setVendor(osName == null ? "no" : osName);
        uploadBean.setOsVersion(osVersion == null ? "1.0" : osVersion);
        uploadBean.setVersionName(buildNumber);
        uploadBean.setVersionCode(buildNumberCode);
        // May be null; TracerAPIClient replaces it when a module is configured.
        uploadBean.setModule(cloudImage);
        logEntry.addProperty("cloud_minion", cloudMinion);
        logEntry.addProperty("cloud_service", cloudService);
        logEntry.addProperty("java.version", javaVersion);
        if (uploadBean.getDeviceId() == null) {
            uploadBean.setDeviceId(startIdHash);
        }

    }

    public void fillDurationTrackBean(DurationTrackBean trackBean) {
        init();
        trackBean.setVendor(osName == null ? "no" : osName);
        trackBean.setOsVersion(osVersion == null ? "1.0" : osVersion);
        if (trackBean.getDeviceId() == null) {
            trackBean.setDeviceId(startIdHash);
        }
    }

    public void fillDurationSampleBean(DurationSampleBean sampleBean) {
        init();
        if (hostname != null) {
            sampleBean.addProperty("hostname", hostname);
        }
        sampleBean.setVersionName(buildNumber);
        sampleBean.setVersionCode(buildNumberCode);
    }

    private static String readBuildNumber() {
        try (InputStream in = readBuildNumberAsStream()) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(in);
            String major = props.getProperty("build.number.major");
            String minor = props.getProperty("build.number.minor");
            String build = props.getProperty("build.number.build");
            // Joins the three properties with dots, for example 2, 15 and 7 give 2.15.7.
            return major + '.' + minor + '.' + build;
        } catch (Exception e) {
            return null;
        }
    }

    private static InputStream readBuildNumberAsStream() throws IOException {
        String cloudImage = System.getenv("cloud_image");
        if (cloudImage != null && !cloudImage.isEmpty()) {
            // A file under /one/<cloud_image>/ takes priority over a build.number resource on the
            // context class loader; a missing resource gives null.
            File buildNumberFile = new File("/one/" + cloudImage + "/build.number");
            if (buildNumberFile.exists()) {
                return new FileInputStream(buildNumberFile);
            }
        }
        return Thread.currentThread().getContextClassLoader().getResourceAsStream("build.number");
    }

    /**
     * Packs up to three parts split on dot, underscore, hash or hyphen: major times 10,000,000,
     * minor times 10,000, plus patch. So 2.15.1234-rc gives 20,000,000 + 150,000 + 1,234 =
     * 20,151,234, and the fourth part is ignored. The digit caps keep parts from overlapping: a
     * minor of at most 999 stays below 10,000,000 and a patch of at most 9999 stays below 10,000.
     */
    private static long toVersionCode(String versionName) {
        if (versionName == null) {
            return 0;
        }
        String[] versionParts = versionName.split("[._#\\-]");
        long versionCode = 0;
        if (versionParts.length > 0) {
            versionCode += toLong(versionParts[0], 3) * 10000000L;
        }
        if (versionParts.length > 1) {
            versionCode += toLong(versionParts[1], 3) * 10000L;
        }
        if (versionParts.length > 2) {
            versionCode += toLong(versionParts[2], 4);
        }
        return versionCode;
    }

    /**
     * Reads at most digitCount digits, skipping other characters, so 12a34 with 3 gives 123 and an
     * empty part gives 0.
     */
    private static long toLong(String part, int digitCount) {
        long value = 0;
        int d = 0;
        for (int i = 0; i < part.length() && d < digitCount; i++) {
            char c = part.charAt(i);
            if (Character.isDigit(c)) {
                value = value * 10 + c - '0';
                d++;
            }
        }
        return value;
    }

}
