/*
 * Routes a WebView download by URL scheme. `handle` sends ordinary URLs to the system
 * DownloadManager with the page's cookie and user agent, and decodes data: URLs in place. For
 * blob: URLs it injects script that hands the bytes back through
 * `window.AlvoraDownload.saveBase64`. Both in-memory paths converge on `saveBytes`, which
 * settles the MIME type and file name, writes through MediaStore or a plain file depending on API
 * level, then toasts and posts a notification. Toasts go through the main looper, and the patch
 * script is cached in a static field behind a synchronized accessor.
 */
package com.alvora.app;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Saves downloads. Regular URLs are handed off to DownloadManager; blob: URLs, which DownloadManager
 * cannot fetch, are read with the page's own fetch() and the bytes are written here; data: URLs are
 * decoded here.
 *
 * Where the file ends up: on API 29+ it goes into the public Downloads folder (under "Alvora/").
 * Below that it goes into the app's external Downloads folder instead, shared through the FileProvider.
 */
final class DownloadHelper {

    /**
     * `toast` posts through this handler so callers on any thread can show a Toast, which must be
     * created on a looper thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String FOLDER = "Alvora";
    /**
     * Created lazily in `notifyDone` on API 26+ and reused by every later notification.
     */
    private static final String CHANNEL_ID = "alvora_downloads";
    /**
     * Null until `patchScript` first runs, and an empty string if the resource could not be read;
     * guarded by the class lock.
     */
    private static String patchJs;

    private DownloadHelper() {
        // Static helper class.
    }

    /** Save any download. {@code view} is needed only to read a blob: URL from the page. */
    static void handle(Context context, WebView view,
                       String url, String userAgent, String contentDisposition, String mimeType) {
        // A null URL is dropped silently, with no toast.
        if (url == null) {
            return;
        }
        // The name is guessed once from URL, Content-Disposition and MIME type and used by all
        // three paths; `saveBytes` sanitizes it further, but `enqueue` does not.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        if (url.startsWith("blob:")) {
            // DownloadManager can't fetch a blob: URL -- it lives only in the page. So read it with
            // the page's own fetch(), then send the bytes back as base64 to be written to disk.
            String js = "(async function(){try{"
                    + "var r=await fetch(" + JSONObject.quote(url) + ");"
                    + "var b=await r.blob();"
                    + "var fr=new FileReader();"
                    + "fr.onloadend=function(){var s=String(fr.result);"
                    + "window.AlvoraDownload.saveBase64(" + JSONObject.quote(filename) + ","
                    + "b.type||" + JSONObject.quote(mimeType != null ? mimeType : "application/octet-stream") + ","
                    + "s.substring(s.indexOf(',')+1));};"
                    + "fr.readAsDataURL(b);"
                    + "}catch(e){}})();";
            // `view` must be non-null on this path. `JSONObject.quote` turns url, filename and
            // MIME into JS string literals so quotes inside them cannot break the script. The
            // empty catch in the script and the null callback mean a failed blob fetch produces no
            // toast at all.
            view.evaluateJavascript(js, null);
        } else if (url.startsWith("data:")) {
            // DownloadManager can't fetch a data: URL either, but it carries its own bytes -- decode
            // them here and write them the same way.
            saveDataUrl(context, url, filename, mimeType);
        } else {
            // Any other scheme, typically http or https, goes to DownloadManager.
            enqueue(context, url, userAgent, filename, mimeType);
        }
    }

    /** Decode a data: URL and write it to disk. */
    private static void saveDataUrl(Context context, String url, String filename, String mimeType) {
        try {
            int comma = url.indexOf(',');
            if (comma < 0) {
                throw new IOException("bad data URL");
            }
            // Skips the five characters of "data:", so "data:text/plain;base64,AAAA" gives meta
            // "text/plain;base64" and body "AAAA".
            String meta = url.substring(5, comma); // "<mime>[;charset=..][;base64]"
            String body = url.substring(comma + 1);
            // Only a trailing ";base64" marks base64. Otherwise the body is percent-decoded and
            // taken as UTF-8 text, so "data:,a%20b" yields the bytes of "a b".
            byte[] data = meta.endsWith(";base64")
                    ? Base64.decode(body, Base64.DEFAULT)
                    : Uri.decode(body).getBytes("UTF-8");
            // The MIME is the text before the first semicolon; "data:;base64,..." yields an empty
            // MIME, so the caller's `mimeType` is used instead.
            String mime = meta.contains(";") ? meta.substring(0, meta.indexOf(';')) : meta;
            saveBytes(context, filename, mime.isEmpty() ? mimeType : mime, data);
        } catch (Exception e) {
            // Any failure, such as bad base64 from `Base64.decode` or a write error from
            // `saveBytes`, becomes one toast and is not rethrown.
            toast(context, "Download failed: " + e.getMessage());
        }
    }

    /**
     * Builds a request carrying the WebView's cookies and user agent, so a download that needs the
     * page's session can authenticate. The system then fetches and notifies on its own, so
     * `saveBytes` and `notifyDone` are not involved.
     */
    private static void enqueue(Context context, String url, String userAgent,
                                String filename, String mimeType) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (mimeType != null && !mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }
            // Cookies are read from the WebView's CookieManager for this exact URL; without them a
            // logged-in download would be fetched without the session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            request.setTitle(filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Downloads/Alvora on API 29+, the app-specific external Downloads dir below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The guessed filename is used as is here, without `cleanName`, unlike the
                // in-memory paths.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FOLDER + "/" + filename);
            } else {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename);
            }
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Failures such as a scheme the Request constructor rejects are caught below and
            // toasted.
            manager.enqueue(request);
            // This toast only confirms queueing; completion is shown by DownloadManager's own
            // notification.
            toast(context, "Downloading " + filename);
        } catch (Exception e) {
            toast(context, "Download failed: " + e.getMessage());
        }
    }

    /** Called from the page with a blob's bytes (base64). */
    static void saveBase64(Context context, String filename, String mimeType, String base64) {
        try {
            // The page sends only the part after the data-URL comma, so this is plain base64;
            // decode and write errors both end in a toast.
            saveBytes(context, filename, mimeType, Base64.decode(base64, Base64.DEFAULT));
        } catch (Exception e) {
            toast(context, "Download failed: " + e.getMessage());
        }
    }

    /**
     * Write the bytes to a Downloads folder and announce it.
     *  - API 29+ : the public Downloads folder under "Alvora/" via MediaStore.
     *  - below 29: the app's external Downloads folder (or a cache folder if that is unavailable).
     */
    static void saveBytes(Context context, String filename, String mimeType, byte[] data)
            throws IOException {
        // The type is resolved first because `cleanName` uses it to append a missing extension.
        String mime = resolveMime(filename, mimeType);
        String name = cleanName(filename, mime);
        Uri revealUri;
        String where;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
            // IS_PENDING hides the new entry from other apps until the bytes are written; it is
            // cleared once the stream has closed, and the row is deleted if the write fails.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // A null insert result means the provider refused the row; it becomes an IOException
            // so the caller toasts it.
            if (target == null) {
                throw new IOException("could not create the file");
            }
            try (OutputStream out = resolver.openOutputStream(target)) {
                if (out == null) {
                    throw new IOException("could not open the file");
                }
                out.write(data);
            } catch (IOException | RuntimeException e) {
                resolver.delete(target, null, null);
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(target, done, null, null);
            revealUri = target;
            where = "Downloads/" + FOLDER;
        } else {
            // `getExternalFilesDir` returns null when external storage is unavailable, in which
            // case a "downloads" folder under the cache dir is used.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getCacheDir(), "downloads");
            }
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("could not create the folder");
            }
            File target = new File(dir, name);
            // Pick "name (1).ext", "name (2).ext", ... until the name is free.
            for (int collision = 1; target.exists(); collision++) {
                // The split is recomputed from the original name each round, giving "a (1).txt"
                // then "a (2).txt" rather than "a (1) (1).txt". "a.tar.gz" becomes "a.tar (1).gz",
                // and a dotless or leading-dot name such as ".env" becomes ".env (1)".
                int dot = name.lastIndexOf('.');
                String base = dot > 0 ? name.substring(0, dot) : name;
                String ext = dot > 0 ? name.substring(dot) : "";
                target = new File(dir, base + " (" + collision + ")" + ext);
            }
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(data);
            } catch (IOException e) {
                target.delete();
                throw e;
            }
            // A content:// URI, so tapping the notification can open the file in another app.
            revealUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", target);
            where = "the app's Downloads folder";
        }
        // Reached only after a successful write; any exception earlier propagates to the caller,
        // which toasts it instead.
        toast(context, "Saved to " + where + ": " + name);
        notifyDone(context, revealUri, mime, name);
    }

    /** Post a download-complete notification that opens the file in a viewer app. */
    private static void notifyDone(Context context, Uri fileUri, String mime, String name) {
        try {
            // With notifications off, this returns before creating a channel or a PendingIntent.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return;
            }
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once on API 26+ and found on later calls; below 26
            // NotificationCompat ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Downloads", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Files you exported from Alvora");
                nm.createNotificationChannel(channel);
            }
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setDataAndType(fileUri, mime);
            // Let the viewer read the content:// URI.
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Key the request code off the current time (masked non-negative) so every save gets its
            // own notification and PendingIntent.
            int requestCode = (int) (System.currentTimeMillis() & 0x7fffffffL);
            // Android 12+ requires an explicit mutability flag; FLAG_UPDATE_CURRENT only matters
            // if a request code repeats.
            int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pending = PendingIntent.getActivity(context, requestCode, open, intentFlags);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_alvora)
                    .setContentTitle("Download complete")
                    .setContentText(name)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            // The request code doubles as the notification id, so two saves in the same
            // millisecond share one and the second replaces the first.
            NotificationManagerCompat.from(context).notify(requestCode, builder.build());
        } catch (SecurityException ignored) {
            // Posting the notification was not allowed; the file is still saved, just unannounced.
        }
    }

    /**
     * The caller's type wins unless it is missing or the generic octet-stream; otherwise the
     * extension decides, so "report.pdf" with "application/octet-stream" yields "application/pdf".
     */
    private static String resolveMime(String filename, String mimeType) {
        if (mimeType != null && !mimeType.isEmpty() && !"application/octet-stream".equals(mimeType)) {
            return mimeType;
        }
        // Spaces become underscores because `getFileExtensionFromUrl` returns an empty extension
        // for names with characters outside its URL pattern, as "my file.pdf" would be.
        String ext = MimeTypeMap.getFileExtensionFromUrl(filename == null ? "" : filename.replace(" ", "_"));
        if (ext != null && !ext.isEmpty()) {
            String byExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
            if (byExt != null) {
                return byExt;
            }
        }
        // No extension or an unknown one falls back to the generic binary type.
        return "application/octet-stream";
    }

    private static String cleanName(String filename, String mime) {
        // Replaces \ / : * ? " < > | with underscores, so "a/b:c.txt" becomes "a_b_c.txt"; a null
        // or blank name gets a fixed default.
        String name = filename == null ? "" : filename.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (name.isEmpty()) {
            name = "alvora-download";
        }
        // Keeps the last 120 characters, so the extension survives the cut.
        if (name.length() > 120) {
            name = name.substring(name.length() - 120);
        }
        // Runs after trimming, so "report" with "application/pdf" becomes "report.pdf", while a
        // name with no mapped extension stays as is.
        if (name.lastIndexOf('.') <= 0) { // needs a real extension (a leading dot is not one)
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null && !ext.isEmpty()) {
                name = name + "." + ext;
            }
        }
        return name;
    }

    private static void toast(Context context, String text) {
        // Always posted, even from the main thread, so the toast appears after the current task
        // finishes.
        MAIN.post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /** The download patch script from raw resources, loaded once; empty if it cannot be read. */
    static synchronized String patchScript(Context context) {
        // Synchronized, so concurrent first calls read the resource once; a read failure caches
        // "", so it is never retried.
        if (patchJs == null) {
            try (InputStream in = context.getResources().openRawResource(R.raw.alvora_download_patch);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4 KB chunks to end of stream, then decodes the whole buffer as UTF-8
                // at once, so multibyte characters split across chunks stay intact.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                patchJs = out.toString("UTF-8");
            } catch (IOException e) {
                patchJs = "";
            }
        }
        return patchJs;
    }
}
