/*
 * Persists an enrollment session and heartbeat state in one private preferences file, read through
 * getters that default to empty strings, false or zero. `setSession` and `clearToken` switch the
 * wanted flag on and off together with the credentials, while `recordBeat` and `recordResult` log
 * timing and outcome. All writes use `apply`, so disk writes are asynchronous but reads in the
 * same process see them at once.
 */
package com.alvora.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tiny SharedPreferences wrapper holding the enroll result + runtime state. Kept deliberately flat —
 * it's only a token, an endpoint URL, a worker id, and a couple of timestamps.
 */
final class LocationPrefs {
    private static final String FILE = "alvora_location";
    private final SharedPreferences sp;

    LocationPrefs(Context ctx) {
        // Using the application context avoids holding an Activity; every instance shares the same
        // file.
        sp = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    String token() { return sp.getString("token", ""); }
    String endpoint() { return sp.getString("endpoint", ""); }
    String workerId() { return sp.getString("workerId", ""); }
    boolean wanted() { return sp.getBoolean("wanted", false); }
    long lastOkAt() { return sp.getLong("lastOkAt", 0); }
    long lastBeatAt() { return sp.getLong("lastBeatAt", 0); }
    String lastResult() { return sp.getString("lastResult", ""); }

    /** Stores the session values that are given and marks location as wanted. */
    void setSession(String token, String endpoint, String workerId) {
        SharedPreferences.Editor e = sp.edit();
        // A null or empty token keeps the stored one, while an empty endpoint or workerId does
        // overwrite, so calling with only new ids keeps the existing token.
        if (token != null && !token.isEmpty()) e.putString("token", token);
        if (endpoint != null) e.putString("endpoint", endpoint);
        if (workerId != null) e.putString("workerId", workerId);
        e.putBoolean("wanted", true);
        e.apply();
    }

    void setWanted(boolean w) { sp.edit().putBoolean("wanted", w).apply(); }

    /** Forget the enrollment. */
    void clearToken() { sp.edit().remove("token").remove("workerId").putBoolean("wanted", false).apply(); }

    void recordBeat(long atMs) { sp.edit().putLong("lastBeatAt", atMs).apply(); }

    void recordResult(boolean ok, String detail) {
        SharedPreferences.Editor e = sp.edit();
        // `lastOkAt` moves only on success, while `lastResult` is overwritten every time, with
        // null stored as empty.
        if (ok) e.putLong("lastOkAt", System.currentTimeMillis());
        e.putString("lastResult", detail == null ? "" : detail);
        e.apply();
    }
}
