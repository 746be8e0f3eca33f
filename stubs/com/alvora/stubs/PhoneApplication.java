/*
 * Stand-in for the phone around the app, active in every Robolectric run through
 * robolectric.properties: the device reports printing as a feature and publishes a print
 * service, so that getSystemService(PRINT_SERVICE) gives a PrintManager, whose print calls
 * PrintSpooler serves. Robolectric's device has neither.
 */
package com.alvora.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IInterface;
import android.print.IPrintManager;

import org.robolectric.shadows.ShadowServiceManager;

public class PhoneApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        PrintSpooler.clear();
        IInterface printService = () -> null;
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class, printService);
    }
}
