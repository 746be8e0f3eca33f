package com.alvora.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Plays the web page's part: starts the app and calls the native layer as the page would. */
final class Page {
    private Page() {}

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static Object jsInterface(MainActivity activity, String name) {
        return shadowOf(webView(activity)).getJavascriptInterface(name);
    }

    /** Calls a Capacitor plugin through androidBridge and returns the script evaluated in reply. */
    static String callPlugin(MainActivity activity, String plugin, String method, String options) {
        MessageHandler bridge = (MessageHandler) jsInterface(activity, "androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** Runs what the plugin threads and the main thread have queued, until all are idle. */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
