/*
 * Stand-in for the phone's system WebView (a host program that no machine here has), active in
 * every Robolectric run through robolectric.properties. It reports an installed WebView package
 * and finishes each load as a WebView does, by calling the client's onPageStarted and
 * onPageFinished for the loaded URL, or the base URL of loaded data. Nothing is rendered.
 */
package com.alvora.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SystemWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo set = ShadowWebView.getCurrentWebViewPackage();
        if (set != null) return set;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.0";
        return info;
    }

    @Override
    @Implementation
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        performSuccessfulPageLoadClientCallbacks();
    }
}
