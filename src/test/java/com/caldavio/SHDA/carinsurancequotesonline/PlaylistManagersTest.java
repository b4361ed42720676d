/*
 * Runs the same six tests against four IntentService classes, each given as a parameter row of the
 * service class, its action and broadcast prefix, and method references that read the stored
 * status, set and read the current playlist, and build a load intent. Before each test Host hands
 * out a fresh process, a receiver records the five broadcast actions under the prefix, and a
 * one-track playlist "rock" becomes current. Each test delivers intents to a new service instance,
 * lets Host.settle run the loopers, then checks the last recorded broadcast against the status
 * read back through the variant's status function.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * Each job of the four playlist services, each service started by intent as the host would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys come from PlaylistManager's name for all four variants, while actions and
     * broadcasts use each variant's own prefix.
     */
    private static final String EXTRA = Host.PREFIX + "PlaylistManager.extra.";

    /**
     * The "{0}" pattern names each run after the first element of its row, the service's simple
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> variants() {
        return Arrays.asList(
                variant(PlaylistManager.class, PlaylistManager.getActionPrefix(), PlaylistManager::getStatus,
                        PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist,
                        PlaylistManager::createLoadIntent),
                variant(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getKeyPrefix(),
                        AudioplayerPlaylistManager::readStatus, AudioplayerPlaylistManager::setCurrentPlaylist,
                        AudioplayerPlaylistManager::getCurrentPlaylist, AudioplayerPlaylistManager::createLoadIntent),
                variant(Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager.class,
                        Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager.getPrefix(),
                        Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager::getStoredStatus,
                        Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager::setSharedPlaylist,
                        Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager::getSharedPlaylist,
                        Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager::createLoadIntent),
                variant(Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager.class,
                        Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager.getActionPrefix(),
                        Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager::readStatus,
                        Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager::createLoadIntent));
    }

    /**
     * Builds one row in the exact order the constructor takes its parameters, with the simple name
     * first for the test name.
     */
    private static Object[] variant(Class<? extends IntentService> service, String prefix,
            Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent) {
        return new Object[] {service.getSimpleName(), service, prefix, status, setCurrent, current, loadIntent};
    }

    private final Class<? extends IntentService> service;
    private final String prefix;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final BiFunction<Context, String, Intent> loadIntent;
    private ContextWrapper context;
    private List<Intent> broadcasts;

    /**
     * The name parameter is only used for the test label and is not stored.
     */
    public PlaylistManagersTest(String name, Class<? extends IntentService> service, String prefix,
            Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
            BiFunction<Context, String, Intent> loadIntent) {
        this.service = service;
        this.prefix = prefix;
        this.status = status;
        this.setCurrent = setCurrent;
        this.current = current;
        this.loadIntent = loadIntent;
    }

    @Before
    public void setUp() throws Exception {
        // The cast is needed because every status function takes a ContextWrapper; newProcess
        // clears the LocalBroadcastManager singleton, so receivers from an earlier test no longer
        // collect broadcasts.
        context = (ContextWrapper) Host.newProcess();
        // Registered before any service starts, so the list holds every matching broadcast in send
        // order; indexes 0, 1, 2 in the tests rely on that order.
        broadcasts = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // Saving and expanding work on this current playlist, so each test starts with the id
        // "rock", the title "Rock" and one track.
        Playlist playlist = new Playlist("rock", "Rock");
        playlist.tracks.add(new AudioItem("first.mp3", "First", "", "music"));
        setCurrent.accept(playlist);
    }

    /**
     * A null fileName is still put as an extra, which is how the tests reach the unnamed-file
     * error paths.
     */
    private Intent intent(String action, String fileName) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    // Starts one service with the intents, in order, and lets it finish.
    private void start(Intent... intents) {
        // A new instance per call, so nothing held in one service object carries into the next
        // start; saved files and static state do. Intents get start ids 1, 2, 3 in order.
        IntentService started = Robolectric.buildService(service).create().get();
        for (int i = 0; i < intents.length; i++)
            started.onStartCommand(intents[i], 0, i + 1);
        Host.settle();
    }

    // The last broadcast is the action with the status, and the static status call agrees.
    private Intent assertLast(String broadcast, PlaylistStatus expected) {
        // Throws if nothing was broadcast, which also fails the test.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        assertEquals(expected, status.apply(context));
        // Not every broadcast carries the STATUS extra, so it is compared only when present.
        if (last.hasExtra(EXTRA + "STATUS"))
            assertEquals(expected.name(), last.getStringExtra(EXTRA + "STATUS"));
        return last;
    }

    @Test
    public void savedPlaylistLoadsBack() {
        start(intent("SAVE", "rock.list"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // Clearing the current playlist means the following load can only get its title and tracks
        // back from the saved file.
        setCurrent.accept(null);

        start(loadIntent.apply(context, "rock.list"));
        // A successful load reports FRESH and names the loaded playlist's id in the PLAYLIST_ID
        // extra.
        assertEquals("rock", assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Rock", current.get().title);
        assertEquals("first.mp3", current.get().tracks.get(0).url);

        // Loading the same file again still reports FRESH.
        start(loadIntent.apply(context, "rock.list"));
        assertEquals(PlaylistStatus.FRESH, status.apply(context));
    }

    @Test
    public void loadOfAMissingOrUnnamedFileFails() {
        start(loadIntent.apply(context, "missing.list"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // The LOAD action is built directly with no file name; it ends in ERROR with
        // ERROR_LOADING, not in NOT_FOUND.
        start(intent("LOAD", null));
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        start(intent("SAVE", "old.list"));
        // Sleeping 20 ms makes the file older than the 10 ms max age below, so the load reports
        // STALE; the max age is put as a long.
        Thread.sleep(20);
        start(intent("LOAD", "old.list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        // The four array resources supply the urls, titles, descriptions and types of the added
        // tracks, and the save flag makes the service write the file after expanding.
        start(intent("EXPAND", "expanded.list")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Expansion broadcasts first, and saving broadcasts last.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        List<AudioItem> tracks = current.get().tracks;
        AudioItem last = tracks.get(tracks.size() - 1);
        assertEquals("rock", current.get().id);
        // The added tracks go at the end: the second to last is intro and the last is theme, while
        // the playlist keeps its id.
        assertEquals(Arrays.asList("intro.mp3", "Intro", "The opening track", "music"),
                Arrays.asList(tracks.get(tracks.size() - 2).url, tracks.get(tracks.size() - 2).title,
                        tracks.get(tracks.size() - 2).description, tracks.get(tracks.size() - 2).type));
        assertEquals("theme.mp3", last.url);
        assertTrue(context.getFileStreamPath("expanded.list").exists());
        // Reads AudioService's static playlist field by reflection to check it holds the very same
        // object as the current playlist.
        Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertSame(current.get(), played.get(null));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() {
        setCurrent.accept(null);
        // With no current playlist, both expand and save fail, and no file is written.
        start(intent("EXPAND", "none.list"));
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);

        start(intent("SAVE", "none.list"));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
        assertFalse(context.getFileStreamPath("none.list").exists());
    }

    @Test
    public void cancelStopsTheServicesLoadAndExpansion() {
        // Broadcast 0 is this save; the three intents below then go to one instance with start ids
        // 1 to 3.
        start(intent("SAVE", "cancelled.list"));
        start(intent("CANCEL", null), loadIntent.apply(context, "cancelled.list"), intent("EXPAND", null));
        // Load and expansion after CANCEL each end with an ERROR broadcast, carrying
        // CANCELLED_LOADING and CANCELLED_EXPANDING in turn.
        assertEquals(Arrays.asList(PlaylistStatus.CANCELLED_LOADING.name(), PlaylistStatus.CANCELLED_EXPANDING.name()),
                Arrays.asList(broadcasts.get(1).getStringExtra(EXTRA + "STATUS"),
                        broadcasts.get(2).getStringExtra(EXTRA + "STATUS")));
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(1).getAction());
        // Three broadcasts in all, so the CANCEL intent itself broadcasts nothing.
        assertEquals(3, broadcasts.size());
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }
}
