/*
 * Stand-in for the phone's print service (the system print spooler, which Robolectric does not
 * have). PrintManager.print reaches it; it keeps each job it is given and, as a spooler does,
 * starts the job's document adapter, lays it out, has it write its document to a file and
 * finishes it. It shows no print dialog and sends nothing to a printer. (On a phone PrintManager
 * hands the adapter over from an activity's context; Robolectric gives activities the
 * application's context, so the spooler takes the call at PrintManager.print itself.)
 */
package com.alvora.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {

    private static final List<Job> JOBS = new CopyOnWriteArrayList<>();

    /** The jobs given to the print service since the app started. */
    public static List<Job> jobs() {
        return JOBS;
    }

    static void clear() {
        JOBS.clear();
    }

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes)
            throws IOException {
        Job job = new Job(name, attributes, adapter);
        JOBS.add(job);
        job.print();
        return null; // no print dialog to hand back
    }

    /** A print job and what became of its document. */
    public static final class Job {
        public final String name;
        public final PrintAttributes.MediaSize mediaSize;
        public final File document;
        private final PrintAttributes attributes;
        private final PrintDocumentAdapter adapter;
        private String state = "laying out";

        Job(String name, PrintAttributes attributes, PrintDocumentAdapter adapter) throws IOException {
            this.name = name;
            this.mediaSize = attributes.getMediaSize();
            this.attributes = attributes;
            this.adapter = adapter;
            this.document = File.createTempFile("print-job", ".doc");
        }

        /** "laying out", "writing", "written", "cancelled" or "failed: why". */
        public String state() {
            return state;
        }

        private void print() {
            adapter.onStart();
            adapter.onLayout(null, attributes, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        write();
                    }

                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        end("failed: " + error);
                    }

                    @Override
                    public void onLayoutCancelled() {
                        end("cancelled");
                    }
                }, new Bundle());
        }

        private void write() {
            state = "writing";
            ParcelFileDescriptor out;
            try {
                out = ParcelFileDescriptor.open(document,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
            } catch (IOException e) {
                end("failed: " + e.getMessage());
                return;
            }
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        close(out);
                        end("written");
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        close(out);
                        end("failed: " + error);
                    }

                    @Override
                    public void onWriteCancelled() {
                        close(out);
                        end("cancelled");
                    }
                });
        }

        private static void close(ParcelFileDescriptor out) {
            try {
                out.close();
            } catch (IOException ignored) {
                // The document is already written.
            }
        }

        private void end(String how) {
            state = how;
            adapter.onFinish();
        }
    }
}
