/*
 * Stand-in for Google Play services' fused location provider (Play services is a host program on
 * the phone that no machine here has), active in every Robolectric run through
 * robolectric.properties. LocationServices hands out a client that serves the calls that
 * LocationTrackingService makes from Android's own LocationManager (its GPS provider), so a fix
 * fed to the device reaches the service's callback.
 */
package com.alvora.stubs;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class FusedLocation {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        String provider = LocationManager.GPS_PROVIDER;
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
            FusedLocationProviderClient.class.getClassLoader(),
            new Class<?>[] {FusedLocationProviderClient.class},
            (proxy, method, args) -> {
                String call = method.getName();
                if (call.equals("requestLocationUpdates") && args.length == 3
                        && args[1] instanceof LocationCallback) {
                    LocationCallback callback = (LocationCallback) args[1];
                    LocationListener listener = location ->
                        callback.onLocationResult(LocationResult.create(List.of(location)));
                    listeners.put(callback, listener);
                    // Every fix fed to the device is handed on, whatever the request's interval.
                    manager.requestLocationUpdates(provider, 0L, 0f, listener, (Looper) args[2]);
                    return Tasks.forResult(null);
                }
                if (call.equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                    LocationListener listener = listeners.remove(args[0]);
                    if (listener != null) manager.removeUpdates(listener);
                    return Tasks.forResult(null);
                }
                if (call.equals("getLastLocation")) {
                    return Tasks.forResult(manager.getLastKnownLocation(provider));
                }
                throw new UnsupportedOperationException(call + " is not stood in for here");
            });
    }
}
