/*
 * Drives the app's download handling through Robolectric from three entry points: the WebView's
 * DownloadListener, the AlvoraDownload JavaScript interface, and DownloadHelper called directly.
 * Web URLs are expected to become DownloadManager requests, data URLs are decoded natively, blob
 * URLs are handed back to the page as a fetch script, and base64 saves land in MediaStore
 * Downloads under Download/Alvora or, below API 29, in the app's external files folder. Outcomes
 * are read back through the content resolver, toasts and posted notifications, with Page.settle
 * running queued background and main-looper work first.
 */
package com.alvora.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Calls the listener as WebView would, with TestAgent/1 as user agent, no Content-Disposition
     * and length 0, then settles so queued saves, toasts and notifications are done.
     */
    private static void download(MainActivity activity, String url, String mime) {
        shadowOf(Page.webView(activity)).getDownloadListener()
            .onDownloadStart(url, "TestAgent/1", null, mime, 0);
        Page.settle();
    }

    /** Reads the finished MediaStore download NAME of type MIME in Downloads/Alvora. */
    private static String savedInDownloads(Context context, String name, String mime) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // is_pending=0 matches finished rows only, so a row still pending makes moveToFirst fail
        // with the name as the message.
        try (Cursor row = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null,
                "_display_name=? AND mime_type=? AND relative_path=? AND is_pending=0",
                new String[] {name, mime, "Download/Alvora"}, null)) {
            assertTrue(name, row.moveToFirst());
            // The row's _id is appended to the collection URI to open its content.
            Uri file = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                row.getLong(row.getColumnIndexOrThrow("_id")));
            try (InputStream in = resolver.openInputStream(file)) {
                // Decoded as UTF-8 because every caller compares text.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    public void pagePatchesAreEvaluatedAfterEachLoad() {
        MainActivity activity = Page.start();
        // Page.start has already loaded a page, and the last script it evaluated is the download
        // patch.
        assertTrue(shadowOf(Page.webView(activity)).getLastEvaluatedJavascript()
            .contains("window.__alvoraDownloadPatched"));

        List<String> scripts = new ArrayList<>();
        // Records scripts instead of running them, so onPageFinished can be driven and its scripts
        // counted.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
            }
        };
        shadowOf(Page.webView(activity)).getWebViewClient().onPageFinished(page, "https://localhost/");
        // Exactly two scripts per load: the print patch first, then the exact text of
        // DownloadHelper.patchScript.
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0).contains("window.__alvoraPrintPatched"));
        assertEquals(DownloadHelper.patchScript(activity), scripts.get(1));
    }

    @Test
    public void webFileGoesToDownloadManagerWithCookieAndAgent() {
        MainActivity activity = Page.start();
        // A cookie stored for the same URL is expected in the request's Cookie header.
        CookieManager.getInstance().setCookie("https://files.example/r/report.pdf", "session=abc");
        download(activity, "https://files.example/r/report.pdf", "application/pdf");

        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        Cursor queued = dm.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        // The shadow request is looked up by the ID read from the DownloadManager query.
        var request = shadowOf(shadowOf(dm).getRequest(
            queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
        // The title is the last path segment, and the destination puts report.pdf under
        // Download/Alvora.
        assertEquals("report.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1")));
        assertTrue(request.getDestination().getPath().endsWith("/Download/Alvora/report.pdf"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataUrlIsDecodedAndSavedBadOneToasts() throws Exception {
        MainActivity activity = Page.start();
        // The name is taken from the URL: here everything after the first slash plus .txt from
        // text/plain, and the body is expected to read Hello.
        download(activity, "data:text/plain;base64,SGVsbG8=", "text/plain");
        assertEquals("Hello", savedInDownloads(activity, "plain;base64,SGVsbG8=.txt", "text/plain"));
        // With no MIME the toast shows the name with .bin and with %2C decoded to a comma; the
        // stored row also ends in .csv from the data URL's type, and its body is decoded the same
        // way.
        download(activity, "data:text/csv,a%2Cb", null);
        assertEquals("Saved to Downloads/Alvora: csv,a,b.bin", ShadowToast.getTextOfLatestToast());
        assertEquals("a,b", savedInDownloads(activity, "csv,a,b.bin.csv", "text/csv"));

        // No comma separates header from payload, so decoding fails and the toast reports a bad
        // data URL.
        download(activity, "data:text/plain;base64", "text/plain");
        assertEquals("Download failed: bad data URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobUrlIsReadInThePage() {
        MainActivity activity = Page.start();
        // A blob URL only resolves inside the page, so the native side evaluates a script that
        // fetches it there, with slashes escaped as \/, and passes the result to saveBase64.
        download(activity, "blob:https://localhost/7f1c", "text/csv");
        String script = shadowOf(Page.webView(activity)).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("fetch(\"blob:https:\\/\\/localhost\\/7f1c\")"));
        assertTrue(script, script.contains("window.AlvoraDownload.saveBase64("));
    }

    @Test
    public void savedFileGoesThroughMediaStoreAndIsAnnounced() throws Exception {
        MainActivity activity = Page.start();
        AlvoraDownloadBridge bridge = (AlvoraDownloadBridge) Page.jsInterface(activity, "AlvoraDownload");
        // The slash in q3/report becomes an underscore and .pdf is added from the type; the body
        // is expected back as %PDF.
        bridge.saveBase64("q3/report", "application/pdf", "JVBERg==");
        Page.settle();

        assertEquals("%PDF", savedInDownloads(activity, "q3_report.pdf", "application/pdf"));
        assertEquals("Saved to Downloads/Alvora: q3_report.pdf", ShadowToast.getTextOfLatestToast());
        // The first posted notification announces the finished download.
        var posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("Download complete", shadowOf(posted.get(0)).getContentTitle());
    }

    @Test
    public void failedWriteLeavesNoHiddenRowAndARetrySaves() throws Exception {
        MainActivity activity = Page.start();
        // The first inserted download is expected at row ID 1, and this stream fails on its first
        // byte.
        shadowOf(activity.getContentResolver()).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1),
            new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    throw new IOException("No space left on device");
                }
            });
        DownloadHelper.saveBase64(activity, "notes.txt", "text/plain", "b25l");
        Page.settle();
        // The toast carries the exception's message.
        assertEquals("Download failed: No space left on device", ShadowToast.getTextOfLatestToast());
        // This query has no is_pending filter, so finding no notes.txt row shows the failed insert
        // was removed rather than left pending.
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null, "_display_name=?", new String[] {"notes.txt"}, null)) {
            assertEquals(0, rows.getCount());
        }

        // Read back without settling, so the write is finished by the time saveBase64 returns.
        DownloadHelper.saveBase64(activity, "notes.txt", "text/plain", "b25l");
        assertEquals("one", savedInDownloads(activity, "notes.txt", "text/plain"));
    }

    @Test
    public void mimeComesFromTheExtensionWhenMissingOrGeneric() throws Exception {
        MainActivity activity = Page.start();
        // Generic or missing types are replaced from the extension, upper-case PNG included; an
        // empty name and type give alvora-download.bin as application/octet-stream.
        DownloadHelper.saveBase64(activity, "scan.PNG", "application/octet-stream", "AA==");
        DownloadHelper.saveBase64(activity, "notes.txt", null, "AA==");
        DownloadHelper.saveBase64(activity, "", "", "AA==");
        assertEquals("\0", savedInDownloads(activity, "scan.PNG", "image/png"));
        assertEquals("\0", savedInDownloads(activity, "notes.txt", "text/plain"));
        assertEquals("\0", savedInDownloads(activity, "alvora-download.bin", "application/octet-stream"));
    }

    @Test
    public void belowApi29SavedFileGoesToAppFolderWithFreeName() throws Exception {
        MainActivity activity = Page.start();
        AlvoraDownloadBridge bridge = (AlvoraDownloadBridge) Page.jsInterface(activity, "AlvoraDownload");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 28 only around the two bridge calls and is restored before settling, so the
        // results below depend on what the calls read while it is 28; the finally keeps the value
        // from leaking into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            bridge.saveBase64("notes.txt", "text/plain", "b25l");
            bridge.saveBase64("notes.txt", "text/plain", "dHdv");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Page.settle();

        // A second save under a taken name gets the free name notes (1).txt.
        File dir = activity.getExternalFilesDir("Download");
        assertEquals("one", Files.readString(new File(dir, "notes.txt").toPath()));
        assertEquals("two", Files.readString(new File(dir, "notes (1).txt").toPath()));
        assertEquals("Saved to the app's Downloads folder: notes.txt", ShadowToast.getTextOfLatestToast());
        // Each notification opens its file through the FileProvider downloads path, with the space
        // in notes (1).txt encoded as %20.
        List<String> opened = new ArrayList<>();
        for (var posted : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            opened.add(String.valueOf(shadowOf(posted.contentIntent).getSavedIntent().getData()));
        }
        assertTrue(opened.toString(),
            opened.contains("content://com.alvora.app.fileprovider/downloads/notes%20(1).txt"));
    }
}
