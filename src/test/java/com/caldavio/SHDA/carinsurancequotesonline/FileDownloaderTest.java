package com.caldavio.SHDA.carinsurancequotesonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads through AudioCacheService and FileDownloader from a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String BROADCAST = Host.PREFIX + "AudioCache.broadcast.";
    private static final String EXTRA = Host.PREFIX + "extra.";
    /**
     * setUp fills it with i cast to byte, so the pattern repeats every 256 bytes and a truncated
     * file fails the array comparison.
     */
    private static final byte[] AUDIO = new byte[100000];

    /**
     * halfSent tells the test that half of a /slow response has been sent; goOn lets the handler
     * send the rest, for which it waits at most 5 seconds.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch goOn = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 asks the system for a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full 100000 bytes, even with 404, and the body
            // follows in two halves of 50000.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                if (path.startsWith("/slow")) {
                    halfSent.countDown();
                    goOn.await(5, TimeUnit.SECONDS);
                }
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the wait is interrupted.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        Host.newProcess();
        broadcasts = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releasing goOn here keeps a handler still waiting on /slow from sitting out its 5
        // seconds.
        goOn.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String url) throws Exception {
        service.onStartCommand(new Intent(Host.PREFIX + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        // The assertions after download expect the download to have run to its end by the time
        // this returns.
        Host.runServices();
    }

    @Test
    public void trackIsDownloadedIntoTheCache() throws Exception {
        String song = url("/song.mp3");
        download(song);
        // The newest broadcast must be DOWNLOADED, with a path under the cache directory whose
        // file holds exactly the served bytes.
        Intent downloaded = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "DOWNLOADED", downloaded.getAction());
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getCachedFilePath(song), path);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(path)));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(song).status);
        assertTrue(service.isCached(song));

        // A second request for the same URL ends in ALREADY_IN_CACHE and shows no foreground
        // notification.
        download(song);
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1).getAction());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedTypeHttpErrorAndNoServerEndInError() throws Exception {
        // The three URLs fail in different ways: an HTML type, HTTP 404, and nothing listening on
        // port 1; each must give exactly one ERROR broadcast and leave no file.
        String[] urls = {url("/page.html"), url("/missing.mp3"), "http://127.0.0.1:1/song.mp3"};
        for (String url : urls) {
            broadcasts.clear();
            download(url);
            assertEquals(1, broadcasts.size());
            assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
            assertFalse(broadcasts.get(0).getStringExtra(EXTRA + "FILE").isEmpty());
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
            assertFalse(Files.exists(Paths.get(service.getCachedFilePath(url))));
        }
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String slow = url("/slow.mp3");
        service.startDownload(slow);
        Host.startServices();
        // Waiting for halfSent makes sure the cancel arrives while the transfer is in progress.
        assertTrue(halfSent.await(5, TimeUnit.SECONDS));

        service.cancelDownload(slow);
        Host.startServices();
        // goOn is released only after cancelDownload, so the handler finishes sending into a
        // download already asked to stop.
        goOn.countDown();
        Host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(slow).status);
        // A cancelled download sends none of the recorded DOWNLOADED, ALREADY_IN_CACHE or ERROR
        // broadcasts.
        assertTrue(broadcasts.isEmpty());
        assertFalse(Files.exists(Paths.get(service.getCachedFilePath(slow))));
    }

    @Test
    public void offlineNothingIsQueued() {
        Context context = service.getApplicationContext();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, queueDownload returns false, and neither a service start nor a
        // foreground notification follows.
        assertFalse(service.queueDownload(url("/song.mp3"), false, false, null));
        assertNull(shadowOf(service.getApplication()).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
