package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page, "/7.html" on the stream's server: one line of current
 * listeners, status, peak listeners, max listeners, unique listeners, bitrate and song title.
 * Gives null when the page can't be had or read.
 */
public class AudioDownloader extends ShuffleTask<String> {
    public AudioDownloader(ICallback<DownloadResult> callback) {
        super(callback);
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // Cancelling stops the read, but what was read is still parsed.
                while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                    page.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            // Tags are stripped first. The limit of 7 keeps commas of the title in the last field.
            // Example: "3,1,10,100,5,128,Artist, Song" gives the title "Artist, Song". With only
            // six fields the title is "".
            String[] fields = page.toString(StandardCharsets.UTF_8.name()).replaceAll("<[^>]*>", "").trim().split(",", 7);
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = (fields.length > 6) ? fields[6].trim() : "";
            return result;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
