package com.mivorio.dev137436.app246761;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads into a file, reporting progress to a TransferCallback that can stop them.
 */
public final class DownloadHelper {
    public interface TransferCallback {
        /** Number of bytes between two progress reports. */
        int getBufferSize();

        /** Returns true when the transfer is to stop. */
        boolean publishProgress(long transferredBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectMs, int readMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Other schemes open other URLConnection types; only HTTP and HTTPS are accepted.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP url: " + url);
        }
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * True when the response's media type (without parameters) is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                                     Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        // A response without a Content-Type counts as acceptable.
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped: "text/html; charset=utf-8" compares as "text/html".
        int pos = contentType.indexOf(';');
        if (pos >= 0) {
            contentType = contentType.substring(0, pos);
        }
        contentType = contentType.trim();
        for (String mimeType : unacceptableMimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into toFile, publishing progress every getBufferSize() bytes and
     * at the end. A stop asked through publishProgress, or a failure, leaves no file behind, so
     * a partial file is never taken for a finished download.
     */
    public static void download(HttpURLConnection connection, File toFile, TransferCallback callback)
            throws IOException {
        InputStream in = connection.getInputStream();
        try {
            // getContentLength() gives -1 when the length is unknown, which becomes 0 here.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0)); // 0: unknown
            // getBufferSize() has to be positive, because the modulo below divides by it.
            long step = callback.getBufferSize();
            long transferred = 0;
            long nextReport = step;
            boolean stopped = false;
            boolean complete = false;
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    if (transferred >= nextReport) {
                        // Next multiple of step above transferred: with step 1000, a read ending
                        // at 2500 sets 3000. A read that crosses several multiples reports only
                        // once.
                        nextReport = transferred - transferred % step + step;
                        stopped = callback.publishProgress(transferred);
                    }
                }
                // A final report is always made. A stop asked in that report still counts as
                // incomplete, so the file is deleted.
                complete = !stopped && !callback.publishProgress(transferred);
            } finally {
                out.close();
                if (!complete) {
                    // Runs after close, so no stream is open on the file when it is deleted.
                    toFile.delete();
                }
            }
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
