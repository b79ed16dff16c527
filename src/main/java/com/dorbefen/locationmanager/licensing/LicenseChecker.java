/*
 * Decides whether the host app holds a valid SDK license and caches the answer in three static
 * flags. The key is read from the app's manifest meta-data. It is then compared, ignoring case,
 * with a formatted digest of the key type, the package name and constant text. The key type
 * depends on which classes can be loaded. If the full package name fails and its last segment is a
 * listed suffix, the check is retried without that suffix. Failures are logged and also posted to
 * the main thread as an ErrorReportTask.
 */
package com.dorbefen.locationmanager.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReportTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * SDK License Checker.  Validates the license key declared in the application's meta-data
 * against a hash of the key type and the package name.
 */
public class LicenseChecker {
    /**
     * Created on first use by getMainHandler and reused on every later call.
     */
    private static Handler mainHandler;

    private static final String keyLiteralA = Application.decryptString("");
    private static final String keyLiteralB = Application.decryptString("");
    private static final String keyLiteralC = Application.decryptString("");
    private static final String keyLiteralD = Application.decryptString("");
    private static final String keyLiteralE = Application.decryptString("");
    private static final String keyLiteralF = Application.decryptString("");
    private static final String keyLiteralG = Application.decryptString("");
    private static final String keyLiteralH = Application.decryptString("");
    private static final String keyLiteralI = Application.decryptString("");
    private static final String keyLiteralJ = Application.decryptString("");
    private static final String keyLiteralK = Application.decryptString("");
    private static final String keyLiteralL = Application.decryptString("");
    private static final String keyLiteralM = Application.decryptString("");
    private static final String keyLiteralN = Application.decryptString("");
    private static final String keyLiteralO = Application.decryptString("");
    private static final String keyLiteralP = Application.decryptString("");
    private static final String keyLiteralQ = Application.decryptString("");
    private static final String keyLiteralS = Application.decryptString("");
    private static final String keyLiteralT = Application.decryptString("");
    private static final String keyLiteralU = Application.decryptString("");
    private static final String keyLiteralV = Application.decryptString("");

    /**
     * Last package-name segments that validateLicense may strip before a second hash check;
     * List.contains makes matching exact and case-sensitive.
     */
    private static final List<String> validSuffixes = Arrays.asList(
            Application.decryptString(""), Application.decryptString(""), Application.decryptString(""), Application.decryptString(""),
            Application.decryptString(""), Application.decryptString(""), Application.decryptString("")
    );

    /**
     * Set by markChecked before validation. It is reset after a failure only when the app is not
     * debuggable, so the next isLicensed call validates again.
     */
    private static boolean checkDone = false;
    /**
     * Set only when readLicenseKey returns a non-null key and never cleared, so a later missing
     * key does not reset it.
     */
    private static boolean keyFound = false;
    private static boolean licensed = false;

    /**
     * Probes groups of classes in a fixed order and stops at the first hit: primary, core, alt,
     * legacy, then fallback. If none is present the final branch's string is used. The decrypted
     * result becomes the first part of the hashed input in verifyKeyHash.
     */
    public static String getKeyType() {
        return Application.decryptString(hasPrimaryClass() ? "" :
                (hasCoreClass() ? "" :
                        (hasAltClass() ? "" :
                                (hasLegacyClass() ? "" :
                                        (hasFallbackClass() ? "" : "")
                                ))));
    }

    /**
     * Checks two meta-data keys in order, and the first one present wins even if its value is
     * null. Returns null when there is no meta-data, neither key exists, or the value is not a
     * string. Only a non-null result sets keyFound.
     */
    private static String readLicenseKey(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData == null) {
                return null;
            }
            String licenseKey = null;
            if (metaData.containsKey(Application.decryptString(""))) {
                licenseKey = metaData.getString(Application.decryptString(""));
            } else if (metaData.containsKey(Application.decryptString(""))) {
                licenseKey = metaData.getString(Application.decryptString(""));
            }
            if (licenseKey == null) {
                return null;
            }
            keyFound = true;
            return licenseKey;

        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is reported and yields null, which validateLicense treats as a
            // missing key.
            reportError(ctx, Application.decryptString(""), e.getMessage());
            return null;
        }
    }

    /**
     * Puts the separator only between neighbours: [a, b, c] joined with "." gives "a.b.c", and an
     * empty list gives an empty string.
     */
    private static String joinWithSeparator(List<String> parts, String seperator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (first) {
                first = false;
            } else {
                sb.append(seperator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static boolean hasFallbackClass() {
        return isClassPresent(Application.decryptString(""));
    }

    /**
     * In each of these probes, a group counts as present if any one of its class names loads.
     */
    private static boolean hasLegacyClass() {
        return isClassPresent(Application.decryptString(""))
                || isClassPresent(Application.decryptString(""));
    }

    private static boolean hasPrimaryClass() {
        return isClassPresent(Application.decryptString("")) ||
                isClassPresent(Application.decryptString(""));
    }

    private static boolean hasAltClass() {
        return isClassPresent(Application.decryptString("")) ||
                isClassPresent(Application.decryptString(""));
    }

    private static boolean hasCoreClass() {
        return isClassPresent(Application.decryptString(""));
    }

    /**
     * Concatenates keyType, a constant, packageName and two more constants, then digests the
     * result with hashString. The digest is read as a positive BigInteger and rendered through a
     * format pattern built around digest.length * 2, which is 64 for a 32-byte digest. A failed
     * digest gives false.
     */
    private static boolean verifyKeyHash(String packageName, String keyType, String inputKey) {
        String string = keyType + Application.decryptString("") + packageName + Application.decryptString("") + Application.decryptString("");
        byte[] digest = hashString(string);
        if (digest != null) {
            String source = Application.decryptString("") + digest.length * 2 + Application.decryptString("");
            String sourceKey = String.format(source, new BigInteger(1, digest));
            return (sourceKey.equalsIgnoreCase(inputKey));
        }
        return false;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Class.forName also initializes the class, so a successful probe can run its static
     * initializers.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the flag constant's value by reflection, then tests that bit in the app's flags.
     * Reflection errors are logged and give false.
     */
    private static boolean isAppDebuggable(Context ctx) {
        String packageName = ctx.getPackageName();
        try {
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Field FLAG_DEBUGGABLE = ApplicationInfo.class.getDeclaredField(Application.decryptString(""));
                // The field is static, so the object passed to getInt is ignored.
                final int debuggableValue = FLAG_DEBUGGABLE.getInt(FLAG_DEBUGGABLE);
                final int appFlags = applicationInfo.flags;
                return (appFlags & debuggableValue) != 0;
            } catch (NoSuchFieldException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
            } catch (IllegalAccessException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // The application's own package is always installed
        }
        // In doubt return false
        return false;
    }

    /**
     * Resolves the digest class, a static factory taking a String and a digest method taking
     * byte[], all by reflection. The string's bytes are encoded with a named charset. Any
     * exception is logged and gives null, which verifyKeyHash turns into false.
     */
    private static byte[] hashString(String string) {
        try {
            // The digest class and its methods are resolved by reflection.
            final Class<?> digestClass = Class.forName(Application.decryptString(""));
            final Method methodGetInstance = digestClass.getMethod(Application.decryptString(""), String.class);
            final Method methodDigest = digestClass.getMethod(Application.decryptString(""), byte[].class);
            // The factory is static, so the receiver passed to invoke is ignored.
            final Object digest = methodGetInstance.invoke(digestClass, Application.decryptString(""));
            return (byte[]) methodDigest.invoke(digest, new Object[]{string.getBytes(Application.decryptString(""))});

        }
        catch (ClassNotFoundException ex) {
            Log.e(Application.decryptString(""), Application.decryptString("")  + ex.getMessage());
        }
        catch (NoSuchMethodException ex) {
            Log.e(Application.decryptString(""), Application.decryptString("")  + ex.getMessage());
        }
        catch (IllegalAccessException ex) {
            Log.e(Application.decryptString(""), Application.decryptString("")  + ex.getMessage());
        }
        catch (InvocationTargetException ex) {
            Log.e(Application.decryptString(""), Application.decryptString("")  + ex.getMessage());
        }
        catch (Exception ex) {
            Log.e(Application.decryptString(""), Application.decryptString("")  + ex.getMessage());
        }
        return null;
    }

    /**
     * Validation runs only while checkDone is false; after a success it stays true and later calls
     * reuse the cached result. A debuggable app gets true regardless. Otherwise checkDone,
     * licensed and keyFound must all be true.
     */
    public static boolean isLicensed(Context ctx) {
        if (!checkDone) {
            licensed = validateLicense(ctx);
        }
        if (LicenseChecker.isAppDebuggable(ctx)) {
            return true;
        }
        return checkDone && licensed && keyFound;
    }

    /**
     * The result is discarded; the call is made for its caching and error-reporting side effects.
     */
    public static void checkLicense(Context ctx) {
        isLicensed(ctx);
    }

    /**
     * Gathers the key type, package name, key and debuggable state, then marks the check done
     * before any early return.
     */
    private static boolean validateLicense(Context ctx) {
        String keyType = getKeyType();

        String packageName = ctx.getPackageName();

        String inputKey = readLicenseKey(ctx);
        boolean debuggable = LicenseChecker.isAppDebuggable(ctx);

        markChecked();

        // A missing key is reported, and for non-debuggable apps the check is re-armed so the next
        // isLicensed call tries again.
        if (inputKey == null) {
            reportError(ctx, Application.decryptString(""), Application.decryptString(""));
            if (!debuggable) {
                checkDone = false;
            }
            return false;
        }

        try {
            // Validate license with given package name.
            boolean validKey = verifyKeyHash(packageName, keyType, inputKey);
            if (validKey) return true;

            // Test if last portion of package name is a valid suffix.
            final String[] parts = packageName.split(Application.decryptString(""));
            final String suffix = parts[parts.length - 1];

            // With parts [x, y, z] and z listed, the key is hashed again against x and y rejoined,
            // so a key issued for the base package also matches the suffixed package.
            if (validSuffixes.contains(suffix)) {
                // Strip off the suffix and re-validate without it.
                final String pp = joinWithSeparator(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.decryptString(""));
                validKey = verifyKeyHash(pp, keyType, inputKey);
                if (validKey) return true;
            }
        } catch (Exception e) {
            Log.e(Application.decryptString(""), TSLog.error(Application.decryptString("") + e.getMessage()));
        }
        // The failure message is a constant prefix followed by the supplied key.
        String message = Application.decryptString("");

        message += inputKey;
        reportError(ctx, Application.decryptString(""), message);

        // Failure mirrors the missing-key branch: only non-debuggable apps re-arm the check.
        if (!debuggable) {
            checkDone = false;
        }
        return false;
    }

    private static void markChecked() {
        checkDone = true;
    }

    /**
     * Builds a boxed log block: a header of title, a constant and the package name, then a row
     * with the message. An extra row is added for debuggable apps, followed by a closing constant.
     * The block is logged and the same title and message go to an ErrorReportTask.
     */
    private static void reportError(Context context, String title, String message) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();
        sb.append(TSLog.header(title + Application.decryptString("") + packageName));
        sb.append(TSLog.boxRow(message));
        if (isAppDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decryptString("")));
        }
        sb.append(Application.decryptString("").toString());
        // Posting through the main-looper handler runs the task on the main thread whatever thread
        // called reportError.
        Log.e(Application.decryptString(""), sb.toString());
        // Hand the failure to an ErrorReportTask on the main thread.
        getMainHandler().post(new ErrorReportTask(context, title, message));
    }
}
