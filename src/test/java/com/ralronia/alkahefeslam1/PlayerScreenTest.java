package com.ralronia.alkahefeslam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** Each job of both player screens, opened on a track as the host starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    private static final String PATH = "/music/song.mp3";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen class, the label of the third line in its info listing, and
        // the metadata key that fills that line.
        return Arrays.asList(
                new Object[] {Audioplayer_1607970368_09c023a7bc.class, "Artist", MediaMetadataRetriever.METADATA_KEY_ARTIST},
                new Object[] {Audioplayer_1607970368_1050221af6.class, "Genre", MediaMetadataRetriever.METADATA_KEY_GENRE});
    }

    private final Class<? extends Activity> screen;
    private final String listedLabel;
    private final int listedKey;

    public PlayerScreenTest(Class<? extends Activity> screen, String listedLabel, int listedKey) {
        this.screen = screen;
        this.listedLabel = listedLabel;
        this.listedKey = listedKey;
    }

    private static void metadata(int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(PATH, key, value);
    }

    /**
     * The duration is 125000 ms, which is 125 s or 2 min 5 s, shown as "(02:05)". Tests that skip
     * this call leave HAS_AUDIO unset and get the "holds no audio" path.
     */
    private static void audio() {
        metadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        metadata(MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
    }

    private Activity open(Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(data, "audio/*");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The text is set later, once work posted back to the main thread has run; idleUntil fails the
     * test after its 10 s limit.
     */
    private static void awaitText(Activity activity, int id, String expected) {
        ServiceHost.idleUntil(() -> expected.equals(text(activity, id)));
    }

    /** Presses Track info: dialog 3 shows at once, and dialog 2 in its place once the info is read. */
    private static AlertDialog trackInfo(Activity activity) {
        activity.findViewById(R.id.track_info).performClick();
        // The check runs before any idling, so the progress dialog must appear synchronously on
        // the click.
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        ServiceHost.idleUntil(() -> shadowOf(activity).getDialogById(2) != null);
        // A null result means dialog 3 was removed, not merely hidden, once the info dialog took
        // its place.
        assertNull(shadowOf(activity).getDialogById(3));
        AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    /**
     * The Comment line stays empty because no test registers a comment key; only the third line's
     * label varies by screen.
     */
    private String listing(String name, String title, String listed, String album, String path) {
        return "Name: " + name + "\nTitle: " + title + "\n" + listedLabel + ": " + listed + "\nAlbum: " + album
                + "\nComment: \nPath: " + path;
    }

    @Test
    public void openingOnATrackShowsItsDuration() {
        audio();
        Activity activity = open(Uri.parse("file://" + PATH));

        // The name comes from the URI's last segment; the duration is appended after it.
        awaitText(activity, R.id.track, "song.mp3 (02:05)");
        // An empty status means the parse succeeded.
        assertEquals("", text(activity, R.id.status));
    }

    @Test
    public void trackTheParseRefusesShowsTheError() {
        // No metadata is registered, so HAS_AUDIO is missing and the screen is expected to refuse
        // the track.
        Activity activity = open(Uri.parse("file://" + PATH));

        awaitText(activity, R.id.status, "song.mp3 holds no audio");
        // The track line keeps the bare file name, with no duration, after a refusal.
        assertEquals("song.mp3", text(activity, R.id.track));
    }

    @Test
    public void noDataSaysThereIsNoTrack() {
        // Without intent data there is no track, so Track info must also be disabled.
        Activity activity = Robolectric.buildActivity(screen).setup().get();

        assertEquals("No track", text(activity, R.id.track));
        assertFalse(activity.findViewById(R.id.track_info).isEnabled());
    }

    @Test
    public void trackInfoShowsTheTags() {
        audio();
        metadata(MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        metadata(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        // Only this key changes between the two screens, so the same test checks the Artist line
        // on one and the Genre line on the other.
        metadata(listedKey, "Listed");
        Activity activity = open(Uri.parse("file://" + PATH));
        awaitText(activity, R.id.track, "song.mp3 (02:05)");

        AlertDialog info = trackInfo(activity);

        assertEquals(listing("song.mp3", "Morning", "Listed", "Songs", PATH), shadowOf(info).getMessage().toString());
        // Once the info has been read, the track line switches from the file name to the tag
        // title.
        assertEquals("Morning (02:05)", text(activity, R.id.track));
    }

    @Test
    public void trackInfoAgainUpdatesTheShownDialog() {
        audio();
        metadata(MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        Activity activity = open(Uri.parse("file://" + PATH));
        AlertDialog first = trackInfo(activity);
        // The title is changed after the first dialog, so only a fresh read on the second click
        // can show "Evening".
        metadata(MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");

        activity.findViewById(R.id.track_info).performClick();
        // Dialog 3 going away signals that the second read has finished.
        ServiceHost.idleUntil(() -> shadowOf(activity).getDialogById(3) == null);

        // Identity, not equality: the second read must update the dialog already shown rather than
        // create a new one.
        assertTrue(first == shadowOf(activity).getDialogById(2) && first.isShowing());
        // Album and the listed field are empty because only the title and audio keys were
        // registered.
        assertEquals(listing("song.mp3", "Evening", "", "", PATH), shadowOf(first).getMessage().toString());
    }

    @Test
    public void fileWithoutTagsGivesEmptyFields() {
        audio();
        Activity activity = open(Uri.parse("file://" + PATH));

        AlertDialog info = trackInfo(activity);

        assertEquals(listing("song.mp3", "", "", "", PATH), shadowOf(info).getMessage().toString());
    }

    @Test
    public void httpTrackGivesTheFallbackWithNameAndPath() {
        // No metadata exists for this URL, so the listing falls back to the last path segment as
        // Name and the whole URL as Path.
        String url = "http://example.invalid/radio/stream.mp3";
        Activity activity = open(Uri.parse(url));

        AlertDialog info = trackInfo(activity);

        assertEquals(listing("stream.mp3", "", "", "", url), shadowOf(info).getMessage().toString());
    }

    @Test
    public void readThatThrowsGivesTheToastAndNoInfo() {
        // Makes opening PATH throw, which covers both the status on open and the Track info
        // failure.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(PATH), new IllegalArgumentException("unreadable"));
        Activity activity = open(Uri.parse("file://" + PATH));
        awaitText(activity, R.id.status, "Unable to read song.mp3");

        activity.findViewById(R.id.track_info).performClick();

        // The failure is reported by toast, and neither dialog may remain afterwards.
        ServiceHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
