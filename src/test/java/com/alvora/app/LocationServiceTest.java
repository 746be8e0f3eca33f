/*
 * Runs LocationTrackingService against a local HTTP server that queues each POST body sent to /fix
 * and answers with the status held in the status field. setUp grants fine location, stores a
 * session whose endpoint is that server, and moves local time to noon by replacing the default
 * time zone; tearDown stops the server and restores the zone. Fixes are injected through the
 * shadow LocationManager and delivered by idling the main looper, while uploads run on the
 * service's io executor, so helpers wait on the queue and then on that executor before checking
 * LocationPrefs.
 */
package com.alvora.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * Captured before setUp shifts the default zone, so tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationPrefs prefs = new LocationPrefs(app);
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Written by tests and read on the server's handler thread, hence volatile.
     */
    private volatile int status = 200;
    private HttpServer server;

    /** Sets the default time zone so that the local time is now hour:minute (seconds at 0). */
    static void setLocalTime(int hour, int minute) {
        // Epoch milliseconds modulo a day give the UTC time of day, and the offset is target minus
        // that. At 10:00 UTC, setLocalTime(12, 0) gives 43_200_000 - 36_000_000 = 7_200_000, a
        // UTC+2 zone; setLocalTime(4, 29) gives 16_140_000 - 36_000_000 = -19_860_000, so offsets
        // can be negative.
        long sinceMidnight = System.currentTimeMillis() % 86_400_000L;
        TimeZone.setDefault(new SimpleTimeZone(
            (int) ((hour * 60L + minute) * 60_000L - sinceMidnight), "Test"));
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back when the endpoint is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fix", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.setSession("tok-1", "http://127.0.0.1:" + server.getAddress().getPort() + "/fix", "w-7");
        // Noon lies inside the sharing window, so tests run in working hours unless they move the
        // clock.
        setLocalTime(12, 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
        TimeZone.setDefault(zone);
    }

    private static LocationTrackingService startService() {
        // startCommand(0, 1) calls onStartCommand with no flags and start ID 1.
        return Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1).get();
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8f);
        // This timestamp is expected back as recorded_at in UTC ISO form with milliseconds.
        location.setTime(1_700_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the service's listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds a fix and returns what the service posted, once its upload thread is done. */
    private JSONObject share(LocationTrackingService service, double latitude, double longitude)
            throws Exception {
        fix(latitude, longitude);
        String body = posts.poll(5, TimeUnit.SECONDS);
        // The server sees the body before the service has handled the response, so the no-op
        // submitted to the service's io executor is awaited before prefs are read.
        assertNotNull("no fix was posted", body);
        ((ExecutorService) ReflectionHelpers.getField(service, "io")).submit(() -> {}).get(5, TimeUnit.SECONDS);
        return new JSONObject(body);
    }

    @Test
    public void fixIsPostedAndRecorded() throws Exception {
        JSONObject body = share(startService(), 52.5, 13.4);
        assertEquals("tok-1", body.getString("token"));
        assertEquals(52.5, body.getDouble("latitude"), 0);
        assertEquals(13.4, body.getDouble("longitude"), 0);
        assertEquals(8.0, body.getDouble("accuracy_m"), 0);
        assertEquals("2023-11-14T22:13:20.000Z", body.getString("recorded_at"));
        assertEquals("OK (HTTP 200)", prefs.lastResult());
        assertTrue(prefs.lastOkAt() > 0);
    }

    @Test
    public void rejectedTokenIsClearedAndServiceStops() throws Exception {
        status = 401;
        LocationTrackingService service = startService();
        share(service, 1, 2);
        assertEquals("Rejected (HTTP 401) - open the app and sign in again", prefs.lastResult());
        // Clearing the token and stopping are expected only after main-looper work runs, while
        // lastResult is already set before it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.token());
        assertFalse(prefs.wanted());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failureLetsTheNextFixGoAtOnceOtherwiseTheGapHoldsIt() throws Exception {
        status = 503;
        LocationTrackingService service = startService();
        // After a failed upload the next fix must post at once, or share would time out; after the
        // success, the 5,6 fix falls inside the gap and is held.
        share(service, 1, 2);
        assertEquals("Server error (HTTP 503)", prefs.lastResult());

        status = 200;
        assertEquals(3, share(service, 3, 4).getDouble("latitude"), 0);
        assertEquals("OK (HTTP 200)", prefs.lastResult());

        fix(5, 6);
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void heartbeatResendsTheLastFixOnlyAfter110Seconds() throws Exception {
        LocationTrackingService service = startService();
        share(service, 7, 8);

        // Sixty seconds of looper time after a fresh upload send nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS));

        // Backdating the private lastUploadAt to 111 seconds ago makes the next tick resend the
        // last fix, latitude 7, and stamp lastBeatAt.
        ReflectionHelpers.setField(service, "lastUploadAt", System.currentTimeMillis() - 111_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(7, new JSONObject(posts.poll(5, TimeUnit.SECONDS)).getDouble("latitude"), 0);
        assertTrue(prefs.lastBeatAt() > 0);
    }

    @Test
    public void workWindowStartsAt430AndEndsAt9() {
        // 4:30 is the first minute inside and 21:00 the first minute outside, so the start is
        // inclusive and the end exclusive.
        setLocalTime(4, 29);
        assertFalse(LocationTrackingService.isWorkTime());
        setLocalTime(4, 30);
        assertTrue(LocationTrackingService.isWorkTime());
        setLocalTime(20, 59);
        assertTrue(LocationTrackingService.isWorkTime());
        setLocalTime(21, 0);
        assertFalse(LocationTrackingService.isWorkTime());
    }

    @Test
    public void outsideTheWindowSharingPausesUntilTheNextStart() throws Exception {
        setLocalTime(22, 10);
        startService();
        // Notification 4201 carries the resume time while paused.
        var note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4201);
        assertEquals("Location sharing resumes at 4:30 AM", shadowOf(note).getContentText());
        assertEquals("Paused until 4:30 AM (sharing runs 4:30 AM - 9:00 PM)", prefs.lastResult());

        // Built in the same shifted zone: 22:10 is past the end, so the wake is tomorrow at
        // 4:30:01, one second after the inclusive start.
        Calendar wake = Calendar.getInstance();
        wake.add(Calendar.DAY_OF_YEAR, 1);
        wake.set(Calendar.HOUR_OF_DAY, 4);
        wake.set(Calendar.MINUTE, 30);
        wake.set(Calendar.SECOND, 1);
        wake.set(Calendar.MILLISECOND, 0);
        var alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(wake.getTimeInMillis(), alarm.getTriggerAtMs());

        // While paused, a fix is taken but not posted.
        fix(1, 2);
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS));
    }
}
