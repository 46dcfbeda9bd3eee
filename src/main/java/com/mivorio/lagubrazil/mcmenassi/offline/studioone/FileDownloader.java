package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a file, one request at a time on its worker thread, and tells the cache
 * service how it goes through local broadcasts. The file is written beside its path and moved
 * there when complete, so a file at the path is always whole; unless OVERWRITE is set, a file
 * already there is kept and reported as downloaded.
 */
public class FileDownloader extends IntentService {
    /**
     * Actions are namespaced under the class name so these local broadcasts can't be confused with
     * other intents.
     */
    private static final String PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** PROGRESS is sent each time this many more bytes have come, and at the end. */
    private static final long PROGRESS_STEP = 64 * 1024;
    /**
     * Applies to connecting and to each single read, not to the download as a whole.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /** When each URI's download was last cancelled; it stops the requests made until then. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, since a queued intent would only run after the current download.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel must carry the URI, because the map takes no null keys. A cancel without
            // a timestamp is stored as 0, so it stops only requests whose own timestamp is missing
            // or 0.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L));
        }
        // The cancel is still queued; onHandleIntent then drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Download requests carry no action, so any intent that has one, such as a cancel, is
        // ignored here.
        if ((request == null) || (request.getAction() != null)) {
            return;
        }
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The download is written beside the target, so a half-written file never sits at the
        // target path.
        File part = new File(toPath + ".part");
        try {
            boolean overwrite = request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            // If a file is already there and OVERWRITE is off, nothing is fetched and DOWNLOADED
            // is reported for the existing file. A false result from fetch means the download was
            // cancelled.
            if ((overwrite || !new File(toPath).exists()) && !fetch(request, fromUri, toPath, part)) {
                part.delete();
                // Clearing the mark once it has stopped a download means it no longer applies to
                // requests for this URI.
                cancelTimes.remove(fromUri);
                send(broadcast(BROADCAST_CANCELLED, request));
                return;
            }
        } catch (IOException e) {
            part.delete();
            Intent error = broadcast(BROADCAST_ERROR, request);
            // Some exceptions have no message; the exception's own text is sent instead, so the
            // extra is never null.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
            send(error);
            return;
        }
        Intent done = broadcast(BROADCAST_DOWNLOADED, request);
        done.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        // The autoplay flag and pending intent are handed back with DOWNLOADED so the receiver can
        // start playback once the file is in place.
        done.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        done.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                (PendingIntent) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        send(done);
    }

    /**
     * Fetches the URL into the part file and moves that to the path; false when the download was
     * cancelled. DOWNLOADING is sent once the server has answered with content that is accepted.
     */
    private boolean fetch(Intent request, String fromUri, String toPath, File part) throws IOException {
        // Checking before connecting means a request cancelled while it was queued makes no
        // network call.
        if (isCancelled(request, fromUri)) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted. Any other code, including other 2xx codes, becomes an error
            // that names the code and the URL.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_failed, code, fromUri));
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(getString(R.string.download_refused_type, type, fromUri));
            }
            Intent started = broadcast(BROADCAST_DOWNLOADING, request);
            started.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            send(started);
            // The length is -1 when the server sends none, and it is passed on unchanged in
            // PROGRESS.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // The cancel is checked once per buffer, so a download stops within one read
                    // of at most 8192 bytes.
                    if (isCancelled(request, fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // With full 8192-byte reads, a 200 KiB file sends PROGRESS at 64, 128 and 192
                    // KiB, then once more at 200 KiB after the loop.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(request, toPath, done, total);
                    }
                }
            }
            // This final PROGRESS is always sent, even when it repeats the last one.
            sendProgress(request, toPath, done, total);
            // A cancel that arrives after the last read still discards the download before it can
            // replace the target.
            if (isCancelled(request, fromUri)) {
                return false;
            }
            File file = new File(toPath);
            // The old file is removed before the rename, so between the two no file sits at the
            // path. A failure in either step throws, and the caller then deletes the part file.
            if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            }
            return true;
        } finally {
            // Runs on every exit, including the cancel returns from inside the read loop.
            connection.disconnect();
        }
    }

    /** Whether a cancel came for the URI after the request was made. */
    private boolean isCancelled(Intent request, String fromUri) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel stamped at or after the request's time stops it. For example, a cancel at 5000
        // stops requests made at 5000 or earlier, but not one made at 5001.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L));
    }

    private void sendProgress(Intent request, String toPath, long done, long total) {
        Intent progress = broadcast(BROADCAST_PROGRESS, request);
        progress.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        send(progress);
    }

    /** A broadcast about the request: its URI and the cache index it was made for. */
    private static Intent broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The URI and the cache index are copied from the request so the receiver can match each
        // broadcast to its track.
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
