/*
 * Checks the track info dialog of three player activities, each opened with an ACTION_VIEW intent
 * for one URL. Each parameter row gives the activity class, pipe-separated fragments expected when
 * tags are found, a fragment expected without tags, a function reading the field the activity sets
 * on failure, and that field's expected value. Before starting the activity, a test registers
 * either metadata or an exception for the URL on Robolectric's ShadowMediaMetadataRetriever. It
 * then polls until dialog 2 or a toast appears, and reads the dialog's message.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info of each of the three player activities, started with a track URL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The same string keys the registered metadata and the intent's data, so the two must match
     * exactly.
     */
    private static final String URL = "http://127.0.0.1/music/song.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        // The duration of 205000 ms is 205 s, shown as "03:25". The third activity shows the URL's
        // file name as its title and records the failed URI instead of the exception message.
        return Arrays.asList(
                new Object[] {"AudioplayerActivity", AudioplayerActivity.class, "Band|Record|Rock|Duration: 03:25", URL,
                        (Function<Activity, String>) a -> ((AudioplayerActivity) a).errorMessage, "no such source"},
                new Object[] {"Audioplayer_1577610845", Audioplayer_1577610845_800180c685_846f7df2bd.class,
                        "Title: Song|Band|Record", URL,
                        (Function<Activity, String>) a -> ((Audioplayer_1577610845_800180c685_846f7df2bd) a).errorMessage,
                        "no such source"},
                new Object[] {"Audioplayer_1577610596", Audioplayer_1577610596_f8ae2f82e0_830f633272.class,
                        "Title: song.mp3|Band|Record|Rock", "Title: song.mp3",
                        (Function<Activity, String>) a -> ((Audioplayer_1577610596_f8ae2f82e0_830f633272) a).failedUri,
                        URL});
    }

    private final Class<? extends Activity> activity;
    private final String[] withTags;
    private final String withoutTags;
    private final Function<Activity, String> recorded;
    private final String recordedOnFailure;

    public TrackInfoTest(String name, Class<? extends Activity> activity, String withTags, String withoutTags,
            Function<Activity, String> recorded, String recordedOnFailure) {
        this.activity = activity;
        // The pipe is escaped because split takes a regex, where a bare | would mean alternation.
        this.withTags = withTags.split("\\|");
        this.withoutTags = withoutTags;
        this.recorded = recorded;
        this.recordedOnFailure = recordedOnFailure;
    }

    /**
     * Kept in a field so the failure test can read what the activity recorded.
     */
    private Activity started;

    // Starts the activity for the track, waits until the lookup has ended, and gives dialog 2's text.
    private String showInfo() throws InterruptedException {
        started = Robolectric.buildActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup().get();
        ShadowActivity shadow = shadowOf(started);
        // waitFor stops quietly after 500 rounds of 10 ms, so a timeout shows up as a failed
        // assertion that follows.
        Host.waitFor(() -> shadow.getDialogById(2) != null || ShadowToast.getLatestToast() != null);
        assertNull(shadow.getDialogById(3));
        Dialog info = shadow.getDialogById(2);
        // Null when only the toast appeared, which the failure test expects.
        return (info != null) ? shadowOf((AlertDialog) info).getMessage().toString() : null;
    }

    @Test
    public void tagsFoundAreShown() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_DURATION, "205000");
        String info = showInfo();
        for (String tag : withTags)
            assertTrue(info, info.contains(tag));
    }

    @Test
    public void withoutTagsTheItemsOwnFieldsAreShown() throws Exception {
        String info = showInfo();
        assertTrue(info, info.contains(withoutTags));
        // With no metadata registered, no artist may appear in the text.
        assertFalse(info, info.contains("Band"));
    }

    @Test
    public void aFailingSourceGivesTheToastAndIsRecorded() throws Exception {
        // The exception is keyed by the DataSource built from the same URL, so opening that source
        // fails with this message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL), new IllegalArgumentException("no such source"));
        assertNull(showInfo());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // The first two activities record the exception's message, and the third records the URL.
        assertEquals(recordedOnFailure, recorded.apply(started));
    }
}
