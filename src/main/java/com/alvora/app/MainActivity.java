package com.alvora.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;

/**
 * Capacitor activity that registers the app's plugins, draws edge-to-edge with
 * a web-controlled bar colour, and adds print, download and location bridges
 * to the WebView.
 */
public class MainActivity extends BridgeActivity {

    private static final int DEFAULT_BAR_COLOR = 0xFF050B0A;
    private View contentRoot;
    private int barColor = DEFAULT_BAR_COLOR;

    private final ActivityResultLauncher<String[]> foregroundPermissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> onForegroundPermissionResult());

    private final ActivityResultLauncher<String> backgroundPermissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> onBackgroundPermissionResult());

    private boolean backgroundPromptShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(LedGroSystemBarsPlugin.class);
        registerPlugin(NativePrintPlugin.class);
        super.onCreate(savedInstanceState);

        createNotificationChannel();
        setUpSystemBars();
        installPrintSupport();
        installNativeBridges();
        installDownloadSupport();

        // Disable overscroll on the WebView.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setOverScrollMode(
                View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Creates the notification channels. The alert channel carries the custom
     * sound; the old alvora_activity channel is removed.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);

        // Default channel for ordinary notifications (rentals, returns, payments).
        if (nm != null && nm.getNotificationChannel("alvora_default") == null) {
            NotificationChannel ch = new NotificationChannel(
                "alvora_default", "Alvora notifications",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Rentals, returns, payments and reminders");
            nm.createNotificationChannel(ch);
        }

        if (nm == null) return;

        // Remove the old channel.
        if (nm.getNotificationChannel("alvora_activity") != null) {
            nm.deleteNotificationChannel("alvora_activity");
        }

        if (nm.getNotificationChannel("alvora_alert") == null) {
            NotificationChannel ch = new NotificationChannel(
                "alvora_alert", "Alvora activity",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("New rentals, returns, payments and updates");
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            ch.setSound(
                Uri.parse(
                    "android.resource://" + getPackageName() + "/raw/ting"),
                attrs);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Routes WebView downloads through DownloadHelper and exposes the bridge the
     * injected page script uses to hand file data to the native layer.
     */
    private void installDownloadSupport() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        final WebView web = getBridge().getWebView();

        web.addJavascriptInterface(new AlvoraDownloadBridge(this), "AlvoraDownload");
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                DownloadHelper.handle(this, web, url, userAgent, contentDisposition, mimeType));
    }

    /** Exposes the location-sharing controls to the page as window.AlvoraNative. */
    private void installNativeBridges() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        getBridge().getWebView().addJavascriptInterface(
            new AlvoraNativeBridge(this), "AlvoraNative");
    }

    /**
     * Restarts tracking when the app comes back, if sharing is switched on and
     * foreground location is still granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocationPrefs prefs = new LocationPrefs(this);
        if (prefs.wanted() && !prefs.token().isEmpty() && hasForegroundLocation()) {
            try {
                LocationTrackingService.start(this);
            } catch (RuntimeException ignored) {
                // Starting the service can be refused; it is tried again on the next resume.
            }
        }
    }

    // ── Location permissions ────────────────────────────────────────────────
    //
    // Foreground location is asked first; background location is asked
    // separately, after a plain-language explanation.

    private boolean granted(String p) {
        return ContextCompat.checkSelfPermission(this, p)
            == PackageManager.PERMISSION_GRANTED;
    }

    boolean hasForegroundLocation() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION)
            || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    boolean hasBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return hasForegroundLocation();
        return granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    String locationPermissionState() {
        if (!hasForegroundLocation()) return "denied";
        return hasBackgroundLocation() ? "always" : "foreground";
    }

    /** Apply the user's toggle. Starts tracking at once if everything is in place. */
    void ensureLocationPermissionsAndStart() {
        LocationPrefs prefs = new LocationPrefs(this);
        if (!prefs.wanted() || prefs.token().isEmpty()) return;

        if (!hasForegroundLocation()) {
            ArrayList<String> ask = new ArrayList<>();
            ask.add(Manifest.permission.ACCESS_FINE_LOCATION);
            ask.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                ask.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            foregroundPermissionLauncher.launch(ask.toArray(new String[0]));
            return;
        }

        LocationTrackingService.start(this);
        maybeAskBackgroundLocation();
    }

    private void onForegroundPermissionResult() {
        if (!hasForegroundLocation()) return;
        LocationTrackingService.start(this);
        maybeAskBackgroundLocation();
    }

    private void onBackgroundPermissionResult() {
        // Granted or not, tracking runs off the foreground grant.
        LocationPrefs prefs = new LocationPrefs(this);
        if (prefs.wanted() && !prefs.token().isEmpty() && hasForegroundLocation()) {
            LocationTrackingService.start(this);
        }
    }

    private void maybeAskBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        if (hasBackgroundLocation() || backgroundPromptShown) return;
        backgroundPromptShown = true;

        new AlertDialog.Builder(this)
            .setTitle("Share location all the time")
            .setMessage("To keep sharing your location when Alvora is closed or "
                + "your screen is off, tap Continue and then choose "
                + "\"Allow all the time\" on the next screen.")
            .setPositiveButton("Continue", (dialog, which) ->
                backgroundPermissionLauncher.launch(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            .setNegativeButton("Not now", null)
            .show();
    }

    @Override
    public void onDestroy() {
        PrintHelper.release();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-apply the bar colour and icon brightness.
        applyBarColor(barColor);
    }

    private void setUpSystemBars() {
        Window window = getWindow();

        // We go edge-to-edge; padding is applied to the content root below.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(Color.TRANSPARENT);

        // Transparent navigation bar on Android 8+, and no contrast scrim on 10+.
        window.setNavigationBarColor(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Color.TRANSPARENT : Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        contentRoot = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(contentRoot);

        applyBarColor(barColor);
    }

    /**
     * Paint the inset areas and pick icon brightness for readability.
     * The colour is always made opaque.
     */
    public void applyBarColor(int color) {
        barColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        if (contentRoot == null) return;

        contentRoot.setBackgroundColor(barColor);

        // Icons must stay visible on every background colour:
        // a light bar => dark icons, a dark bar => light icons.
        boolean darkIcons = ColorUtils.calculateLuminance(barColor) > 0.5;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(darkIcons);
        controller.setAppearanceLightNavigationBars(darkIcons);
    }

    /**
     * WebView print support: exposes window.AlvoraPrint and injects a patch
     * that routes window.print() and iframe printing to the native print system.
     */
    private void installPrintSupport() {
        if (getBridge() == null) return;

        if (getBridge().getWebView() != null) {
            getBridge().getWebView().addJavascriptInterface(
                    new PrintJsBridge(this), "AlvoraPrint");
        }

        // Keep the stock client's behaviour and inject the print and download
        // patches after each page load.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.evaluateJavascript(PRINT_PATCH_JS, null);
                view.evaluateJavascript(DownloadHelper.patchScript(MainActivity.this), null);
            }
        });
    }

    public static class PrintJsBridge {
        private final MainActivity activity;

        PrintJsBridge(MainActivity activity) { this.activity = activity; }

        @JavascriptInterface
        public void printPage(String title) {
            PrintHelper.printPage(activity, activity.getBridge().getWebView(), title);
        }

        @JavascriptInterface
        public void printHtml(String html, String title) {
            PrintHelper.printHtml(activity, html, title);
        }
    }

    /** Replaces window.print() and iframe print() with calls into the native print bridge. */
    private static final String PRINT_PATCH_JS =
        "(function(){"
      + "if(window.__alvoraPrintPatched)return;"
      + "window.__alvoraPrintPatched=true;"
      + "function fail(m){try{alert('Print error: '+m);}catch(e){}}"
      + "function send(kind,title,html){"
      + "try{"
      + "var b=window.AlvoraPrint;"
      + "if(b){"
      + "if(kind==='page'){b.printPage(title);}else{b.printHtml(html,title);}"
      + "return;}"
      + "var c=window.Capacitor;"
      + "if(c&&c.nativePromise){"
      + "c.nativePromise('NativePrint',kind==='page'?'print':'printHtml',"
      + "kind==='page'?{jobName:title}:{jobName:title,html:html})"
      + ".catch(function(e){fail((e&&e.message)||e);});"
      + "return;}"
      + "fail('print bridge not found');"
      + "}catch(e){fail((e&&e.message)||e);}"
      + "}"
      + "window.print=function(){send('page',document.title||'Alvora');};"
      + "try{"
      + "var d=Object.getOwnPropertyDescriptor(HTMLIFrameElement.prototype,'contentWindow');"
      + "if(d&&d.get){"
      + "Object.defineProperty(HTMLIFrameElement.prototype,'contentWindow',{"
      + "configurable:true,get:function(){"
      + "var w=d.get.call(this);"
      + "try{"
      + "if(w&&!w.__alvoraPrintPatched){"
      + "w.__alvoraPrintPatched=true;"
      + "w.print=function(){send('html','Alvora','<!DOCTYPE html>'"
      + "+w.document.documentElement.outerHTML);};"
      + "}"
      + "}catch(e){}"
      + "return w;"
      + "}});"
      + "}"
      + "}catch(e){}"
      + "})();";
}
