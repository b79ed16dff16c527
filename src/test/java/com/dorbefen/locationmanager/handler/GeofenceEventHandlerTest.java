package com.dorbefen.locationmanager.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import server.ReceivingServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain list is enough: every assertion runs after the main looper has been idled.
     */
    private final List<GeofenceEvent> events = new ArrayList<>();

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        events.add(event);
    }

    @Before
    public void addFence() throws Exception {
        // Unregistered after each test, so the default bus keeps no old test instance.
        EventBus.getDefault().register(this);
        // The same centre and radius are sent by enter(); only the identifier decides a match.
        BackgroundGeolocation.getInstance(app).addGeofence(new TSGeofence.Builder()
                .setIdentifier("depot").setLatitude(45.5).setLongitude(-73.6).setRadius(200).build());
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /** Sends the intent that Play services sends when the device enters the named fence. */
    private void enter(String identifier) {
        Geofence geofence = new Geofence.Builder().setRequestId(identifier).setCircularRegion(45.5, -73.6, 200)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
        ArrayList<byte[]> geofences = new ArrayList<>();
        // Each fence travels as its serialized bytes in the geofence_list extra.
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        Location location = new Location("gps");
        // About 11 m north and 8 m west of the centre, some 14 m in total, well inside 200 m. This
        // is the position that gets stored.
        location.setLatitude(45.5001);
        location.setLongitude(-73.6001);
        location.setTime(System.currentTimeMillis());
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
        // The receiver runs on the main looper; idle() delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enteringAStoredFencePostsAndStoresTheEvent() throws Exception {
        enter("depot");
        // One event on the bus and one stored location carrying the fence and the action ENTER.
        assertEquals(1, events.size());
        List<LocationModel> stored = LocationDAO.getInstance(app).all();
        assertEquals(1, stored.size());
        JSONObject geofence = stored.get(0).json.getJSONObject("geofence");
        assertEquals("depot", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));
        assertEquals(45.5001, stored.get(0).json.getJSONObject("coords").getDouble("latitude"), 1e-9);
    }

    /** The handler's background task ends, and its wake lock goes, a second after the event. */
    private void assertTaskEnded() {
        // Two seconds cover the one-second delay before the task ends and releases its lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anUnknownFenceStoresNothing() {
        enter("elsewhere");
        // An identifier with no stored fence posts nothing and stores nothing, yet the task still
        // ends.
        assertTrue(events.isEmpty());
        assertTrue(LocationDAO.getInstance(app).all().isEmpty());
        assertTaskEnded();
    }

    @Test
    public void withNoRecordsToPersistTheEventIsPostedButNotStored() throws Exception {
        // With a limit of 0 the event is still posted, but no row is kept.
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        enter("depot");
        assertEquals(1, events.size());
        assertTrue(LocationDAO.getInstance(app).all().isEmpty());
        assertTaskEnded();
    }

    @Test
    public void autoSyncSendsTheStoredLocationAndEmptiesTheTable() throws Exception {
        ReceivingServer server = new ReceivingServer(0);
        try {
            TSConfig.getInstance(app).updateWithJSONObject(new JSONObject()
                    .put("autoSync", true).put("url", server.getUrl()).put("params", new JSONObject().put("driver", 7)));
            enter("depot");
            // The table empties only after the upload, so exactly one body is expected.
            Await.until(() -> LocationDAO.getInstance(app).all().isEmpty());
            assertEquals(1, server.bodies.size());
            JSONObject body = new JSONObject(server.bodies.get(0));
            assertEquals(7, body.getInt("driver"));
            assertEquals("depot", body.getJSONArray("location").getJSONObject(0)
                    .getJSONObject("geofence").getString("identifier"));
        } finally {
            server.stop();
        }
    }
}
