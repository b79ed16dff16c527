/*
 * Holds the location-tracking configuration as static fields, and a list of SettingSpec entries
 * describes each setting's key, type code, default, minimum, optional setter name and read-only or
 * persistent flags. loadFromJson walks that list for an incoming JSONObject. For each key it reads
 * and clamps the value with parseJsonValue, may transform it through a reflectively found setter,
 * assigns the static field of the same name and writes the value to SharedPreferences.
 * saveDefaults runs the same setter, field and write chain with each spec's default, and
 * initializeSettings decides between that and verifySignature from the debug and check flags.
 * exportSettings reads the stored values back into JSON, which dumpSettings logs. All state is
 * static and shared process-wide, and preferences must be set before any method that reads or
 * writes it.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ServiceHelper;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member shown is static, so the class works as one shared settings store rather than
 * per-instance state.
 */
public class SettingsManager {

    /**
     * Written only through setConfigured; isInitialized returns it and isAutoStartAllowedFlag uses
     * it to block auto start once configuration has happened.
     */
    private static boolean configured = false;
    /**
     * Becomes true in verifySignature as soon as a digest instance is obtained, before the
     * comparison runs, so it is true even when the comparison fails.
     */
    private static boolean signatureChecked = false;
    /**
     * initializeSettings applies defaults whenever this flag is false, together with the two
     * neighbouring flags.
     */
    private static boolean signatureValid = false;
    private static boolean useSignaturePath = false;
    /**
     * Set to true by readApiKey only when the manifest meta-data holds a non-null key string.
     */
    private static boolean hasMetaKey = false;
    /**
     * getAppId, getOrganizationId and getEffectiveDeviceId call methods on these strings, so they
     * must be non-null before those getters run.
     */
    public static String appId, organizationId, authToken, deviceId, alternateDeviceId;

    public static final String emptySuffix = "";

    /**
     * The registry of setting descriptors; loadFromJson, saveDefaults and exportSettings all walk
     * it in list order, so its order is the order in which fields and stored entries are
     * processed.
     */
    public static ArrayList<SettingSpec> settings = new ArrayList<>();
    public static final Float defaultDistanceFilter     = 10f;
    public static final Integer defaultUpdateSeconds    = 60;
    public static final Float defaultMultiplier         = 1f;
    public static final Integer defaultAccuracyLimit    = 25;
    public static final Boolean defaultOffline          = false;
    public static final Integer zeroValue               = 0;
    public static final Integer defaultSyncWindowMs     = 60000;
    public static final Integer defaultNotify           = zeroValue;

    public static final Float defaultScale = 100f;

    public static final String emptyTag = "";

    public static final String nullToken = null;

    /**
     * Location Manager Settings
     */
    public static Long updateInterval;
    public static Float distanceFilter;
    public static Float baseDistance;
    public static Float distanceMultiplier;
    public static Float speedThreshold;
    public static Boolean debugLogging;
    public static Boolean headless;
    public static Integer accuracyThreshold;
    public static Boolean lowPowerMode;
    public static Boolean syncEnabled;
    public static Boolean sampleEnabled;
    /**
     * Starts as false through defaultOffline, unlike the other Boolean settings, which stay null
     * until a load or saveDefaults assigns them; the boolean getters unbox these fields, and
     * unboxing a null throws NullPointerException.
     */
    public static Boolean heartbeatDefault = defaultOffline;
    public static Boolean geofenceEnabled;
    public static Boolean geofencingEnabled;
    public static Boolean autoSync;
    public static Boolean locationEnabled;
    public static Boolean timestampEnabled;
    public static Boolean headlessMode;
    public static Boolean accelerometerEnabled;
    public static Boolean autoStart;
    public static Boolean autoStartFlag;
    public static Boolean offline;
    public static Boolean compressionEnabled;
    public static Boolean oreoFlag;
    public static Boolean wakeLockEnabled;
    public static Boolean batchingEnabled;

    public static Integer batteryLevel;
    public static Integer minAccuracy;
    public static Integer syncInterval;
    public static Integer retryLimit;
    public static Integer stopTimeout;
    public static Integer stopDuration;
    public static Integer activityTimeout;
    public static Integer priority;
    public static Integer maxRetries;
    public static Integer geofenceRadius;
    public static Integer maxBatchSize;

    public static Long batchInterval;
    public static Long timeout;
    public static Long retryInterval;
    public static Long syncTimeout;
    public static Long lastSyncTime;

    /**
     * This field and logLevel have built-in defaults because loadFromJson always passes them to
     * TSLog, even when the JSON contains neither key.
     */
    public static Integer maxLogHistory = 3;
    public static Integer logLevel = 5;

    public static Integer notificationPriority;
    public static Boolean loggingEnabled;
    public static Boolean stopOnTerminate;

    /**
     * Filled in the form produced by parseActivityTypes: a list of small integer codes, with
     * duplicates kept.
     */
    public static ArrayList<Integer> activityTypes;
    public static JSONObject deviceConfig;
    public static JSONObject remoteConfig;

    public static JSONArray tags;
    public static JSONObject cachedConfig;

    public static String installId;
    public static String trackingUrl;
    public static String headerPrefix;
    public static String webhookUrl;
    public static String organizationName;
    public static String region;
    public static String licenseKey;
    public static String serverUrl;
    public static String secretKey;
    public static String filterName;

    /**
     * These constants are resolved once, at class initialisation, through Application.Ephp; any
     * failure in that call would surface while the class is being loaded.
     */
    public static final String prefsKey                     = Application.Ephp("");
    public static final String keyName                      = Application.Ephp("");
    public static final String headerName                   = Application.Ephp("");
    public static final String prefsName                    = Application.Ephp("");
    public static final String defaultValueText             = "";
    public static final String defaultKeyName               = Application.Ephp("");
    public static final String eventTag = Application.Ephp("");
    public static final String logTag = Application.Ephp("");
    public static final String configKeyPrefix = Application.Ephp("");

    public static final String emptyPrefix = "";
    private static final String userAgentPrefix = Application.Ephp("");
    public static final String blankSuffix = "";
    public static final String blankText = "";

    /**
     * modeDefault, zeroMode and sentinelNegative are the values that normalizeSeverity and
     * parseActivityTypes return for their matching inputs.
     */
    public static final int modeDefault = 1;
    public static final int sentinelHigh = -1;
    public static final int zeroMode = 0;
    public static final int sentinelLow = -1;
    public static final int sentinelNegative = -1;
    public static final int modeNone = 0;

    public static final long zeroLong = 0L;
    public static final long defaultDelaySeconds = 5L;

    public static final boolean defaultPersistFlag = true;

    /**
     * Backing store for every persisted setting; each setter that writes opens its own editor and
     * applies it.
     */
    private static SharedPreferences preferences;

    public static final boolean defaultDebugEnabled = false;
    public static final boolean defaultDisableElasticity = false;
    public static final boolean defaultEnabled = true;
    public static final long defaultPollMs = 1000L;
    public static final long defaultIntervalMs = 1000L;
    public static final int defaultBatteryThreshold = 75;
    public static final float defaultAccuracy = 100f;
    public static final long defaultTimeoutDelayMs = 10000L;
    public static final int defaultRetryCount = 5;
    public static final int defaultBatchSize = 25;
    public static final long defaultTimeoutMs = 10000L;
    public static final int defaultStopRetries = 3;
    public static final boolean defaultSyncFlag = false;
    public static final boolean defaultLoggingFlag = false;
    public static final boolean defaultBatchingFlag = false;
    public static final boolean defaultPersist = true;
    public static final boolean defaultHeadlessFlag = false;
    public static final boolean defaultAutoSyncFlag = false;
    public static final boolean defaultWakeLockFlag = false;

    /**
     * Set to true at the end of each loadFromJson, even if every key in that JSON failed to parse;
     * isLoaded exposes it.
     */
    private static boolean loaded = false;
    /**
     * Cleared at the start of every loadFromJson, so it lists only the keys applied by the most
     * recent load, in settings order.
     */
    public static ArrayList<String> loadedKeys = new ArrayList<>();

    /**
     * Recorded by verifySignature from isDebuggable; when true, reportSettingsFailure replaces the
     * caller's title and message with fixed texts.
     */
    private static boolean debugBuild = false;

    private static boolean isComplianceModeEnabled() {
        // On API 26 and above the flag is forced to true and stays true. On older versions the
        // method returns whatever oreoFlag already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoFlag = true;
        }
        return oreoFlag;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static void setLastSyncTime(long timestamp) {
        // The in-memory field is updated first. apply() then commits the edit to the in-memory
        // preferences at once and writes it to disk asynchronously.
        lastSyncTime = timestamp;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.Ephp(""), lastSyncTime);
        editor.apply();
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static String getLicenseKey() {
        // Maps an empty key to null; licenseKey itself must be non-null or isEmpty throws.
        return !licenseKey.isEmpty() ? licenseKey : null;
    }

    private static JSONObject getRemoteConfig() {
        return remoteConfig;
    }

    private static String getOrganizationName() {
        return organizationName;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static String getTrackingUrl() {
        String url = trackingUrl;
        // Only null triggers the fallback; an empty trackingUrl is returned as it is.
        if (trackingUrl == null) {
            url = Application.Ephp("");
        }
        return url;
    }

    private static String getWebhookUrl() {
        return webhookUrl;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static boolean isDebugLogging() {
        return debugLogging;
    }

    private static void setDebugLogging(Boolean isDebugLogging) {
        SharedPreferences.Editor editor = preferences.edit();
        // Follows the same pattern as the other persisting setters: the static field is assigned,
        // then the value is stored under a fixed preference key.
        debugLogging = isDebugLogging;
        editor.putBoolean(Application.Ephp(""), isDebugLogging);
        editor.apply();
    }

    private static String getOrganizationId() {
        return !organizationId.isEmpty() ? organizationId : null;
    }

    private static Integer getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static long getTimeout() {
        return timeout;
    }

    private static String getAppId() {
        String current = appId;

        // The stored id is accepted only if it equals one of two fixed values, ignoring case. Any
        // other value is logged and replaced in the static field itself, so later reads return the
        // replacement without logging again.
        if (!current.equalsIgnoreCase(Application.Ephp("")) && !current.equalsIgnoreCase(Application.Ephp(""))) {
            String msg = Application.Ephp("") + current;
            TSLog.logger.warn(TSLog.warn(msg));
            appId = Application.Ephp("");
        }

        return appId;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxLogHistory() {
        return maxLogHistory;
    }

    private static int getNotificationPriority() {
        // Unboxes the Integer field, so this throws if notificationPriority was never assigned.
        return notificationPriority;
    }

    private static int getActivityTimeout() {
        return activityTimeout;
    }

    private static Integer getGeofenceRadius() {
        return geofenceRadius;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static String getRegion() {
        return region;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    private static String getEffectiveDeviceId() {
        // Prefers the alternate id whenever it is non-empty; both ids must be non-null for this to
        // return without throwing.
        return !alternateDeviceId.isEmpty() ? alternateDeviceId : deviceId;
    }

    private static float computeDistanceFilter(float speed) {
        // With lowPowerMode true, or with no positive speed, the filter stays at baseDistance and
        // does not scale with speed.
        if (speed <= 0f || isSpeedAware()) {
            return baseDistance;
        }

        // Speed rounded to the nearest multiple of 5, expressed in steps of 5.
        float multiplier = (float) (Math.floor((speed / 5.0) + 0.5) * 5.0 / 5.0);

        multiplier = multiplier < 0f ? 0f : multiplier;

        // With baseDistance 10 and distanceMultiplier 1, speed 12 yields 10 + 10 × 1 × 2 = 30. Any
        // speed below 2.5 rounds to 0 and yields baseDistance.
        return baseDistance + (baseDistance * distanceMultiplier * multiplier);
    }

    private static long getBatchInterval() {
        return batchInterval;
    }

    private static Boolean isLoadedKey(String key) {
        // True only for keys applied by the most recent loadFromJson, because that list is cleared
        // at the start of each load.
        return loadedKeys.contains(key);
    }

    /**
     * Reads a stored value by its type code:
     * 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array.
     */
    private static Object readPreference(SettingSpec spec) {
        // Stays null when the spec's type code is outside 0 to 6.
        Object value = null;

        try {
            switch (spec.type) {
                case 0:
                    // A null default is passed through as null, so an absent string key reads back
                    // as null.
                    String stringDefault = null;
                    if (spec.defaultValue != null) {
                        stringDefault = spec.defaultValue.toString();
                    }
                    value = preferences.getString(spec.key, stringDefault);
                    break;
                case 1:
                    // Asking SharedPreferences for a type other than the stored one throws
                    // ClassCastException, which the outer catch turns into the spec default.
                    value = preferences.getInt(spec.key, (Integer) spec.defaultValue);
                    break;
                case 2:
                    value = preferences.getFloat(spec.key, (Float) spec.defaultValue);
                    break;
                case 3:
                    value = preferences.getBoolean(spec.key, (Boolean) spec.defaultValue);
                    break;
                case 4:
                    value = preferences.getLong(spec.key, (Long) spec.defaultValue);
                    break;
                case 5:
                    try {
                        // The default is turned into text with toString, so for type 5 and 6 specs
                        // it must be a non-null JSON value whose text can be parsed.
                        String json = preferences.getString(spec.key, spec.defaultValue.toString());
                        value = new JSONObject(json);
                    } catch (JSONException jsonException) {
                        TSLog.logger.error(TSLog.error(Application.Ephp("") + spec.key));
                        // Malformed stored JSON is logged and replaced by an empty object rather
                        // than the default.
                        value = new JSONObject();
                        jsonException.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        String json = preferences.getString(spec.key, spec.defaultValue.toString());
                        value = new JSONArray(json);
                    } catch (JSONException jsonException) {
                        TSLog.logger.error(TSLog.error(Application.Ephp("") + spec.key));
                        value = new JSONArray();
                        jsonException.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException classCastException) {
            // A stored value whose type does not match the spec is logged, and the spec default is
            // returned in its place.
            String message = Application.Ephp("") + spec.key + Application.Ephp("");
            TSLog.logger.warn(TSLog.warn(message));
            value = spec.defaultValue;
        }

        return value;
    }

    /**
     * Passes the value through the setter named by the spec, looked up on this class by name.
     */
    private static Object invokeSetter(Object value, SettingSpec spec) {
        // A null value is replaced by the spec default before the setter is looked up, so a setter
        // never receives null unless the default is null.
        Object resolvedValue = value;

        if (resolvedValue == null) {
            resolvedValue = spec.defaultValue;
        }

        if (spec.setterName == null) {
            // Specs without a setter name pass the value through unchanged, which is the usual
            // path for plain fields.
            return resolvedValue;
        }

        Class<SettingsManager> klass = SettingsManager.class;

        try {
            Method method;
            // Class.getMethod finds only public methods whose single parameter is exactly the
            // boxed type given here. A setter taking a primitive such as float, or a private one,
            // is not found.
            switch (spec.type) {
                case 0:
                    method = klass.getMethod(spec.setterName, String.class);
                    break;
                case 1:
                    method = klass.getMethod(spec.setterName, Integer.class);
                    break;
                case 2:
                    method = klass.getMethod(spec.setterName, Float.class);
                    break;
                case 4:
                    method = klass.getMethod(spec.setterName, Long.class);
                    break;
                default:
                    method = null;
            }
            // For type codes 3, 5 and 6 no setter is looked up, and the spec default is returned
            // in place of the supplied value. The receiver argument is ignored because the target
            // is static.
            return method != null ? method.invoke(klass, resolvedValue) : spec.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }

        // Every reflection failure ends here, so the caller stores null into the field.
        return null;
    }

    private static Object parseJsonValue(JSONObject json, SettingSpec spec) throws JSONException {
        // JSONObject.get throws when the key is absent; loadFromJson checks has() first so that
        // does not happen there.
        Object raw = json.get(spec.key);
        // JSONObject.NULL reports equals(null) as true, so an explicit JSON null falls back to the
        // spec default.
        if (raw.equals(null)) {
            return spec.defaultValue;
        }

        Object parsed;

        try {
            switch (spec.type) {
                case 3:
                    // org.json coerces compatible text, such as a numeric string for an int. A
                    // value that cannot be coerced throws JSONException, which is not caught here
                    // and makes loadFromJson skip that key.
                    parsed = json.getBoolean(spec.key);
                    break;
                case 1:
                    parsed = json.getInt(spec.key);
                    break;
                case 2:
                    parsed = (float) json.getDouble(spec.key);
                    break;
                case 4:
                    parsed = json.getLong(spec.key);
                    break;
                default:
                    // String and JSON type codes keep the raw object, so a type 5 spec receives
                    // whatever JSONObject the input held.
                    parsed = raw;
            }
        } catch (NumberFormatException numberFormatException) {
            // A NumberFormatException during coercion is logged with the key, the raw value and
            // the default, and the default is used.
            String message = Application.Ephp("") + spec.key +
                    Application.Ephp("") + raw +
                    Application.Ephp("") + spec.defaultValue +
                    Application.Ephp("");
            TSLog.logger.warn(TSLog.warn(message));
            return spec.defaultValue;
        }

        // The minimum must have the same boxed type as the spec's type code, or the comparison
        // casts below throw ClassCastException.
        Object min = spec.minValue;
        if (min == null) {
            return parsed;
        }

        // Numeric values below the spec's minimum are clamped to it.
        boolean belowMin = false;
        // Only types 1, 2 and 4 are compared; strings, booleans and JSON values are never clamped.
        if (spec.type == 1) {
            belowMin = (Integer) parsed < (Integer) min;
        } else if (spec.type == 2) {
            belowMin = (Float) parsed < (Float) min;
        } else if (spec.type == 4) {
            belowMin = (Long) parsed < (Long) min;
        }

        if (belowMin) {
            String message = Application.Ephp("") + spec.key +
                    Application.Ephp("") + parsed +
                    Application.Ephp("") + min;
            TSLog.logger.warn(TSLog.warn(message));
            // Example: an int spec with minimum 0 and input -5 logs a warning and returns 0.
            parsed = min;
        }

        return parsed;
    }

    private static void setDistanceFilter(Float distance) {
        // Persists immediately under a fixed key, unlike setBatteryLevel and setBaseDistance,
        // which change memory only.
        distanceFilter = distance;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.Ephp(""), distanceFilter);
        editor.apply();
    }

    private static void setBatteryLevel(Integer level) {
        batteryLevel = level;
    }

    private static void setBaseDistance(float distance) {
        baseDistance = distance;
    }

    private static void writeSetting(Object value, SettingSpec spec, SharedPreferences.Editor editor) {
        // Uses the same type codes as readPreference, so a written value can be read back through
        // that method with the same spec.
        switch (spec.type) {
            case 0:
                String stringValue = null;
                if (value != null) {
                    stringValue = value.toString();
                }
                // SharedPreferences treats putString with null as removing the key, so a null
                // string setting leaves no stored entry.
                editor.putString(spec.key, stringValue);
                break;
            case 1:
                // Numeric and boolean values are unboxed here, so a null value for type codes 1 to
                // 4 throws NullPointerException.
                editor.putInt(spec.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(spec.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(spec.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(spec.key, (Long) value);
                break;
            case 5:
            case 6:
                // JSON objects and arrays are stored as their text form, which readPreference
                // parses back with the matching JSON type.
                editor.putString(spec.key, value.toString());
                break;
        }
    }

    private static void reportSettingsFailure(String title, String message) {
        String showTitle = title;
        String showMessage = message;

        // In debuggable builds, fixed replacement texts are used instead of the caller's title and
        // message, both in the log and in the posted event.
        if (debugBuild) {
            showTitle = Application.Ephp("");
            showMessage = Application.Ephp("");
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(TSLog.header(showTitle));
        buffer.append(TSLog.boxRow(showMessage));

        Log.i(Application.Ephp(""), buffer.toString());
        // Subscribers on the default EventBus receive the same title and message that were logged.
        EventBus.getDefault().post(new SettingsFailureEvent(showTitle, showMessage));
    }

    private static void loadFromJson(JSONObject json) {
        // Clearing first means the list reflects only this call, even if every key in the JSON
        // fails.
        loadedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();

        for (int i = 0; i < settings.size(); i++) {
            SettingSpec spec = settings.get(i);

            // Read-only specs and keys absent from the JSON keep their current field and stored
            // values.
            if (!spec.readOnly && json.has(spec.key)) {
                try {
                    Object parsedValue = parseJsonValue(json, spec);
                    // The field receives the setter's result, while writeSetting below stores the
                    // clamped parsed value from before the setter ran.
                    Object resolvedValue = invokeSetter(parsedValue, spec);
                    setFieldValue(resolvedValue, spec);
                    writeSetting(parsedValue, spec, editor);
                    loadedKeys.add(spec.key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the loop so a logLevel or maxLogHistory value just loaded reaches TSLog,
        // provided those keys have specs.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxLogHistory());
        // A single apply commits every key written in this load together.
        editor.apply();
        loaded = true;
    }

    private static void setConfigured(boolean isConfigured) {
        configured = isConfigured;
    }

    private static boolean checkPackageSignature(Context ctx) {
        return verifySignature(ctx);
    }

    private static String getSecretKey() {
        return secretKey;
    }

    private static Integer toProviderPriority(Integer priority) {
        // Unlisted inputs, for example 5, keep this balanced default; a null input throws when
        // unboxed in the first comparison.
        Integer out = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

        // Examples: 0 gives high accuracy, 100 gives low power, and both 1000 and 3000 give
        // passive.
        if (priority == -2 || priority == -1 || priority == 0) {
            out = Priority.PRIORITY_HIGH_ACCURACY;
        } else if (priority == 10) {
            out = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        } else if (priority == 100) {
            out = Priority.PRIORITY_LOW_POWER;
        } else if (priority == 1000 || priority == 3000) {
            out = Priority.PRIORITY_PASSIVE;
        }

        return out;
    }

    private static void initializeSettings(Context ctx) {
        if (useSignaturePath) {
            // On this path the verification result is not used here; the flags and the debug state
            // it records are its effects.
            verifySignature(ctx);
        } else {
            boolean debug = isDebuggable(ctx);
            if (!debug) {
                // On non-debuggable builds, defaults are applied unless all three flags are
                // already true; on debuggable builds nothing is changed.
                if (!signatureChecked || !signatureValid || !hasMetaKey) {
                    saveDefaults();
                }
            }
        }
    }

    /**
     * Assigns the static field whose name equals the spec's key.
     */
    private static void setFieldValue(Object value, SettingSpec spec) {
        try {
            // The spec key must equal the name of a field declared in this class; a spec keyed
            // distanceFilter, for example, would assign distanceFilter.
            Field field = SettingsManager.class.getDeclaredField(spec.key);
            // The receiver argument is ignored for a static field. A value not assignable to the
            // field's type throws IllegalArgumentException, which is not caught here.
            field.set(field, value);
        } catch (NoSuchFieldException noSuchFieldException) {
            TSLog.logger.error(TSLog.error(Application.Ephp("") + spec.key));
            noSuchFieldException.printStackTrace();
        } catch (IllegalAccessException illegalAccessException) {
            TSLog.logger.error(TSLog.error(Application.Ephp("") + spec.key));
            illegalAccessException.printStackTrace();
        }
    }

    private static void setServerUrl(String url) {
        // Persists immediately under a fixed key, the same way setHeadless and setSyncEnabled do.
        serverUrl = url;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.Ephp(""), serverUrl);
        editor.apply();
    }

    private static void setHeadless(boolean flag) {
        headless = flag;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.Ephp(""), flag);
        editor.apply();
    }

    private static boolean isAutoStartAllowed() {
        return autoStart;
    }

    private static String getInstallId() {
        return installId;
    }

    private static Integer normalizeSeverity(Integer severity) {
        // Each branch yields the same number it was given (sentinelNegative is -1, zeroMode 0,
        // modeDefault 1), so the result always equals the input. A null input throws on unboxing.
        Integer out = severity;

        if (severity == -2) {
            out = -2;
        } else if (severity == -1) {
            out = sentinelNegative;
        } else if (severity == 0) {
            out = zeroMode;
        } else if (severity == 1) {
            out = modeDefault;
        } else if (severity == 2) {
            out = 2;
        }

        return out;
    }

    private static String readApiKey(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // GET_META_DATA is required; without it the returned info carries no meta-data bundle.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String key = info.metaData.getString(Application.Ephp(""));

            if (key == null) {
                return null;
            }

            // The flag is raised only when a key string is present, and it is never reset by this
            // method.
            hasMetaKey = true;
            return key;
        } catch (PackageManager.NameNotFoundException notFoundException) {
            // An unknown package name is reported as no key.
            return null;
        }
    }

    private static void setHeaderPrefix(String prefix) {
        // Changes memory only and is not persisted.
        headerPrefix = prefix;
    }

    private static void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.Ephp(""), enabled);
        editor.apply();
    }

    private static boolean isAutoStartAllowedFlag() {
        // True only while autoStartFlag is set and setConfigured has not marked the manager
        // configured.
        return autoStartFlag && !configured;
    }

    private static Float getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getRetryLimit() {
        return retryLimit;
    }

    private static ArrayList<Integer> parseActivityTypes(String csv) {
        ArrayList<Integer> result = new ArrayList<>();

        // Characters matching the first pattern are removed, then the rest is split on the second.
        // Each token is compared ignoring case, so duplicate names give duplicate codes.
        for (String value : Arrays.asList(csv.replaceAll(Application.Ephp(""), "").split(Application.Ephp("")))) {
            int activityValue;
            if (value.equalsIgnoreCase(Application.Ephp(""))) {
                activityValue = zeroMode;
            } else if (value.equalsIgnoreCase(Application.Ephp(""))) {
                activityValue = modeDefault;
            } else if (value.equalsIgnoreCase(Application.Ephp(""))) {
                activityValue = 2;
            } else if (value.equalsIgnoreCase(Application.Ephp(""))) {
                activityValue = 8;
            } else if (value.equalsIgnoreCase(Application.Ephp(""))) {
                activityValue = 7;
            } else {
                // Unknown names are logged and skipped, so the result can be shorter than the
                // number of tokens.
                TSLog.logger.warn(TSLog.error(Application.Ephp("") + value));
                continue;
            }
            result.add(Integer.valueOf(activityValue));
        }

        return result;
    }

    private static boolean isDebuggable(Context ctx) {
        String packageName = ctx.getPackageName();

        try {
            // Reads a static int mask from ApplicationInfo by name. The receiver passed to getInt
            // is ignored because the field is static.
            Field field = ApplicationInfo.class.getDeclaredField(Application.Ephp(""));
            PackageManager packageManager = ctx.getPackageManager();
            int flags = packageManager.getApplicationInfo(packageName, 0).flags;
            int debugFlag = field.getInt(field);
            // Example: flags 0b0110 with mask 0b0010 gives a non-zero AND, so the app counts as
            // debuggable. Every failure path returns false.
            return (flags & debugFlag) != 0;
        } catch (PackageManager.NameNotFoundException notFoundException) {
            return false;
        } catch (NoSuchFieldException noSuchFieldException) {
            TSLog.logger.error(TSLog.error(noSuchFieldException.getMessage()));
            return false;
        } catch (IllegalAccessException illegalAccessException) {
            TSLog.logger.error(TSLog.error(illegalAccessException.getMessage()));
            return false;
        }
    }

    private static JSONObject getDeviceConfig() {
        return deviceConfig;
    }

    private static boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public static boolean isLocationServicesEnabled(Context ctx) {
        // Delegates to ServiceHelper without touching any of the settings state.
        return ServiceHelper.isLocationServicesEnabled(ctx);
    }

    private static boolean isGeofencingActive() {
        // Both the flag and a non-zero radius are required. The radius must be non-null or
        // unboxing throws.
        return geofencingEnabled && geofenceRadius != 0;
    }

    private static Integer getSyncInterval() {
        return syncInterval;
    }

    public static void startService(Context ctx) {
        ServiceHelper.startService(ctx);
    }

    private static JSONArray getTags() {
        return tags;
    }

    private static String getFilterName() {
        return filterName;
    }

    /**
     * Compares a hex digest of the package name against the key from the manifest meta-data.
     */
    private static boolean verifySignature(Context ctx) {
        // Stored so that reportSettingsFailure, called below, knows whether to replace its texts.
        debugBuild = isDebuggable(ctx);

        String packageName = ctx.getPackageName();
        String stored = readApiKey(ctx);
        // A missing manifest key posts a failure event and returns false without hashing.
        if (stored == null) {
            reportSettingsFailure(Application.Ephp(""), Application.Ephp(""));
            return false;
        }

        MessageDigest digest;
        try {
            // The digest algorithm is looked up by name. Any failure to get it is reported with
            // the package name.
            digest = MessageDigest.getInstance(Application.Ephp(""));
        } catch (Exception exception) {
            reportSettingsFailure(Application.Ephp(""), packageName);
            return false;
        }

        markSignatureChecked();

        try {
            // The hashed input is the package name followed by two fixed suffixes, encoded with a
            // charset chosen by name.
            String input = packageName + Application.Ephp("") + Application.Ephp("");
            byte[] hash = digest.digest(input.getBytes(Application.Ephp("")));
            // BigInteger with signum 1 reads the digest as a positive number. The format width is
            // two characters per digest byte, so a 32-byte digest gives a 64-character field.
            String hex = String.format(Application.Ephp("") + hash.length * 2 + Application.Ephp(""), new BigInteger(1, hash));
            // The comparison ignores case, so upper- and lower-case hex in the manifest both
            // match.
            if (hex.equalsIgnoreCase(stored)) {
                return true;
            }
        } catch (Exception exception) {
            // Encoding or formatting errors are logged and then handled like a mismatch, with a
            // failure report and false.
            TSLog.logger.error(TSLog.error(Application.Ephp("")));
        }

        reportSettingsFailure(Application.Ephp(""), packageName);
        return false;
    }

    private static boolean isSyncEnabled() {
        // Same result as unboxing syncEnabled directly; it throws if the field is null.
        if (!syncEnabled) {
            return false;
        }

        return true;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatDefault;
    }

    private static boolean isMotionDetectionEnabled() {
        return sampleEnabled;
    }

    private static long getSyncTimeout() {
        return syncTimeout;
    }

    private static JSONObject exportSettings() {
        JSONObject json = new JSONObject();

        for (int i = 0; i < settings.size(); i++) {
            SettingSpec spec = settings.get(i);

            // Only keys actually stored are exported, so settings still at their in-memory
            // defaults without a stored entry are left out.
            if (!preferences.contains(spec.key)) {
                continue;
            }

            Object value = readPreference(spec);
            if (spec.type == 2) {
                // Converting through the string keeps the short form: a stored 0.1f becomes 0.1,
                // not 0.10000000149011612 as a direct widening would give.
                value = Double.valueOf(value.toString());
            }

            try {
                // JSONObject.put rejects NaN and infinite numbers; such a key is logged and left
                // out, and the rest are still exported.
                json.put(spec.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.Ephp("") + spec.key + Application.Ephp("")), e);
            }
        }

        return json;
    }

    private static Integer getMinAccuracy() {
        return minAccuracy;
    }

    private static Integer getBatteryThreshold() {
        // Returns batteryLevel, the field that setBatteryLevel writes.
        return batteryLevel;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static Integer getStopDuration() {
        return stopDuration;
    }

    private static boolean isInitialized() {
        return configured;
    }

    private static boolean isHeadlessMode() {
        return headlessMode;
    }

    private static boolean isSpeedAware() {
        // Returns lowPowerMode; when it is true, computeDistanceFilter stops scaling with speed.
        return lowPowerMode;
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static boolean isOffline() {
        return offline;
    }

    private static long getUpdateInterval() {
        return updateInterval;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static float getDistanceMultiplier() {
        return distanceMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    private static String getHeaderPrefix() {
        return headerPrefix;
    }

    private static boolean isHeadless() {
        return headless;
    }

    private static void resetHooks() {

    }

    private static JSONObject getCachedConfig() {
        return cachedConfig;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static long getRetryInterval() {
        return retryInterval;
    }

    private static boolean isServerUrlEmpty() {
        return serverUrl.equalsIgnoreCase(Application.Ephp(""));
    }

    private static boolean isLocationEnabled() {
        return locationEnabled;
    }

    private static void dumpSettings() {
        // The initial capacity only avoids regrowing for typical output; longer dumps still grow
        // the buffer.
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.Ephp("")));

        try {
            // The local name shadows the static settings list; exportSettings itself still walks
            // the static list.
            JSONObject settings = exportSettings();
            // An indent of 2 pretty-prints the JSON. If that fails, the header and trailer are
            // still logged without a body.
            buffer.append(settings.toString(2));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        buffer.append(Application.Ephp(""));
        TSLog.logger.info(buffer.toString());
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    /**
     * Applies defaults for every setting that is not stored or not marked persistent.
     */
    private static void saveDefaults() {
        SharedPreferences.Editor editor = preferences.edit();

        for (int i = 0; i < settings.size(); i++) {
            SettingSpec spec = settings.get(i);

            // A stored value survives only if the spec is marked persistent; non-persistent
            // settings are reset to their defaults on every call.
            boolean hasValue = preferences.contains(spec.key) && spec.persistent;
            if (!hasValue) {
                // The default goes through the setter and into the field, but the raw default, not
                // the setter's result, is what gets stored.
                Object resolvedValue = invokeSetter(spec.defaultValue, spec);
                setFieldValue(resolvedValue, spec);
                writeSetting(spec.defaultValue, spec, editor);
            }
        }

        // One apply commits all default writes together.
        editor.apply();
    }

    private static boolean isWakeLockEnabled() {
        return wakeLockEnabled;
    }

    private static void markSignatureChecked() {
        // Never reset in the code shown, so once set it stays true for the life of the process.
        signatureChecked = true;
    }

    private static boolean isTimestampEnabled() {
        return timestampEnabled;
    }

    private static boolean isAccelerometerEnabled() {
        return accelerometerEnabled;
    }

    private static boolean isBatchingEnabled() {
        // Unboxes batchingEnabled, so it must have been assigned by a load or by saveDefaults
        // first.
        return batchingEnabled;
    }

}
