package com.alvora.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * The JavaScript gateway for location sharing, battery-optimisation and
 * app-settings shortcuts.
 */
public class AlvoraNativeBridge {

    private final MainActivity activity;
    private final LocationPrefs prefs;

    AlvoraNativeBridge(MainActivity activity) {
        this.activity = activity;
        this.prefs = new LocationPrefs(activity);
    }

    /**
     * The worker turned "Share my location" on. Store what the service needs,
     * then request permissions and start tracking.
     */
    @JavascriptInterface
    public void startLocationService(String token, String endpoint, String workerId) {
        prefs.setSession(token, endpoint, workerId);
        activity.runOnUiThread(activity::ensureLocationPermissionsAndStart);
    }

    /** Toggle turned off. */
    @JavascriptInterface
    public void stopLocationService() {
        prefs.setWanted(false);
        activity.runOnUiThread(() -> LocationTrackingService.stop(activity));
    }

    /** Wipe the token and stop tracking. */
    @JavascriptInterface
    public void clearLocationToken() {
        prefs.clearToken();
        activity.runOnUiThread(() -> LocationTrackingService.stop(activity));
    }

    /** The stored token. Empty if there is none. */
    @JavascriptInterface
    public String getLocationToken() {
        return prefs.token();
    }

    @JavascriptInterface
    public String getLocationWorkerId() {
        return prefs.workerId();
    }

    /** "denied" | "foreground" | "always". */
    @JavascriptInterface
    public String getLocationPermissionState() {
        return activity.locationPermissionState();
    }

    @JavascriptInterface
    public boolean isBatteryOptimizationIgnored() {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    @JavascriptInterface
    public void requestBatteryOptimizationExemption() {
        activity.runOnUiThread(() -> {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(i);
            } catch (Exception e) {
                // If the direct request fails, fall back to the list, then to app settings.
                try {
                    activity.startActivity(
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception ignored) {
                    openAppSettings();
                }
            }
        });
    }

    @JavascriptInterface
    public void openAppSettings() {
        activity.runOnUiThread(() -> {
            try {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(i);
            } catch (Exception ignored) {
            }
        });
    }

    /** Tracking heartbeat timestamps and last result, as JSON. */
    @JavascriptInterface
    public String getLocationDiagnostics() {
        try {
            JSONObject o = new JSONObject();
            o.put("lastOkAt", prefs.lastOkAt());
            o.put("lastBeatAt", prefs.lastBeatAt());
            o.put("lastResult", prefs.lastResult());
            o.put("now", System.currentTimeMillis());
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
