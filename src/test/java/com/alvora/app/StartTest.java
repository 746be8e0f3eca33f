/*
 * Checks what starting MainActivity under Robolectric leaves behind: plugins on its bridge, the
 * WebView's first load and settings, notification channels, window colours and JavaScript
 * interfaces. A channel is planted before start so that the test can see start remove it.
 */
package com.alvora.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersPluginsChannelsBarsAndBridges() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Created before the activity starts, so the assertNull below proves that start deletes
        // this channel, not just that it never makes it.
        nm.createNotificationChannel(new NotificationChannel(
            "alvora_activity", "old", NotificationManager.IMPORTANCE_LOW));

        MainActivity activity = Page.start();

        assertNotNull(activity.getBridge().getPlugin("LedGroSystemBars"));
        assertNotNull(activity.getBridge().getPlugin("NativePrint"));
        WebView web = Page.webView(activity);
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());

        assertNotNull(nm.getNotificationChannel("alvora_default"));
        assertEquals("android.resource://com.alvora.app/raw/ting",
            String.valueOf(nm.getNotificationChannel("alvora_alert").getSound()));
        assertNull(nm.getNotificationChannel("alvora_activity"));

        View root = activity.findViewById(android.R.id.content);
        // The content root's background is a plain ColorDrawable holding the dark default colour,
        // with full FF alpha.
        assertEquals(0xFF050B0A, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());

        // Each name doubles as the assertion message, so a failure says which interface is absent.
        for (String name : new String[] {"AlvoraPrint", "AlvoraNative", "AlvoraDownload"}) {
            assertNotNull(name, Page.jsInterface(activity, name));
        }
        assertNotNull(shadowOf(web).getDownloadListener());
        assertEquals(View.OVER_SCROLL_NEVER, web.getOverScrollMode());
    }
}
