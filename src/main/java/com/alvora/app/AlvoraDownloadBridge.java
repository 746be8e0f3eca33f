package com.alvora.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The function the injected page script calls to hand a generated file to the
 * native layer as base64.
 */
public class AlvoraDownloadBridge {
    private final Context context;

    AlvoraDownloadBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface
    public void saveBase64(String filename, String mimeType, String base64) {
        DownloadHelper.saveBase64(context, filename, mimeType, base64);
    }
}
