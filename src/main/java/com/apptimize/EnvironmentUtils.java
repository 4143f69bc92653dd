/*
 * Gathers facts about the running Android app and device for an SDK: build flags, signing
 * certificates, process names, device and version strings, and a system property value. Most
 * results come from the PackageManager, ActivityManager, Build and Looper, and the text they use
 * comes from a table of strings decoded once when the class loads. The debuggable check and the
 * property lookup each cache their result in a static field, so later calls skip the lookup. The
 * property helpers all read that one cached property through readProperty. The app key check waits
 * for a verification task on a thread pool and records a success in ConfigStore.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvironmentUtils {
    // Strings are stored obfuscated and decoded once when the class loads.
    private static final String[] strings = decodeStrings(new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", ""
    });
    public static final String logTag = EnvironmentUtils.class.getSimpleName();
    /**
     * A certificate counts toward debuggable only when its subject tokens include all three of
     * these entries.
     */
    private static final Set<String> expectedSubjectTokens = new HashSet<>(
        Arrays.asList(new String[] {strings[44], strings[43], strings[45]}));
    /**
     * Null means not yet computed; after the first call it holds the result for the life of the
     * process.
     */
    private static Boolean cachedDebuggable = null;
    private static String cachedProperty = null;

    /**
     * Each character is XORed with keyAt(j) for its position. Applying the same XOR again gives
     * back the input. Interning lets equal decoded strings share one instance.
     */
    private static String[] decodeStrings(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ keyAt(j));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * The key cycles every five positions, for example position 7 gives 7 % 5 = 2 and so returns
     * 5.
     */
    private static int keyAt(int position) {
        switch (position % 5) {
            case 0:
                return 24;
            case 1:
                return 50;
            case 2:
                return 5;
            case 3:
                return 87;
            default:
                return 88;
        }
    }

    /**
     * Returns the value stored under entry 38 if there is one. Otherwise it passes the reference
     * to a ValueCallback and returns whatever the reference holds at that moment, which is null
     * unless the callback has already filled it in.
     */
    public static String loadCachedValue(Context context, Environment apptimizeContext) {
        final Context appContext = context.getApplicationContext();
        final AtomicReference<String> valueRef = new AtomicReference<>(null);

        valueRef.set(ConfigStore.getInstance().getString(appContext, strings[38], null));
        if (valueRef.get() == null) {
            ConfigStore.getInstance().requestValue(appContext, new ValueCallback(valueRef));
        }
        return valueRef.get();
    }

    public static boolean isMainThread() {
        // myLooper() is null on a thread without a looper, so such threads count as not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static String getDeviceName(ApptimizeOptions instanceOptions, String appKey) {
        if (instanceOptions.getDeviceName() != null) {
            return instanceOptions.getDeviceName();
        }
        // appKey must be at least six characters long or substring throws. For example, key
        // "abcdef123" gives Build.MODEL + " abcdef".
        return Build.MODEL + " " + appKey.substring(0, 6);
    }

    /**
     * Synchronized so that concurrent first calls compute and store the cache only once. A false
     * result is cached too and is never rechecked.
     */
    public static synchronized boolean isDebuggable(Context context, Environment apptimizeContext) {
        // Computed once and cached.
        if (cachedDebuggable == null) {
            cachedDebuggable = computeDebuggable(context, apptimizeContext);
        }
        return cachedDebuggable;
    }

    private static boolean computeDebuggable(Context context, Environment apptimizeContext) {
        // The manifest's debuggable flag decides at once, with no certificate work.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        PackageManager pm = context.getPackageManager();
        try {
            // GET_SIGNATURES fills packageInfo.signatures, which the loop below walks. If the
            // package lookup fails, the method reports not debuggable.
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (NameNotFoundException e) {
            Logger.warn(logTag, strings[13], e);
            return false;
        }

        CertificateFactory cert;
        try {
            cert = CertificateFactory.getInstance(strings[15]);
        } catch (CertificateException e) {
            Logger.warn(logTag, strings[16], e);
            return false;
        }

        // Returns true on the first signing certificate whose subject tokens cover every expected
        // token. A certificate that cannot be parsed is logged and skipped, so the other
        // signatures are still checked.
        for (Signature sig : packageInfo.signatures) {
            X509Certificate c;
            try {
                c = (X509Certificate) cert
                    .generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
                final Set<String> subjectTokens = new HashSet<>(
                    Arrays.asList(c.getSubjectX500Principal().getName().split("")));
                if (subjectTokens.containsAll(expectedSubjectTokens)) {
                    return true;
                }

                if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    && apptimizeContext != null) {
                    // Reports the certificate as an event only when an Environment was given.
                    apptimizeContext.getEventReporter().logEvent(EventType.DEBUG_CERTIFICATE, new CertificateEvent(c));
                }
            } catch (CertificateException e) {
                Logger.error(logTag, strings[14], e);
                continue;
            }
        }
        return false;
    }

    public static String getSystemProperty() {
        // Entry 11 is the default returned when the system property named by entry 12 is not set.
        return System.getProperty(strings[12], strings[11]);
    }

    /**
     * Builds a five-field object from two constant pairs, the OS release, the explicit-enable flag
     * and the app version name. put throws JSONException, which is passed on to the caller.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean isExplicitlyEnabled)
        throws JSONException {
        final JSONObject deviceData = new JSONObject();
        deviceData.put(strings[5], strings[7]);
        deviceData.put(strings[3], strings[6]);
        deviceData.put(strings[8], Build.VERSION.RELEASE);
        deviceData.put(strings[4], isExplicitlyEnabled);
        deviceData.put(strings[2], getVersionName(context));
        return deviceData;
    }

    public static String readProperty(Environment apptimizeContext) {
        // The value is looked up once and cached.
        if (cachedProperty != null) {
            return cachedProperty;
        }

        try {
            // The first attempt calls a static one-argument method found by reflection, named by
            // entries 35 and 33, with entry 36 as the argument. Any reflection failure is logged
            // and the next attempt runs.
            Class<?> c = Class.forName(strings[35]);
            Method get = c.getMethod(strings[33], String.class);
            cachedProperty = (String) get.invoke(null, strings[36]);

            return cachedProperty;
        } catch (ClassNotFoundException e) {
            Logger.debug(logTag, strings[32], e);
        } catch (NoSuchMethodException e) {
            Logger.debug(logTag, strings[37], e);
        } catch (IllegalAccessException e) {
            Logger.info(logTag, strings[31], e);
        } catch (InvocationTargetException e) {
            Logger.info(logTag, strings[30], e);
        }

        try {
            // The second attempt runs the command in entry 29 and keeps only the first line of its
            // output. destroy() in the finally block ends the child process even if reading
            // throws.
            java.lang.Process process = Runtime.getRuntime().exec(strings[29]);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                cachedProperty = br.readLine();
            } finally {
                process.destroy();
            }

            return cachedProperty;
        } catch (IOException e) {
            Logger.info(logTag, strings[34], e);
        }

        // apptimizeContext is dereferenced only here, once both lookups have failed, so callers
        // may pass null only if an earlier step succeeds.
        apptimizeContext.getEventReporter().logEvent(EventType.PROPERTY_LOOKUP_FAILED);
        cachedProperty = getSystemProperty();

        return cachedProperty;
    }

    public static boolean hasPropertyPrefix(Environment apptimizeContext) {
        try {
            // readProperty caches its value, so the second read inside isExcludedProperty costs
            // nothing.
            final String prop = readProperty(apptimizeContext);

            // True only when the property starts with entry 42, is not exactly entry 41, and is
            // not excluded.
            if (prop.startsWith(strings[42]) && !prop.equals(strings[41])
                && !isExcludedProperty(apptimizeContext)) {
                    return true;
            }
        } catch (RuntimeException e) {
            throw e;
        }

        return false;
    }

    public static boolean isExcludedProperty(Environment apptimizeContext) {
        try {
            // A property is excluded when it equals entry 40 or starts with entry 39.
            final String prop = readProperty(apptimizeContext);

            if (prop.equals(strings[40])) {
                return true;
            }

            if (prop.startsWith(strings[39])) {
                return true;
            }

        } catch (RuntimeException e) {
            throw e;
        }

        return false;
    }

    public static boolean hasPropertySuffix(Environment apptimizeContext) {
        final String prop = readProperty(apptimizeContext);
        return prop.endsWith(strings[9]);
    }

    public static boolean hasPropertyValue(Environment apptimizeContext) {
        final String prop = readProperty(apptimizeContext);
        return prop.equals(strings[10]);
    }

    public static AppInfo createDeviceRecord(Context context) {
        AppInfo appInfo = new AppInfo();
        // The hash starts empty, so a record that is never enriched fails checkAppKey's length
        // check (0 < 12).
        appInfo.setAppHash("");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Enrichment is only done from API 14 on.
            appInfo = AppInfoEnricher.enrich(context, appInfo);
        }

        return appInfo;
    }

    public static boolean checkAppKey(Context context, String appKey, AppInfo appInfo,
                                      ConfigFetcher configFetcher, Environment apptimizeContext) {
        // A stored true flag under entry 25 skips all checks.
        if (ConfigStore.getInstance().getBoolean(context, strings[25], false)) {
            Logger.debug(logTag, strings[26]);
            return true;
        }

        final String encodedHash = appInfo.getAppHash();
        // The key must end with the first 12 characters of the hash. For example, hash
        // "0123456789abXYZ" requires a key ending in "0123456789ab". A shorter hash fails at once.
        if (encodedHash.length() < 12
            || !appKey.endsWith(encodedHash.substring(0,
            12))) {
            return false;
        }

        final AtomicBoolean verified = new AtomicBoolean(false);
        // The task gets the shared AtomicBoolean, and only its value after get() decides the
        // result.
        final Future<?> taskFuture = ThreadPools.executor.submit(
            new SignatureCheckTask(encodedHash, configFetcher, context, apptimizeContext, verified));

        // Wait for the verification task to finish.
        try {
            // Blocks the calling thread until the task ends. An interrupt is restored on the
            // thread before being wrapped, so callers can still see it.
            taskFuture.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        if (verified.get()) {
            // Remember the success for later.
            ConfigStore.getInstance().putBoolean(context, strings[27], true);
            return true;
        } else {
            // Failures are not stored, so the check runs again next time.
            Logger.error(logTag, strings[28] + encodedHash);
            return false;
        }
    }

    public static boolean isMainProcess(Context context) {
        try {
            // Compares the manifest's application process with the current one.
            // getCurrentProcessName returns "" when it cannot tell, so this then returns false.
            return (context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                .applicationInfo.processName
                .equals(getCurrentProcessName(context)));
        } catch (NameNotFoundException e) {
            Logger.warn(logTag, strings[24]);
            return false;
        }
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // isAnnotationPresent only sees annotations kept at runtime. A null activity gives false.
        return
            (activity != null &&
                activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class));
    }

    public static boolean hasForeignActivities(Context context) {
        // check if app has activities declared in other processes than the main one
        try {
            // GET_ACTIVITIES fills packageInfo.activities, which is null when the app declares
            // none. If the package lookup fails, this returns true.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) {
                return false;
            }
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
            return false;
        } catch (NameNotFoundException e) {
            Logger.warn(logTag, strings[17]);
            return true;
        }
    }

    public static String getCurrentProcessName(Context context) {
        List<ActivityManager.RunningAppProcessInfo> runningProcesses =
            ((ActivityManager) context.getSystemService(strings[21])).getRunningAppProcesses();
        if (runningProcesses == null) {
            Logger.info(logTag, strings[23]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            // The current process is found by matching this process's pid.
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        Logger.info(logTag, strings[22]);
        return "";
    }

    public static String getServiceProcessName(Context context, String serviceClass) {
        try {
            // Matches the service by its fully qualified class name and returns its declared
            // process. It returns "" when no match exists or the package is not found.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceClass)) {
                        return serviceInfo.processName;
                    }
                }
            }
            Logger.info(logTag, strings[20] + serviceClass + strings[19]);
            return "";
        } catch (NameNotFoundException e) {
            Logger.warn(logTag, strings[18]);
            return "";
        }
    }

    /**
     * Get the version name from the application's AndroidManifest.xml.
     */
    public static String getVersionName(Context context) {
        try {
            final PackageInfo packageInfo =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be null when the manifest does not set one.
            return packageInfo.versionName;
        } catch (NameNotFoundException e) {
            Logger.info(logTag, strings[1], e);
            // Entry 0 is the fallback when the package lookup fails.
            return strings[0];
        }
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // Capitalizes only the first character, so "samsung" with model "SM-G900" gives "Samsung
        // SM-G900". An empty manufacturer string would make charAt(0) throw.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer =
                Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        // Returns the API level as decimal text, for example 21 becomes "21".
        return Integer.toString(Build.VERSION.SDK_INT);
    }
}
