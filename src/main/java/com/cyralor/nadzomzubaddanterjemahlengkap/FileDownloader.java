/*
 * Downloads one HTTP resource into a file on the worker thread and reports each stage through
 * CacheWorker.send. work first checks the overwrite rule, then opens the connection and rejects
 * non-2xx responses and listed MIME types. It streams the body into the ".part" file, broadcasting
 * progress as it goes, and finally renames that file onto the target. The cancelled flag, set from
 * onStartCommand on the main thread, is polled once per buffer. fail turns any rejection into an
 * ERROR answer.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Answers DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). The bytes go to a ".part"
 * file first, so TO_PATH exists only once the whole file is there.
 */
public class FileDownloader extends CacheWorker {
    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void work(Intent request) {
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File partial = new File(target.getPath() + ".part");
        // Unless OVERWRITE is true, an existing target ends the request with ERROR before any
        // network access, and no DOWNLOADING is sent.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            fail(request, "Not overwriting " + target);
            return;
        }
        send("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit, so codes 200 to 299 pass, while 304
            // gives 3 and fails.
            if (code / 100 != 2) {
                fail(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // "audio/mpeg; charset=x" becomes "audio/mpeg". With no Content-Type header the value
            // is "", which is rejected only if the list holds "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                fail(request, "Unacceptable MIME type " + mimeType);
                return;
            }
            // getContentLength answers -1 when the length is unknown, so TOTAL_BYTES can be -1
            // while PROGRESS_BYTES grows.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // The loop stops at end of stream (-1) or once cancelled is set. One PROGRESS
                // answer is sent per read, and each read is at most 8192 bytes.
                for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // The progress extras go on a copy, so the request intent stays unchanged for
                    // the final DOWNLOADED or CANCELLED answer.
                    send("PROGRESS", new Intent(request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // On cancel the partial file is removed and the target is left untouched.
            if (cancelled) {
                partial.delete();
                send("CANCELLED", request);
            } else if (partial.renameTo(target)) {
                send("DOWNLOADED", request);
            } else {
                // Thrown so the catch below deletes the partial file and answers ERROR.
                throw new IOException("Cannot write " + target);
            }
        } catch (IOException e) {
            partial.delete();
            fail(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(Intent request, String message) {
        // The request's extras are copied and ERROR_MESSAGE is added only to the copy.
        send("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
