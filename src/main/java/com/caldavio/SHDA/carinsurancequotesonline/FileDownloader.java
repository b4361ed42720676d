/*
 * Runs downloads one at a time on the service's worker thread, while CANCEL requests are recorded
 * at once on the main thread. The two meet in the cancels map, which is why it is concurrent. A
 * download counts as cancelled when the recorded CANCEL for its URL has a TIMESTAMP at least as
 * large as its own. That check runs before connecting and again before every buffer read.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, with local broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...). The body goes to a
 * ".part" file that is renamed to TO_PATH only once it is whole. CANCEL takes effect at once in
 * onStartCommand: it cancels the downloads of its URL requested before it, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.caldavio.SHDA.carinsurancequotesonline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    /**
     * Orders requests against cancels, and a missing value reads as 0. For example, a download
     * stamped 100 and a CANCEL stamped 150 give 150 >= 100, so the download is cancelled, while a
     * later download stamped 200 goes ahead.
     */
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /**
     * URL to the TIMESTAMP of its last CANCEL. The entry goes when that CANCEL reaches
     * onHandleIntent, since every request queued before it has been handled by then.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {

        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs as soon as the intent arrives, not when its turn comes in the queue. A newer
        // CANCEL for the same URL replaces the older timestamp.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {

        Long cancelTime = cancels.get(url);
        // The >= means a download with the same timestamp as the cancel is cancelled too.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String url = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The two-argument remove only drops the entry if it still holds this CANCEL's
            // timestamp. A newer CANCEL recorded meanwhile keeps its entry.
            cancels.remove(url, timestamp);
            return;
        }
        // A queued request that was cancelled reports CANCELLED without opening any connection.
        if (isCancelled(url, timestamp)) {
            AppUtils.broadcast(this, BROADCAST + "CANCELLED", intent);
            return;
        }
        AppUtils.broadcast(this, BROADCAST + "DOWNLOADING", intent);

        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // An existing target without OVERWRITE counts as downloaded, and no request is made, even
        // though DOWNLOADING was already sent.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            AppUtils.broadcast(this, BROADCAST + "DOWNLOADED", intent);
            return;
        }
        File part = new File(file.getPath() + ".part");
        String result = "DOWNLOADED";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ';' is compared, trimmed and lowercased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". List entries match only if they are
            // lowercase.
            if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);

            // HttpURLConnection gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // Checking the cancel before each read means at most one more 16384-byte buffer is
                // written after a cancel.
                for (int n; !isCancelled(url, timestamp) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most four PROGRESS broadcasts a second.
                    if (System.currentTimeMillis() - lastProgress >= 250) {
                        lastProgress = System.currentTimeMillis();
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // On a cancel, the target file is left as it was, and the partial file is removed in
            // finally.
            if (isCancelled(url, timestamp))
                result = "CANCELLED";
            else {
                // A last PROGRESS with the full count, since the throttle may have skipped the
                // final chunk.
                broadcastProgress(intent, done, total);
                if (!part.renameTo(file))
                    throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // A copy, so ERROR_MESSAGE is added only to the ERROR broadcast.
            Intent error = new Intent(intent);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
            intent = error;
            result = "ERROR";
        } finally {
            if (connection != null)
                connection.disconnect();
            // After a successful rename the ".part" path no longer exists, so this only removes a
            // leftover from a cancel or an error.
            part.delete();
        }
        AppUtils.broadcast(this, BROADCAST + result, intent);
    }

    private void broadcastProgress(Intent request, long done, long total) {

        // Carries all the request's extras plus the byte counts, so receivers can tell which
        // download it belongs to.
        Intent progress = new Intent(request);
        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        AppUtils.broadcast(this, BROADCAST + "PROGRESS", progress);
    }
}
