/*
 * Calls setStatusBar on the LedGroSystemBars plugin and checks the window. The content root takes
 * the colour, and the status bar icons follow its lightness. A configuration change repaints the
 * last colour, and bad input is refused without change.
 */
package com.alvora.app;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemBarsTest {
    private static int rootColor(MainActivity activity) {
        View root = activity.findViewById(android.R.id.content);
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    @Test
    public void validColourResolvesPaintsAndPicksIcons() {
        MainActivity activity = Page.start();
        String reply = Page.callPlugin(activity, "LedGroSystemBars", "setStatusBar", "{\"color\":\"#f5f8f0\"}");
        assertTrue(reply, reply.contains("\"success\":true"));
        // #f5f8f0 carries no alpha and is stored as opaque, giving 0xFFF5F8F0.
        assertEquals(0xFFF5F8F0, rootColor(activity));
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(),
            activity.getWindow().getDecorView()).isAppearanceLightStatusBars());

        Page.callPlugin(activity, "LedGroSystemBars", "setStatusBar", "{\"color\":\"#102030\"}");
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(),
            activity.getWindow().getDecorView()).isAppearanceLightStatusBars());

        // Wiping the root to 0 first means the later 0xFF102030 can only come from
        // onConfigurationChanged repainting the last colour set.
        activity.findViewById(android.R.id.content).setBackgroundColor(0);
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(0xFF102030, rootColor(activity));
    }

    @Test
    public void missingOrUnparsableColourRejects() {
        MainActivity activity = Page.start();
        String missing = Page.callPlugin(activity, "LedGroSystemBars", "setStatusBar", "{}");
        assertTrue(missing, missing.contains("\"success\":false"));
        // The reply is JSON, so the example's quotes appear backslash-escaped.
        assertTrue(missing, missing.contains("color is required, for example \\\"#f5f8f0\\\""));
        String bad = Page.callPlugin(activity, "LedGroSystemBars", "setStatusBar", "{\"color\":\"greenish\"}");
        assertTrue(bad, bad.contains("Invalid color: greenish"));
        // Neither rejected call touched the root, which still has the colour set at start.
        assertEquals(0xFF050B0A, rootColor(activity));
    }
}
