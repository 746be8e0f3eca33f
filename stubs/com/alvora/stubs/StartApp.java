/*
 * Starts the app as a phone would, under Robolectric, and prints what the user would get. It does
 * the phone's part, so it lives in stubs/; it is not a test and the test run leaves it out.
 * Run it with: npm ci && mvn -q test -Dtest=StartApp
 */
package com.alvora.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;

import com.alvora.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.getBridge().getWebView();
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        for (NotificationChannel channel
                : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel: " + channel.getId() + " (sound " + channel.getSound() + ")");
        }
        ColorDrawable root = (ColorDrawable) activity.findViewById(android.R.id.content).getBackground();
        System.out.printf("Content root colour: #%06X%n", root.getColor() & 0xFFFFFF);
        for (String name : new String[] {"androidBridge", "AlvoraPrint", "AlvoraNative", "AlvoraDownload"}) {
            Object bridge = shadowOf(web).getJavascriptInterface(name);
            System.out.println("JavaScript interface " + name + ": " + (bridge == null ? "missing" : bridge.getClass().getName()));
        }
        String script = shadowOf(web).getLastEvaluatedJavascript();
        System.out.println("Last script evaluated after the page finished:");
        System.out.println(script == null ? "(none)" : script.substring(0, Math.min(300, script.length())));
    }
}
