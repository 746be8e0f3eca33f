package com.alvora.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Turns a WebView (or an HTML string) into a native Android print job, handing
 * off to the system print service.
 *
 * Two entry points: printing the page the WebView is already showing, and
 * printing a document given as an HTML string.
 */
final class PrintHelper {

  private static final String TAG = "AlvoraPrint";

  private PrintHelper() {}

  /** Print whatever the given WebView is currently displaying. */
  static void printPage(Activity activity, WebView webView, String jobName) {
    if (activity == null || webView == null) return;

    activity.runOnUiThread(() -> {
      try {
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(safe(jobName));
        start(activity, jobName, adapter);
      } catch (Exception e) {
        fail(activity, e);
      }
    });
  }

  /**
   * Print a document defined by an HTML string. Loads it into an offscreen
   * WebView first, then hands that WebView to the same print service.
   */
  static void printHtml(Activity activity, String html, String jobName) {
    if (activity == null || html == null || html.isEmpty()) return;

    activity.runOnUiThread(() -> {
      try {
        WebView web = new WebView(activity);
        htmlWebView = web;
        final boolean[] started = {false};

        web.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            if (started[0]) return;
            started[0] = true;
            try {
              PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(safe(jobName));
              start(activity, jobName, adapter);
            } catch (Exception e) {
              fail(activity, e);
            }
          }
        });
        // Base URL against which relative URLs inside the HTML resolve.
        web.loadDataWithBaseURL(
          "https://print.example/", html, "text/html", "UTF-8", null);
      } catch (Exception e) {
        fail(activity, e);
      }
    });
  }

  private static void start(Activity activity, String jobName, PrintDocumentAdapter adapter) {
    if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
      throw new IllegalStateException("this phone has no print service installed");
    }
    PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
    if (printManager == null) {
      throw new IllegalStateException("print service not available");
    }
    Toast.makeText(activity, "Opening print…", Toast.LENGTH_SHORT).show();
    printManager.print(safe(jobName), adapter, new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .build());
  }

  // Keeps the offscreen WebView referenced while it loads and prints, until `release`.
  private static WebView htmlWebView;

  /** Destroys the offscreen WebView of the last HTML print; called when the activity goes. */
  static void release() {
    if (htmlWebView != null) {
      htmlWebView.destroy();
      htmlWebView = null;
    }
  }

  private static String safe(String jobName) {
    return (jobName != null && !jobName.trim().isEmpty()) ? jobName : "Alvora";
  }

  private static void fail(Activity activity, Exception e) {
    Log.e(TAG, "Print failed", e);
    Toast.makeText(activity, "Print failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
  }
}
