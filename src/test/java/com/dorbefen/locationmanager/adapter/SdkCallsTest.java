package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReceivingServer;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized, because callbacks add from pool threads while the test reads.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    private final TSCallback callback = new TSCallback() {
        public void onSuccess() {
            results.add("success");
        }

        public void onFailure(String error) {
            results.add("failure: " + error);
        }
    };

    private final TSLocationCallback locationCallback = new TSLocationCallback() {
        public void onLocation(TSLocation location) {
            results.add(location.toString());
        }

        public void onError(Integer error) {
            results.add("error " + error);
        }
    };

    private static TSGeofence.Builder fence(String identifier) {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(1).setLongitude(2).setRadius(100);
    }

    @Test
    public void geofencesAreCheckedStoredAndRemoved() throws Exception {
        try {
            // Building without an identifier must throw TSGeofence.Exception.
            new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100).build();
            fail("a geofence without identifier was built");
        } catch (TSGeofence.Exception expected) {
        }
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(app);
        GeofenceDAO dao = GeofenceDAO.getInstance(app);
        adapter.addGeofences(Arrays.asList(fence("a").build(), fence("b").setNotifyOnDwell(true).build()), callback);
        // addGeofences answers off the test thread, hence the wait.
        Await.until(() -> !results.isEmpty());
        // No Play services here: registration fails, and the fences stay stored.
        assertTrue(results.get(0).startsWith("failure: "));
        // The dwelling fence was stored with its 100 m radius.
        assertEquals(100f, dao.find("b").radius, 0);
        // Read without waiting, so removals report before returning. An unknown identifier fails.
        adapter.removeGeofence("unknown", callback);
        assertTrue(results.get(1).startsWith("failure: "));
        adapter.removeGeofence("a", callback);
        assertNull(dao.find("a"));
        // An empty list removes every stored fence, so "b" goes too.
        adapter.removeGeofences(Collections.emptyList(), callback);
        assertNull(dao.find("b"));
        // Results 2 and 3 are the two removals that succeeded.
        assertEquals(Arrays.asList("success", "success"), results.subList(2, 4));
    }

    @Test
    public void trackingNeedsPermissionThenReportsAndStoresFixes() throws Exception {
        // No permission is granted yet, so start reports error 1 and requests nothing.
        TrackingService.start(app, locationCallback);
        assertEquals("error " + TrackingService.ERROR_PERMISSION_DENIED, results.get(0));

        // Fine location alone is enough for the second start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(app, locationCallback);
        assertTrue(TSConfig.getInstance(app).getEnabled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to the listener on the main looper; idle() delivers it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Result 1 is the first-fix callback, whose toString is JSON with a coords object.
        assertEquals(48.85, new JSONObject(results.get(1)).getJSONObject("coords").getDouble("latitude"), 1e-9);
        // The fix was also stored, which onLocationChanged does only when enabled in mode 1.
        assertEquals(1, LocationDAO.getInstance(app).all().size());

        BackgroundGeolocation.getInstance(app).stop(callback);
        assertFalse(TSConfig.getInstance(app).getEnabled());
    }

    @Test
    public void paceAndConfigUpdatesAreKept() throws Exception {
        TSConfig config = TSConfig.getInstance(app);
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 5));
        // Updates merge, so maxRecordsToPersist 5 survives this second one.
        config.updateWithJSONObject(new JSONObject().put("autoSync", true));
        // changePace(true) sets isMoving and leaves the other settings alone.
        BackgroundGeolocation.getInstance(app).changePace(true, callback);
        assertEquals(5, config.getMaxRecordsToPersist());
        assertTrue(config.getAutoSync());
        assertTrue(config.getIsMoving());
    }

    @Test
    public void uploadLogSendsTheLogAndDestroyLogEmptiesIt() throws Exception {
        ReceivingServer server = new ReceivingServer(0);
        try {
            BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(app);
            // INFO is within the default log level, so the record can reach the table.
            TSLog.logger.info("driver went on duty");
            TSLog.uploadLog(app, server.getUrl(), SQLQuery.create(), callback);
            Await.until(() -> results.size() == 1);
            assertEquals("success", results.get(0));
            // Each uploaded line is timestamp, level, then message.
            assertTrue(server.bodies.get(0).contains("INFO driver went on duty"));

            adapter.destroyLog(callback);
            TSLog.uploadLog(app, server.getUrl(), SQLQuery.create(), callback);
            // Three results: the first upload, destroyLog's callback and the second upload.
            Await.until(() -> results.size() == 3);
            assertFalse(server.bodies.get(1).contains("driver went on duty"));
        } finally {
            // Stopped in finally, so a failed assertion leaves no server running.
            server.stop();
        }
    }
}
