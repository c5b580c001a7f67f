package com.mivorio.dev728034.app872487;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url to a file over HTTP.
 */
public class DownloadHelper {

    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        /** Told the bytes downloaded so far; answers true to stop the download. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * GETs the url, with the Accept header when one is given, and writes the body to toFile,
     * calling onProgress each time another getProgressInterval() bytes have arrived. A reply that
     * is not 2xx, or whose content type is one of unacceptableMimeTypes, throws an IOException
     * whose message says why. When onProgress answers true the download stops and returns. A
     * download that does not finish leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            long interval = listener.getProgressInterval();
            boolean finished = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long nextReport = interval;
                boolean stopped = false;
                int count;
                // Reads stop at each report point, so onProgress sees whole intervals.
                while (!stopped && (count = in.read(buffer, 0, (int) Math.min(buffer.length, nextReport - downloaded))) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded == nextReport) {
                        nextReport += interval;
                        stopped = listener.onProgress(downloaded);
                    }
                }
                finished = !stopped;
            } finally {
                if (!finished) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
