package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.integrity.PluginChecker;
import com.dorbefen.locationmanager.licensing.LicenseChecker;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.SettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anEnabledPluginStaysUnavailableWithoutItsHash() throws Exception {
        PluginChecker checker = PluginChecker.getInstance();
        checker.enablePlugin(app, PluginChecker.EVENT_PLUGIN);
        // Enabling the event plugin makes it the plugin reported for an event.
        assertEquals(PluginChecker.EVENT_PLUGIN, TSConfig.getInstance(app).getPluginForEvent(""));
        // Being enabled alone does not make the checker available.
        assertFalse(checker.isAvailable(app));
        // No assertion follows; the call only has to complete without throwing.
        checker.loadFromJson(app, new JSONObject().put("persist", PluginChecker.EVENT_PLUGIN));
    }

    @Test
    public void theLicenceIsRefusedAndTheUserIsTold() {
        assertFalse(LicenseChecker.isLicensed(app));
        // The refusal's toast shows only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void settingsFollowTheDeviceAndStartTracking() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow sets what isLocationEnabled returns, so both outcomes are checked.
        shadowOf(locationManager).setLocationEnabled(false);
        assertFalse(SettingsManager.isLocationServicesEnabled(app));
        shadowOf(locationManager).setLocationEnabled(true);
        assertTrue(SettingsManager.isLocationServicesEnabled(app));
        assertFalse(SettingsManager.isLoaded());

        SettingsManager.startService(app);
        // Robolectric records the start instead of running the service; getNextStartedService
        // takes it off the queue.
        assertEquals(TrackingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
