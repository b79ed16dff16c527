package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TSConfig config = TSConfig.getInstance(app);

    /** Waits for the stop command: it turns tracking off, then stops TrackingService. */
    private void awaitTrackingStopped() throws InterruptedException {
        Intent[] stopped = new Intent[1];
        // The array lets the lambda hand the stopped intent out. getNextStoppedService stays null
        // until the service is stopped.
        Await.until(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(TrackingService.class.getName(), stopped[0].getComponent().getClassName());
        assertFalse(config.getEnabled());
    }

    @Test
    public void emptyActionStopsTracking() throws Exception {
        // Enabled first, so the check afterwards proves the command turned tracking off.
        config.setEnabled(true);
        Command.enqueue(app, new JSONArray().put(""));
        awaitTrackingStopped();
    }

    @Test
    public void batchLogsBadCommandsAndRunsTheRest() throws Exception {
        config.setEnabled(true);
        // An empty entry and an unknown action are skipped; the third, empty action still runs.
        Command.enqueue(app, new JSONArray("[[], [\"no-such-action\"], [\"\"]]"));
        awaitTrackingStopped();
        // ShadowLog captures what TSLog writes to Android's log under its tag.
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("no-such-action")));
    }
}
