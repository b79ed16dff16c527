/*
 * Decides whether a plugin may be used, and loads plugin classes by reflection. enablePlugin
 * records a plugin for an event in TSConfig and then calls isAvailable. isAvailable reads that
 * record and checks it by hashing a string built from the plugin key and the app's package name,
 * then comparing the result with a value in the manifest meta-data. If that check fails, it still
 * returns true when the app is debuggable. The result is cached in the singleton's checked field,
 * so the check runs again on each call until it first succeeds. loadFromJson maps config values to
 * class names and runs each class's factory and a no-argument method.
 */
package com.dorbefen.locationmanager.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginChecker {
    private static PluginChecker instance                                   = null;
    private static final String tag                                         = Application.Ephp("");
    private static final String metaKey                                    = Application.Ephp("");
    private static final String configKey                                  = Application.Ephp("");

    public static final int EVENT_PLUGIN                                                           = 1;

    /**
     * Cached result of isAvailable: once true it is never recomputed, while false lets the next
     * call check again.
     */
    private Boolean checked = false;

    /**
     * Maps event codes to the class names that loadAndInvoke loads; a code with no entry gives
     * null.
     */
    private static final Map<Integer, String> pluginClasses                           = new HashMap<Integer, String>();
    static {
        pluginClasses.put(EVENT_PLUGIN, Application.Ephp(""));
    }

    /**
     * Last package-name segments that verifyPlugin strips off for its second hash attempt.
     */
    private static final List<String> knownSuffixes = Arrays.asList(new String[] {
            Application.Ephp(""),
            Application.Ephp(""),
            Application.Ephp(""),
            Application.Ephp(""),
            Application.Ephp(""),
            Application.Ephp(""),
            Application.Ephp("")
    });
    /**
     * Memo for isDebuggable: null means not yet computed, and any lookup failure is cached as
     * false.
     */
    private Boolean debuggable = null;

    /**
     * The instance is created lazily; createInstance is synchronized and checks for null again
     * before constructing.
     */
    public static PluginChecker getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private static synchronized PluginChecker createInstance() {
        if (instance == null) {
            instance = new PluginChecker();
        }
        return instance;
    }

    /**
     * Only EVENT_PLUGIN is handled and other codes do nothing. Calling isAvailable right after
     * storing the plugin runs the cached check at once.
     */
    public void enablePlugin(Context context, int event) {
        switch(event) {
            case EVENT_PLUGIN:
                TSConfig.getInstance(context).setPluginForEvent(EVENT_PLUGIN, Application.Ephp(""));
                this.isAvailable(context);
                break;
        }
    }

    /**
     * Keys only serve to fetch values, and each value must be an integer event code. A non-integer
     * value throws JSONException, which is logged, and the loop moves on so later keys still load.
     */
    public void loadFromJson(Context context, JSONObject config) {
        Iterator keys = config.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                Integer event = config.getInt(key);
                loadAndInvoke(context, pluginClasses.get(event));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a flag constant from ApplicationInfo by reflection and tests it against the app's
     * flags; for example, flags 0b110 with constant 0b010 gives true.
     */
    private boolean isDebuggable(Context context) {
        if (debuggable != null) { return debuggable; }

        String appPackage = context.getPackageName();
        try {
            Field declaredField = ApplicationInfo.class.getDeclaredField(Application.Ephp(""));
            PackageManager pm = context.getPackageManager();
            int flags = pm.getApplicationInfo(appPackage, 0).flags;
            int atrribute = declaredField.getInt(declaredField);
            debuggable = ((flags & atrribute) != 0);
            return debuggable;
        } catch (PackageManager.NameNotFoundException x) {
        } catch (NoSuchFieldException x) {
            TSLog.logger.error(TSLog.error(x.getMessage()));
        } catch (IllegalAccessException x) {
            TSLog.logger.error(TSLog.error(x.getMessage()));
        }
        // An unknown package, which is not logged, or a missing or inaccessible field ends here
        // and is cached as not debuggable.
        debuggable = false;
        return debuggable;
    }

    public boolean isAvailable(Context context) {
        if (!checked) {
            // A stored code of zero or less skips verification, leaving only the debuggable
            // fallback.
            int eventPlugin = TSConfig.getInstance(context).getPluginForEvent(Application.Ephp(""));
            if (eventPlugin > 0) {
                switch(eventPlugin) {
                    case PluginChecker.EVENT_PLUGIN:
                        checked = verifyPlugin(context, Application.Ephp(""));
                        break;
                }
            }
            // Not verified: still allow availability when the app is debuggable.
            if (!checked && isDebuggable(context)) {
                checked = true;
            }
        }
        return checked;
    }

    private void loadAndInvoke(Context context, String fqn) {
        try {
            // Look up the plugin class and its static factory taking a Context
            Class<?> plugin = Class.forName(fqn);
            Class[] arguments = new Class[1];
            arguments[0] = Context.class;
            Method factoryMethod = plugin.getMethod(Application.Ephp(""), arguments);
            // Call the factory, then a no-argument method on the object it returns
            Method loadMethod = plugin.getMethod(Application.Ephp(""));
            Object instance = factoryMethod.invoke(plugin, context);
            loadMethod.invoke(instance);
        } catch (ClassNotFoundException e) {
            Log.e(Application.Ephp(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.Ephp(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.Ephp(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.Ephp(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.Ephp(""), e.toString());
        }
    }

    /**
     * Returns true when the manifest value matches the hash for the full package name, or else for
     * the package with a known last segment removed. For example, with parts [a, b, x] where x is
     * a known suffix, the retry uses a and b joined.
     */
    private boolean verifyPlugin(Context context, String pluginClass) {
        String packageName = context.getPackageName();
        // Expected hash
        String hash = readMetaData(context, pluginClass);
        // No hash in the manifest: nothing to verify against.
        if (hash == null) {
            this.logError(Application.Ephp("")  + pluginClass, Application.Ephp("") + pluginClass + Application.Ephp(""));
            return false;
        }

        try {
            boolean isValid = verifyHash(packageName, pluginClass, hash);
            if (isValid) { return true; }

            // Retry with the last package segment removed when it is one of the known suffixes.
            String[] parts = packageName.split(Application.Ephp(""));
            String lastToken = parts[parts.length-1];           // <-- Grab the last token after splitting.
            // Only one segment is ever stripped, so a name ending in two known suffixes is tried
            // at full length and one level up only.
            if (knownSuffixes.contains(lastToken)) {
                packageName = join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.Ephp(""));
                isValid = verifyHash(packageName, pluginClass, hash);
                if (isValid) {
                    return true;
                }
            }

        } catch (Exception x) {
            // Any exception from splitting or hashing is logged here and falls through to the
            // failure log below.
            TSLog.logger.error(TSLog.error(Application.Ephp("")));
        }
        // If the retry ran, packageName holds the stripped form here.
        logError(Application.Ephp("")  + pluginClass, packageName);

        return false;
    }

    /**
     * Any failure to get the digest or encode the input is logged and returned as no match rather
     * than thrown.
     */
    private boolean verifyHash(String packageName, String pluginClass, String hash) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.Ephp(""));
        } catch (Exception x) {
            this.logError(Application.Ephp("") + pluginClass, packageName);
            return false;
        }

        byte[] input = null;
        try {
            String value = pluginClass + Application.Ephp("") + packageName + Application.Ephp("") + Application.Ephp("");
            input = md.digest(value.getBytes(Application.Ephp("")));
            // BigInteger(1, input) reads the digest as a non-negative number, and the width put
            // into the format is two characters per byte, so a 32-byte digest gives 64.
            String calcHash = String.format(Application.Ephp("") + (input.length * 2) + Application.Ephp(""), new BigInteger(1, input));
            // Case is ignored, so the manifest value may use either letter case.
            if (calcHash.equalsIgnoreCase(hash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.Ephp("")));
        }
        return false;
    }

    private void logError(String title, String msg) {
        TSLog.logger.error(TSLog.error(title + Application.Ephp("")+ msg));
    }
    /**
     * Returns null when the package lookup fails or the key is absent from the meta-data.
     */
    private String readMetaData(Context context, String key) {
        String hash;
        try {
            Bundle bundle = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            hash = bundle.getString(key);
            if (hash == null) {
                return null;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return hash;
    }

    /**
     * Puts delim only between elements: [a, b] gives a, delim, b, and an empty list gives an empty
     * string.
     */
    private static String join(List<String> list, String delim) {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";
        for(String s : list) {
            sb.append(loopDelim).append(s);
            loopDelim = delim;
        }
        return sb.toString();
    }
}
