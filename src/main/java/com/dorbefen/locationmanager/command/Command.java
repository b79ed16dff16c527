package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command implements Runnable {
    public static final String TAG = Application.decodeString(
            "");
    private static final String KEY = Application.decodeString(
            "");
    private String action;
    private Object argument = null;
    private Callback callback;
    private WeakReference<Context> contextRef;

    interface Callback {
        void onError(CommandException error);

        void onSuccess();
    }

    static class CommandException extends Exception {
        private String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.decodeString("") + this.message;
        }
    }

    private static final List<Command> queue = new ArrayList<>();
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private Command(JSONArray args) throws CommandException {
        try {
            this.action = args.getString(0);
            if (args.length() > 1) {
                this.argument = args.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decodeString(""));
        }
    }

    private static void addToQueue(JSONArray args) {
        try {
            queue.add(new Command(args));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private void execute(Context ctx, Callback callback) {
        this.contextRef = new WeakReference<>(ctx);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    private Context getContext() throws CommandException {
        Context ctx = this.contextRef.get();
        if (ctx != null) {
            return ctx;
        }
        throw new CommandException(Application.decodeString(""));
    }

    private void checkArgumentType(Class<?> clazz) throws CommandException {
        if (this.argument == null) {
            throw new CommandException(this.action + Application.decodeString("")
                    + clazz + Application.decodeString(""));
        } else if (this.argument.getClass() != clazz) {
            throw new CommandException(this.action + Application.decodeString("")
                    + clazz + Application.decodeString("")
                    + this.argument.getClass().toString());
        }
    }

    public void run() {
        TSLog.logger.info(Application.decodeString("") + this.action + Application.decodeString("")
                + this.argument + Application.decodeString(""));
        try {
            if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                stop();
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                startTracking(1);
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                startTracking(0);
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                changePace();
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                updateConfig();
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofence();
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofences();
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofence();
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofences();
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                uploadLog();
            } else if (this.action.equalsIgnoreCase(Application.decodeString(""))) {
                destroyLog();
            } else {
                this.callback.onError(
                        new CommandException(Application.decodeString("") + this.action));
            }
        } catch (CommandException e) {
            this.callback.onError(e);
        }
    }

    public static void enqueue(Context context, JSONArray jsonArray) {
        synchronized (queue) {
            try {
                if (jsonArray.get(0).getClass() == JSONArray.class) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        addToQueue(jsonArray.getJSONArray(i));
                    }
                } else {
                    addToQueue(jsonArray);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + e.getMessage()));
            }
        }
        if (running.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    // Runs queued commands one at a time; the next one starts when the current one reports back.
    private static void processNext(final Context context) {
        synchronized (queue) {
            if (queue.isEmpty()) {
                running.set(false);
                return;
            }
            queue.remove(0).execute(context, new Callback() {
                public void onSuccess() {
                    processNext(context);
                }

                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.decodeString("")),
                            error);
                    processNext(context);
                }
            });
        }
    }

    private void updateConfig() throws CommandException {
        checkArgumentType(JSONObject.class);
        TSConfig.getInstance(getContext()).updateWithJSONObject(
                (JSONObject) this.argument);
        this.callback.onSuccess();
    }

    private void changePace() throws CommandException {
        checkArgumentType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(
                context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) this.argument;
        if (config.getIsMoving() != isMoving) {
            adapter.changePace(isMoving, new TSCallback() {
                public void onSuccess() {
                    Command.this.callback.onSuccess();
                }

                public void onFailure(String error) {
                    Command.this.callback.onSuccess();
                }
            });
        } else {
            this.callback.onSuccess();
        }
    }

    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            public void onSuccess() {
                Command.this.callback.onSuccess();
            }

            public void onFailure(String error) {
                Command.this.callback.onError(new CommandException(error));
            }
        });
    }

    private void startTracking(int trackingMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean isEnabled = config.getEnabled();
        boolean haveTrackingModeChanged = config.getTrackingMode() != trackingMode;
        config.setTrackingMode(trackingMode);
        TSLocationCallback locationCallback = new TSLocationCallback() {
            public void onLocation(TSLocation location) {
                Command.this.callback.onSuccess();
            }

            public void onError(Integer error) {
                Command.this.callback.onError(
                        new CommandException(error.toString()));
            }
        };
        if (haveTrackingModeChanged && isEnabled) {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    private void addGeofence() throws CommandException {
        checkArgumentType(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(
                    buildGeofence((JSONObject) this.argument));
            this.callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            this.callback.onError(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);
        JSONArray array = (JSONArray) this.argument;
        List<TSGeofence> geofences = new ArrayList<>();
        int i = 0;
        while (i < array.length()) {
            try {
                geofences.add(buildGeofence(array.getJSONObject(i)));
                i++;
            } catch (JSONException | TSGeofence.Exception e) {
                this.callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences,
                new TSCallback() {
                    public void onSuccess() {
                        Command.this.callback.onSuccess();
                    }

                    public void onFailure(String error) {
                        Command.this.callback.onError(new CommandException(error));
                    }
                });
    }

    private void removeGeofences() throws CommandException {
        if (this.argument == null) {
            this.argument = new JSONArray();
        }
        checkArgumentType(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray array = (JSONArray) this.argument;
            int len = array.length();
            for (int i = 0; i < len; i++) {
                identifiers.add(array.get(i).toString());
            }
            BackgroundGeolocation.getInstance(getContext()).removeGeofences(
                    identifiers, new TSCallback() {
                        public void onSuccess() {
                            Command.this.callback.onSuccess();
                        }

                        public void onFailure(String error) {
                            Command.this.callback.onSuccess();
                        }
                    });
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
    }

    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);
        BackgroundGeolocation.getInstance(getContext()).removeGeofence(
                String.valueOf(this.argument), new TSCallback() {
                    public void onSuccess() {
                        Command.this.callback.onSuccess();
                    }

                    public void onFailure(String error) {
                        Command.this.callback.onSuccess();
                    }
                });
    }

    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);
        String url = String.valueOf(this.argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            public void onSuccess() {
                Command.this.callback.onSuccess();
            }

            public void onFailure(String error) {
                Command.this.callback.onError(new CommandException(error));
            }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(
                new TSCallback() {
                    public void onSuccess() {
                        Command.this.callback.onSuccess();
                    }

                    public void onFailure(String error) {
                        Command.this.callback.onError(new CommandException(error));
                    }
                });
    }

    private static TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (params.has(Application.decodeString(""))) {
            builder.setIdentifier(params.getString(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setLatitude(params.getDouble(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setLongitude(params.getDouble(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setRadius((float) params.getDouble(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setNotifyOnEntry((Boolean) params.get(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setNotifyOnExit((Boolean) params.get(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setNotifyOnDwell((Boolean) params.get(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setLoiteringDelay((Integer) params.get(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setExtras(params.getJSONObject(Application.decodeString("")));
        }
        return builder.build();
    }
}
