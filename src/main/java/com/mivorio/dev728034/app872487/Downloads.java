package com.mivorio.dev728034.app872487;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches a live stream's statistics from its SHOUTcast server: the page 7.html at the root of the
 * server that the stream url names. Gives null when the request fails or the page is not such a
 * statistics page.
 */
public class Downloads extends TrackInfoTask<String, DownloadResult> {

    public Downloads(TrackInfoTask.Listener<DownloadResult> listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... streamUrls) {
        try {
            URL page = new URL(new URL(streamUrls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // The server sends the page to a browser and the stream itself to any other client.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                String type = connection.getContentType();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/")) {
                    return null;
                }
                try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    return DownloadResult.parse(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
