/*
 * Capacitor plugin named NativePrint, which the injected print script calls only when
 * window.AlvoraPrint is absent; both methods pass the work to PrintHelper and answer the call.
 */
package com.alvora.app;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Prints through the native print system.
 *
 * The injected page script uses this Capacitor plugin when the
 * window.AlvoraPrint bridge is not available.
 */
@CapacitorPlugin(name = "NativePrint")
public class NativePrintPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        Activity activity = getActivity();
        WebView webView = getBridge().getWebView();
        String jobName = call.getString("jobName", "Alvora");
        PrintHelper.printPage(activity, webView, jobName);
        // Resolves once the job is handed off, so print errors show as PrintHelper's toast and
        // never reject the call.
        call.resolve();
    }

    @PluginMethod
    public void printHtml(PluginCall call) {
        String html = call.getString("html");
        // Rejecting lets the script's catch alert the error, since PrintHelper would silently
        // ignore empty HTML.
        if (html == null || html.isEmpty()) {
            call.reject("html is required");
            return;
        }
        Activity activity = getActivity();
        String jobName = call.getString("jobName", "Alvora");
        PrintHelper.printHtml(activity, html, jobName);
        call.resolve();
    }
}
