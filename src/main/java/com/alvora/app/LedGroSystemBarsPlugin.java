/*
 * Capacitor plugin that lets the web layer set the bar color: `setStatusBar` validates the "color"
 * argument, checks the host activity, then applies the color on the UI thread before resolving.
 */
package com.alvora.app;

import android.graphics.Color;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LedGroSystemBars")
public class LedGroSystemBarsPlugin extends Plugin {
    @PluginMethod
    public void setStatusBar(PluginCall call) {
        final String color = call.getString("color");
        if (color == null) {
            call.reject("color is required, for example \"#f5f8f0\"");
            return;
        }

        final int parsedColor;
        try {
            // Accepts what `Color.parseColor` knows, such as "#RRGGBB", "#AARRGGBB" or a name like
            // "red"; anything else rejects.
            parsedColor = Color.parseColor(color);
        } catch (IllegalArgumentException error) {
            call.reject("Invalid color: " + color);
            return;
        }

        // The instanceof check also covers a null activity, rejecting instead of throwing.
        if (!(getActivity() instanceof MainActivity)) {
            call.reject("Activity is not available");
            return;
        }

        final MainActivity activity = (MainActivity) getActivity();
        // The call resolves only after `applyBarColor` has run on the UI thread.
        activity.runOnUiThread(() -> {
            activity.applyBarColor(parsedColor);
            call.resolve();
        });
    }
}
