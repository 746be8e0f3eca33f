/*
 * Exercises the AlvoraNativeBridge interface the page uses to control location sharing, together
 * with LocationPrefs and MainActivity's permission and resume handling. Starting sharing stores
 * the session first, asks for fine, coarse and notification permissions, starts
 * LocationTrackingService once they are granted, and then explains before asking for background
 * location. Other tests cover stopping and clearing, the values the page reads back, the
 * battery-optimization settings fallbacks, and restarting tracking on resume, all observed through
 * Robolectric shadows of the application and activity.
 */
package com.alvora.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Only stored and compared here; no test in this class posts to it.
     */
    private static final String ENDPOINT = "https://tracking.invalid/fix";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationPrefs prefs = new LocationPrefs(app);

    private static AlvoraNativeBridge page(MainActivity activity) {
        return (AlvoraNativeBridge) Page.jsInterface(activity, "AlvoraNative");
    }

    /**
     * Takes the next start from Robolectric's queue, so repeated calls each check a new start.
     */
    private void nextStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", started);
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startSharingAsksForLocationThenStartsServiceAndAsksForBackgroundOnce() {
        MainActivity activity = Page.start();
        page(activity).startLocationService("tok-1", ENDPOINT, "w-7");
        Page.settle();
        assertEquals("tok-1", prefs.token());
        assertEquals(ENDPOINT, prefs.endpoint());
        assertTrue(prefs.wanted());
        // The session is stored, but the service waits for the permission reply.
        assertNull(shadowOf(app).getNextStartedService());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String[] foreground = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(foreground, asked.requestedPermissions);
        shadowOf(app).grantPermissions(foreground);
        // Grant results of 0 are PackageManager.PERMISSION_GRANTED for all three.
        activity.onRequestPermissionsResult(asked.requestCode, foreground, new int[] {0, 0, 0});
        Page.settle();
        nextStartedService();

        // Once foreground access is granted, a dialog explains before background location is
        // requested; its positive button makes that request.
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = explain.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Share location all the time", title.getText().toString());
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.settle();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // An empty token still starts the service, keeps tok-1, and shows no new dialog, so the
        // background explanation comes once.
        page(activity).startLocationService("", ENDPOINT, "w-7");
        Page.settle();
        nextStartedService();
        assertSame(explain, ShadowDialog.getLatestDialog());
        assertEquals("tok-1", prefs.token());
    }

    @Test
    public void stopAndClearStopTheServiceAndCancelTheAlarm() {
        TimeZone zone = TimeZone.getDefault();
        MainActivity activity = Page.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.setSession("tok-1", ENDPOINT, "w-7");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        try {
            // 23:00 is outside the window, so starting schedules exactly one wake alarm; the zone
            // goes back at once since only the start needs it.
            LocationServiceTest.setLocalTime(23, 0);
            Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Stopping clears the wanted flag, keeps the token, cancels the alarm and stops the
        // service.
        page(activity).stopLocationService();
        Page.settle();
        assertFalse(prefs.wanted());
        assertEquals("tok-1", prefs.token());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(LocationTrackingService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Clearing empties token and worker ID and stops the service again.
        page(activity).clearLocationToken();
        Page.settle();
        assertEquals("", prefs.token());
        assertEquals("", prefs.workerId());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void pageReadsTokenWorkerPermissionStateAndDiagnostics() throws Exception {
        MainActivity activity = Page.start();
        AlvoraNativeBridge page = page(activity);
        prefs.setSession("tok-1", ENDPOINT, "w-7");
        // A failed result sets lastResult without touching lastOkAt, so both timestamps read 0
        // below.
        prefs.recordResult(false, "Server error (HTTP 502)");
        assertEquals("tok-1", page.getLocationToken());
        assertEquals("w-7", page.getLocationWorkerId());

        // Coarse alone counts as foreground; background added on top gives always.
        assertEquals("denied", page.getLocationPermissionState());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("foreground", page.getLocationPermissionState());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("always", page.getLocationPermissionState());

        JSONObject diagnostics = new JSONObject(page.getLocationDiagnostics());
        assertEquals("Server error (HTTP 502)", diagnostics.getString("lastResult"));
        assertEquals(0, diagnostics.getLong("lastOkAt"));
        assertEquals(0, diagnostics.getLong("lastBeatAt"));
        assertTrue(diagnostics.getLong("now") > 0);
    }

    @Test
    public void setSessionKeepsTheStoredTokenWhenGivenNone() {
        prefs.setSession("tok-1", ENDPOINT, "w-7");
        // An empty token keeps the stored one, but the empty endpoint and the new worker ID
        // replace theirs.
        prefs.setSession("", "", "w-8");
        assertEquals("tok-1", prefs.token());
        assertEquals("", prefs.endpoint());
        assertEquals("w-8", prefs.workerId());
    }

    @Test
    public void batteryAndSettingsOpenTheScreensTheCodeNames() {
        MainActivity activity = Page.start();
        AlvoraNativeBridge page = page(activity);
        assertFalse(page.isBatteryOptimizationIgnored());
        shadowOf(app.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(page.isBatteryOptimizationIgnored());

        // Robolectric is not yet checking resolution, so the direct request opens with a package:
        // URI for the app.
        page.requestBatteryOptimizationExemption();
        Page.settle();
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, direct.getAction());
        assertEquals("package:com.alvora.app", direct.getDataString());

        // Where the direct request has no screen, the list opens, and without that the app's settings.
        shadowOf(app).checkActivities(true);
        Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.parse("package:com.alvora.app"));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "Settings";
        PackageManager pm = app.getPackageManager();
        // Only the list resolves, so the direct request fails and the list screen opens.
        shadowOf(pm).addResolveInfoForIntent(list, settingsApp);
        page.requestBatteryOptimizationExemption();
        Page.settle();
        assertEquals(list.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // With the list gone and only app details resolvable, details opens with the package URI.
        shadowOf(pm).removeResolveInfosForIntent(list, "com.android.settings");
        shadowOf(pm).addResolveInfoForIntent(details, settingsApp);
        page.requestBatteryOptimizationExemption();
        Page.settle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.alvora.app", opened.getDataString());
    }

    @Test
    public void resumeRestartsTrackingOnlyWithTokenAndForegroundLocation() {
        prefs.setSession("tok-1", ENDPOINT, "w-7");
        // A token alone is not enough: without a location grant, setup starts nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After fine location is granted, a pause and resume starts the service.
        controller.pause().resume();
        nextStartedService();
    }
}
