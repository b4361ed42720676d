/*
 * Drives AudioCacheService under Robolectric, starting each test from Host.newProcess with the
 * service's broadcasts recorded into one list. Actions reach the service either as onStartCommand
 * intents built by start or as direct method calls. The tests cover deleting cached files,
 * refusing to delete offline, saving a cache map and reading it back into a new service, loading
 * missing or malformed files, merging an old file, recording a download for another cache file,
 * the bound API, and eviction past capacity. Assertions read the newest broadcast of a kind
 * through last, so the order of recording matters.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The jobs of AudioCacheService with its loader, saver and updater, from its own start.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names all carry Host.PREFIX; start adds ACTION and EXTRA to the
     * short names it is given, and last compares against BROADCAST plus a short name.
     */
    private static final String ACTION = Host.PREFIX + "AudioCache.action.";
    private static final String BROADCAST = Host.PREFIX + "AudioCache.broadcast.";
    private static final String EXTRA = Host.PREFIX + "extra.";
    private static final String SONG = "http://127.0.0.1/song.mp3";

    private Context context;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        context = Host.newProcess();
        // Only these six actions are recorded, so last returns null for any broadcast not named
        // here.
        broadcasts = Host.record(BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED", BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE");
        // create runs onCreate but not onStartCommand; the tests deliver commands themselves
        // through start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    // A file in the cache directory; a folder with a file in it, which can't be deleted, when asked.
    private File cacheFile(String name, boolean undeletable) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        // The parent directory is created first, since the cache directory may not exist yet in a
        // new process.
        file.getParentFile().mkdirs();
        if (undeletable) {
            // A directory with a file inside makes File.delete return false, which is how a test
            // gets a cache entry that can't be deleted.
            file.mkdir();
            new File(file, "inside").createNewFile();
        } else
            new FileOutputStream(file).close();
        return file;
    }

    // Makes a cache file's map, with a downloaded item for each file, the current cache.
    private AudioCacheMap useCache(String fileName, int capacity, File... files) {
        // The capacity is the value the eviction test varies: 2 there, 10 elsewhere.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (File file : files) {
            map.setCachedFilePath(file.getName(), file.getPath());
            map.setItemDownloaded(file.getName(), true);
        }
        // The map is registered under fileName before the switch; savedCacheLoadsBackInANewProcess
        // instead puts null under its name, so the switch there must read the file.
        AudioCacheService.putCacheMap(fileName, map);
        service.switchCacheFile(fileName);
        return map;
    }

    private Intent last(String broadcast) {
        // Searches from the end so the newest matching broadcast wins, and returns null when none
        // was recorded.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(BROADCAST + broadcast))
                return broadcasts.get(i);
        return null;
    }

    private void start(String action, String extra, String value) {
        // Flags 0 and start id 1 are the same for every command.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cacheFile("a.mp3", false);
        useCache("delete.cache", 10, file, cacheFile("b.mp3", true));

        start("DELETE", "FROM_URI", "a.mp3");
        // waitFor polls for the broadcast instead of assuming the delete finished when start
        // returned.
        Host.waitFor(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals("a.mp3", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached("a.mp3"));
        // A removed entry reads back as READY, the same status getCacheItem gives an unknown URI
        // in boundClientQueriesAndUpdatesItems.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem("a.mp3").status);

        start("DELETE", "FROM_URI", "b.mp3");
        Host.waitFor(() -> last("ERROR") != null);
        assertEquals(context.getString(R.string.unable_to_delete_file, service.getCachedFilePath("b.mp3")),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("b.mp3"));
    }

    @Test
    public void offlineNothingIsDeleted() throws Exception {
        File file = cacheFile("a.mp3", false);
        useCache("offline.cache", 10, file);
        // A null active network makes deleteCacheItem return false and leave the file in place.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.deleteCacheItem("a.mp3"));
        assertTrue(file.exists());
    }

    @Test
    public void savedCacheLoadsBackInANewProcess() throws Exception {
        service.setItemDownloaded(SONG, true);
        service.setItemStatus(SONG, CacheItem.CacheStatus.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "saved.cache");
        Host.runServices();
        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath("saved.cache").exists());

        controller.destroy();
        AudioCacheService.putCacheMap("saved.cache", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.isCached(SONG));
        service.setItemStatus("unnamed.mp3", CacheItem.CacheStatus.QUEUED);
        service.switchCacheFile("saved.cache");
        Host.runServices();
        assertEquals("saved.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // unnamed.mp3, added before the switch, is still there after loading, so the load merges
        // into the current items rather than replacing them.
        assertTrue(service.hasCacheItem("unnamed.mp3"));
        assertTrue(service.isCached(SONG));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(SONG).status);
    }

    @Test
    public void loadingAMissingOrUnreadableFileIsAnError() throws Exception {
        service.switchCacheFile("missing.cache");
        Host.runServices();
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertNull(last("LOADED"));

        try (FileOutputStream out = context.openFileOutput("unreadable.cache", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        // Clearing the list keeps the first case's ERROR from satisfying the second case's checks.
        broadcasts.clear();
        start("LOAD_CACHE", "FILENAME", "unreadable.cache");
        Host.runServices();
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertNull(last("LOADED"));
    }

    @Test
    public void requestLoadMergesAnOldFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemDownloaded(SONG, true);
        old.write(context.getFileStreamPath("old.cache"));
        service.setItemStatus("current.mp3", CacheItem.CacheStatus.QUEUED);

        service.requestLoad("old.cache");
        Host.runServices();
        assertEquals("old.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(SONG));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem("current.mp3").status);
        // The file's removal is awaited separately from the LOADED broadcast.
        Host.waitFor(() -> !context.getFileStreamPath("old.cache").exists());
        assertFalse(context.getFileStreamPath("old.cache").exists());
        assertNull(AudioCacheService.getCacheMap("old.cache"));

        // Once the file is gone, further requestLoad calls for it, or for a name that never
        // existed, start no service.
        service.requestLoad("gone.cache");
        Host.runServices();
        service.requestLoad("old.cache");
        service.requestLoad("gone.cache");
        assertNull(shadowOf(controller.get().getApplication()).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        Intent autoplay = new Intent(context, AudioplayerActivity.class);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(Host.PREFIX + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", SONG)
                        .putExtra(EXTRA + "TO_PATH", "/cache/song.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache")
                        .putExtra(EXTRA + "AUTOPLAY", true)
                        .putExtra(EXTRA + "AUTOPLAY_INTENT",
                                PendingIntent.getActivity(context, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        Host.settle();
        Host.runServices();

        assertEquals("/cache/song.mp3", last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap other = AudioCacheMap.read(context.getFileStreamPath("other.cache"));
        assertTrue(other.isCached(SONG));
        assertEquals("/cache/song.mp3", other.getCachedFilePath(SONG));
        assertFalse(service.hasCacheItem(SONG));
        assertEquals(autoplay.getComponent(), shadowOf(service.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientQueriesAndUpdatesItems() {
        // The binder from onBind is cast to ServiceBinder to reach the service as a
        // CacheServiceApi; the cast is unchecked, hence the suppressed warning.
        CacheServiceApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        // Progress 40 is stored on the item, and the change is broadcast with STATUS as the enum's
        // name, while the item is still not cached and has an empty file name.
        api.updateItemStatus(SONG, 40, CacheItem.CacheStatus.DOWNLOADING);
        Host.settle();
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONG, last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertTrue(api.hasCacheItem(SONG));
        assertEquals(40, api.getCacheItem(SONG).progress);
        assertFalse(api.isCached(SONG));
        assertEquals("", api.getItemFileName(SONG));
        assertEquals(CacheItem.CacheStatus.READY, api.getCacheItem("unknown.mp3").status);
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedFileGoes() throws Exception {
        File first = cacheFile("first.mp3", false);
        useCache("small.cache", 2, first, cacheFile("second.mp3", true));
        assertTrue(service.isCached("first.mp3"));

        service.setItemStatus("third.mp3", CacheItem.CacheStatus.QUEUED);
        Host.settle();
        assertEquals(context.getString(R.string.unable_to_delete_file, new File(first.getParent(), "second.mp3").getPath()),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(service.hasCacheItem("second.mp3"));

        service.setItemStatus("fourth.mp3", CacheItem.CacheStatus.QUEUED);
        Host.settle();
        assertEquals(first.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(first.exists());
        assertTrue(service.hasCacheItem("third.mp3"));
    }
}
