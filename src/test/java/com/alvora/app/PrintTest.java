/*
 * Checks MainActivity's AlvoraPrint JavaScript interface and the NativePrint Capacitor plugin
 * against the PrintSpooler test helper, which records each job's name, media size, state and
 * written document. Jobs are expected to be written at ISO A4, with a blank or empty job name
 * falling back to Alvora. printHtml renders into an offscreen WebView held in PrintHelper's static
 * htmlWebView field, which destroying the activity must destroy and clear. Plugin calls go through
 * Page.callPlugin and are judged by the success flag in the reply script.
 */
package com.alvora.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.print.PrintAttributes;
import android.webkit.WebView;

import com.alvora.stubs.PrintSpooler;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private static MainActivity.PrintJsBridge page(MainActivity activity) {
        return (MainActivity.PrintJsBridge) Page.jsInterface(activity, "AlvoraPrint");
    }

    /** The one job the print service got, with its document written. */
    private static PrintSpooler.Job printed(int index) {
        // Settling lets the print adapter finish writing before the state is read; index follows
        // the order jobs reached the spooler.
        Page.settle();
        PrintSpooler.Job job = PrintSpooler.jobs().get(index);
        assertEquals("written", job.state());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.mediaSize);
        return job;
    }

    @Test
    public void printPageGivesAnA4JobNamedAfterTheTitle() throws Exception {
        MainActivity activity = Page.start();
        page(activity).printPage("Invoice 12");
        PrintSpooler.Job job = printed(0);
        assertEquals("Invoice 12", job.name);
        assertEquals("https://localhost", Files.readString(job.document.toPath()));
        assertEquals("Opening print…", ShadowToast.getTextOfLatestToast());

        // A title of only spaces is treated as missing, giving the default name.
        page(activity).printPage("  ");
        assertEquals("Alvora", printed(1).name);

        // The plugin path takes its job name from jobName.
        String reply = Page.callPlugin(activity, "NativePrint", "print", "{\"jobName\":\"Rentals\"}");
        assertTrue(reply, reply.contains("\"success\":true"));
        assertEquals("Rentals", printed(2).name);
    }

    @Test
    public void printHtmlLoadsItOffscreenPrintsItOnceLoadedAndReleasesItWithTheActivity()
            throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        page(activity).printHtml("<h1>Receipt 7</h1>", "Receipt 7");
        PrintSpooler.Job job = printed(0);
        assertEquals("Receipt 7", job.name);
        assertEquals("<h1>Receipt 7</h1>", Files.readString(job.document.toPath()));

        // An empty jobName falls back to the default name like a blank title.
        String reply = Page.callPlugin(activity, "NativePrint", "printHtml",
            "{\"html\":\"<p>Plan</p>\",\"jobName\":\"\"}");
        assertTrue(reply, reply.contains("\"success\":true"));
        job = printed(1);
        assertEquals("Alvora", job.name);
        assertEquals("<p>Plan</p>", Files.readString(job.document.toPath()));

        // Read before destroy, since destroying the activity destroys this view and sets the field
        // back to null.
        WebView offscreen = ReflectionHelpers.getStaticField(PrintHelper.class, "htmlWebView");
        screen.destroy();
        assertTrue(shadowOf(offscreen).wasDestroyCalled());
        assertNull(ReflectionHelpers.getStaticField(PrintHelper.class, "htmlWebView"));
    }

    @Test
    public void emptyHtmlRejectsAndAPhoneWithoutPrintingSaysSo() {
        MainActivity activity = Page.start();
        // Empty html is rejected in the reply with html is required, and no job is made.
        String reply = Page.callPlugin(activity, "NativePrint", "printHtml", "{\"html\":\"\"}");
        assertTrue(reply, reply.contains("\"success\":false"));
        assertTrue(reply, reply.contains("html is required"));

        // With FEATURE_PRINTING off, printPage only toasts and no job reaches the spooler.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, false);
        page(activity).printPage("Invoice 12");
        Page.settle();
        assertEquals("Print failed: this phone has no print service installed",
            ShadowToast.getTextOfLatestToast());
        assertTrue(PrintSpooler.jobs().isEmpty());
    }
}
