package com.torlelor.ThunderandLighting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a url over HTTP into a file, in chunks, reporting progress to a listener that can
 * cancel the fetch.
 */
final class FileFetcher {

    interface FetchProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        // Returns true when the fetch is to stop.
        boolean publishProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * Sends accept as the Accept header. A server error, or an answer whose MIME type is one of
     * badMimeTypes (such as an HTML error page), throws an IOException and writes no file. A
     * cancelled fetch returns early and deletes what it wrote.
     */
    static void fetch(String url, File to, String accept, Collection<String> badMimeTypes,
                      FetchProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (badMimeTypes != null && badMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            long total = connection.getContentLength();
            if (listener != null) {
                listener.setTotalBytes(total);
            }
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long loaded = 0;
                long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    loaded += count;
                    if (loaded >= nextReport) {
                        cancelled = listener.publishProgress(loaded);
                        nextReport = loaded + listener.getChunkSize();
                    }
                }
                if (!cancelled && listener != null) {
                    cancelled = listener.publishProgress(loaded);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
