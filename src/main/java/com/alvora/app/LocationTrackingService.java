package com.alvora.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground service that shares the device location with the team: shows a
 * persistent notification, requests location updates, and POSTs each fix to
 * the endpoint stored in {@link LocationPrefs}.
 *
 * Sharing only runs within the work window ({@link #WORK_START_MINUTES} to
 * {@link #WORK_END_MINUTES}, device local time). Outside it location updates
 * are stopped and a wall-clock alarm wakes the service at the next boundary.
 *
 * A self-rescheduling heartbeat runner (immediately, then every 60s) records a
 * liveness beat, re-requests location updates if they are not running, and
 * re-sends the last fix if nothing was uploaded recently.
 */
public class LocationTrackingService extends Service {

    private static final String CHANNEL_ID = "alvora_location";
    /** Outside [WORK_START, WORK_END) the service is dormant; a wall-clock
     *  alarm (see {@link #scheduleNextBoundary}) wakes it at the next boundary. */
    static final int WORK_START_MINUTES = 4 * 60 + 30;  // 4:30 AM
    static final int WORK_END_MINUTES = 21 * 60;        // 9:00 PM
    private static final String START_LABEL = "4:30 AM";
    private static final String END_LABEL = "9:00 PM";
    private static final String ACTION_WAKE = "com.alvora.app.LOCATION_WAKE";
    private static final int NOTIFICATION_ID = 4201;
    private static final long UPDATE_INTERVAL_MS = 60_000L;
    private static final long FASTEST_INTERVAL_MS = 30_000L;
    private static final long HEARTBEAT_MS = 60_000L;
    // The heartbeat re-sends the last fix when nothing was uploaded for this long.
    private static final long KEEPALIVE_AFTER_MS = 110_000L;
    private static final long MIN_UPLOAD_GAP_MS = 15_000L;

    private LocationPrefs prefs;
    private FusedLocationProviderClient fused;
    private LocationCallback callback;
    private ExecutorService io;
    private boolean updatesRunning = false;
    private volatile Location lastFix;
    private volatile long lastUploadAt = 0L;
    /**
     * onStartCommand calls applyWindow() before the first heartbeat, so the heartbeat never
     * compares against this initial value.
     */
    private boolean lastWorking = true; // overwritten by applyWindow()

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Wall-clock work-window check (device local time). */
    static boolean isWorkTime() {
        // Minutes since local midnight. For example, 14:05 gives 845, inside [270, 1260). The
        // start minute counts as working, but the end minute does not.
        int m = minutesOfDay(Calendar.getInstance());
        return m >= WORK_START_MINUTES && m < WORK_END_MINUTES;
    }

    private static int minutesOfDay(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Next wall-clock work boundary (start or end) after now. */
    private static long nextBoundaryMillis() {
        Calendar now = Calendar.getInstance();
        int m = minutesOfDay(now);
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        int targetMinutes;
        if (m < WORK_START_MINUTES) {
            targetMinutes = WORK_START_MINUTES;
        } else if (m < WORK_END_MINUTES) {
            targetMinutes = WORK_END_MINUTES;
        } else {
            next.add(Calendar.DAY_OF_YEAR, 1);
            targetMinutes = WORK_START_MINUTES;
        }
        next.set(Calendar.HOUR_OF_DAY, targetMinutes / 60);
        next.set(Calendar.MINUTE, targetMinutes % 60);
        return next.getTimeInMillis();
    }

    private static PendingIntent wakeIntent(Context ctx) {
        Intent wake = new Intent(ctx, LocationTrackingService.class).setAction(ACTION_WAKE);
        // Request code 7 and the ACTION_WAKE intent must match between arming and cancelling.
        // Otherwise cancel() would not find the alarm.
        return PendingIntent.getService(ctx, 7, wake,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void cancelAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(wakeIntent(ctx));
    }

    /** Arm a one-shot wake at the next work boundary (allowed while idle). */
    private void scheduleNextBoundary() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The extra second puts the wake just past the boundary minute, so isWorkTime() on waking
        // already reads the new state. For example, at 22:10 (minute 1330, past END) the target is
        // 4:30 tomorrow, so the alarm fires at 4:30:01. Arming again with an equal PendingIntent
        // replaces the earlier alarm instead of adding a second one.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextBoundaryMillis() + 1000L, wakeIntent(this));
    }

    /** Start the service. Safe to call even if already running. */
    public static void start(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, LocationTrackingService.class));
    }

    /** Stop the service entirely and disarm any pending boundary alarm. */
    public static void stop(Context ctx) {
        cancelAlarm(ctx); // user said stop - wake-ups are no longer wanted at all
        ctx.stopService(new Intent(ctx, LocationTrackingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new LocationPrefs(this);
        fused = LocationServices.getFusedLocationProviderClient(this);
        io = Executors.newSingleThreadExecutor();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // startForeground must come before any early return, shutDown() included. A service
            // started with startForegroundService that never calls it is stopped by the OS with an
            // error.
            goForeground();
        } catch (RuntimeException e) {
            // Foreground-service startup can be denied by the OS. Do not let
            // that crash the app.
            prefs.recordResult(false, "Could not start background service: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        // An empty token means the server rejected it or it was never set. Sharing cannot work
        // without one, so the service stops instead of idling.
        if (!prefs.wanted() || prefs.token().isEmpty()) {
            shutDown();
            return START_NOT_STICKY;
        }
        applyWindow(); // re-assert the work-window state on every (re)start

        // onStartCommand runs again on every start() call. Removing the pending beat first keeps a
        // single heartbeat loop instead of stacking one more per start.
        handler.removeCallbacks(heartbeat);
        handler.post(heartbeat);
        // START_STICKY: the OS recreates the service (with a null intent) if it
        // is ever killed; it re-enters the wall-clock work window itself.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        stopUpdates();
        if (io != null) io.shutdown();
        super.onDestroy();
    }

    // ------------------------------------------------------------------
    //  Heartbeat / re-arm loop
    // ------------------------------------------------------------------

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            prefs.recordBeat(now);

            boolean working = isWorkTime();
            // Only a change in the window re-applies it. This keeps the notification update and
            // the boundary alarm from being redone every minute.
            if (working != lastWorking) {
                applyWindow();
            }
            if (!working) {
                // Outside the window: no location uploads or GPS, only this
                // cheap re-arm tick until the boundary flips us back on.
                handler.postDelayed(this, HEARTBEAT_MS);
                return;
            }

            // Defensive path: restart updates if they are not running, and if
            // nothing was uploaded recently, push the last known position.
            if (!updatesRunning) {
                startUpdates();
            }
            // Heartbeat is 60s and the threshold is 110s, so a keepalive normally fires on the
            // second beat with no upload, not the first.
            if (now - lastUploadAt > KEEPALIVE_AFTER_MS) {
                Location fix = lastFix;
                if (fix != null) {
                    upload(fix);
                } else if (hasLocationPermission()) {
                    try {
                        // The success listener runs on the main thread, the same thread that
                        // writes lastFix from the location callback.
                        fused.getLastLocation().addOnSuccessListener(loc -> {
                            if (loc != null) {
                                lastFix = loc;
                                upload(loc);
                            }
                        });
                    } catch (SecurityException ignored) { }
                }
            }
            handler.postDelayed(this, HEARTBEAT_MS);
        }
    };

    // ------------------------------------------------------------------
    //  Foreground notification
    // ------------------------------------------------------------------

    private void goForeground() {
        Notification note = buildNotification(/* paused = */ !isWorkTime());
        // The location service type argument exists only from Android Q onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, note,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, note);
        }
    }

    private void createChannel() {
        // Notification channels exist only from Android O onward. Older versions use the priority
        // set on the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "Location sharing", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shown while Alvora shares your location with your team");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(boolean paused) {
        // Tapping the notification reopens the main activity.
        Intent launch = new Intent(this, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_alvora)
                .setContentTitle("Alvora")
                .setContentText(paused
                        ? "Location sharing resumes at " + START_LABEL
                        : "Sharing your location with your team")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pending)
                .build();
    }

    /** Stop sharing entirely: cancel the wake alarm, stop the service. */
    private void shutDown() {
        // Cancelling the boundary alarm keeps it from restarting the service at the next window
        // edge. onDestroy leaves the alarm armed, so a service destroyed by the OS still comes
        // back at the next boundary.
        cancelAlarm(this);
        handler.removeCallbacksAndMessages(null);
        stopUpdates();
        stopForeground(true);
        stopSelf();
    }

    /** Apply the current wall-clock work window to the service state. */
    private void applyWindow() {
        boolean working = isWorkTime();
        lastWorking = working;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(!working));
        if (working) {
            startUpdates();
        } else {
            stopUpdates();
            // Clearing the fix stops the first keepalive after resuming from re-sending a position
            // recorded before the pause.
            lastFix = null;
            prefs.recordResult(false, "Paused until " + START_LABEL
                    + " (sharing runs " + START_LABEL + " - " + END_LABEL + ")");
        }
        scheduleNextBoundary();
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    // ------------------------------------------------------------------
    //  Location updates
    // ------------------------------------------------------------------

    @SuppressWarnings("MissingPermission")
    private void startUpdates() {
        if (updatesRunning) return;
        if (!hasLocationPermission()) {
            // Permission was revoked (or never granted): record a clear
            // failure instead of silently sending no updates.
            prefs.recordResult(false, "Location permission not granted");
            return;
        }
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS)
                .setMinUpdateIntervalMillis(FASTEST_INTERVAL_MS)
                .setWaitForAccurateLocation(false)
                .build();
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult result) {
                Location loc = result.getLastLocation();
                if (loc != null) {
                    lastFix = loc;
                    upload(loc);
                }
            }
        };
        try {
            // The callback runs on the main looper, so lastFix and upload() are always reached
            // from the main thread.
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper());
            updatesRunning = true;
        } catch (SecurityException e) {
            prefs.recordResult(false, "Location permission not granted");
        }
    }

    private void stopUpdates() {
        if (callback != null) {
            try {
                fused.removeLocationUpdates(callback);
            } catch (RuntimeException ignored) { }
        }
        updatesRunning = false;
    }

    // ------------------------------------------------------------------
    //  Upload
    // ------------------------------------------------------------------

    private void upload(Location loc) {
        long now = System.currentTimeMillis();
        if (now - lastUploadAt < MIN_UPLOAD_GAP_MS) return;
        // The gap is claimed before the request is sent, so fixes arriving while a post is in
        // flight are dropped. The failure paths in post() reset it to 0 so the next fix goes out
        // at once.
        lastUploadAt = now;

        final double lat = loc.getLatitude();
        final double lng = loc.getLongitude();
        // -1 marks "no accuracy". post() then omits accuracy_m instead of sending a negative
        // value.
        final float accuracy = loc.hasAccuracy() ? loc.getAccuracy() : -1f;
        final long fixTime = loc.getTime() > 0 ? loc.getTime() : now;

        // The fields are copied out on the calling thread. The single-thread executor runs posts
        // one at a time, in the order they were queued.
        io.execute(() -> post(lat, lng, accuracy, fixTime));
    }

    /** Runs on the IO executor. */
    private void post(double lat, double lng, float accuracy, long fixTime) {
        // Hold a partial wakelock so the upload is not cut short while the
        // device sleeps.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "alvora:locationUpload");
        // The timeout releases the lock by itself if the post hangs. 15s connect plus 15s read
        // fits inside the 30s hold.
        wl.acquire(30_000L);

        HttpURLConnection conn = null;
        try {
            String token = prefs.token();
            String endpoint = prefs.endpoint();
            if (token.isEmpty() || endpoint.isEmpty()) {
                return;
            }

            // A new formatter per call, because SimpleDateFormat is not thread-safe. For example,
            // fixTime 0 would format as 1970-01-01T00:00:00.000Z, which is why upload() falls back
            // to now when getTime() is not positive.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("latitude", lat);
            body.put("longitude", lng);
            if (accuracy >= 0) body.put("accuracy_m", accuracy);
            body.put("recorded_at", iso.format(new Date(fixTime)));
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count, so non-ASCII text in
            // the token or endpoint still matches the header.
            conn.setFixedLengthStreamingMode(payload.length);

            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }

            int code = conn.getResponseCode();
            // Drain the stream so the connection can be reused / closed cleanly.
            InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                try (InputStream response = in) {
                    byte[] buf = new byte[1024];
                    // Only the status code is used; the body is read and discarded.
                    while (response.read(buf) != -1) { /* drain */ }
                }
            }

            if (code >= 200 && code < 300) {
                prefs.recordResult(true, "OK (HTTP " + code + ")");
            } else if (code == 401 || code == 403) {
                prefs.recordResult(false, "Rejected (HTTP " + code + ") - open the app and sign in again");
                prefs.clearToken();
                // shutDown touches the handler, the updates state and the foreground state. It is
                // posted so it runs on the main thread like the rest of that state, not on the IO
                // thread. With the token cleared, any later onStartCommand also shuts down at
                // once.
                handler.post(this::shutDown);
            } else {
                prefs.recordResult(false, "Server error (HTTP " + code + ")");
                // Let the next fix retry right away.
                lastUploadAt = 0L;
            }
        } catch (Exception e) {
            prefs.recordResult(false, "Network error: " + e.getMessage());
            lastUploadAt = 0L;
        } finally {
            if (conn != null) conn.disconnect();
            if (wl.isHeld()) wl.release();
        }
    }
}
