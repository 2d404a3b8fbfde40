package com.ralronia.alkahefeslam1;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The app's start under Robolectric, its host here (README: Start): opens the launcher screen on
 * the audio file given as -Dtrack, presses Track info and prints what the screen and the dialog
 * show. What the media framework would report for the file comes from -Dduration (milliseconds),
 * -Dtitle, -Dartist, -Dalbum and -Dgenre. Not a test: the test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() {
        // With no -Dtrack, the empty path resolves to the working directory, which is not a file,
        // so the branch below runs.
        String path = new File(System.getProperty("track", "")).getAbsolutePath();
        if (!new File(path).isFile()) {
            // A missing file makes the read throw, so the screen reports that it is unable to read
            // the track.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                    new IllegalArgumentException("no such file: " + path));
        }
        // The track counts as audio only when -Dduration is given. Without it, the screen reports
        // no audio.
        report(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, System.getProperty("duration") != null ? "yes" : null);
        report(path, MediaMetadataRetriever.METADATA_KEY_DURATION, System.getProperty("duration"));
        report(path, MediaMetadataRetriever.METADATA_KEY_TITLE, System.getProperty("title"));
        report(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, System.getProperty("artist"));
        report(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, System.getProperty("album"));
        report(path, MediaMetadataRetriever.METADATA_KEY_GENRE, System.getProperty("genre"));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "audio/*");
        Audioplayer_1607970368_1050221af6 screen =
                Robolectric.buildActivity(Audioplayer_1607970368_1050221af6.class, view).setup().get();
        TextView track = screen.findViewById(R.id.track);
        TextView status = screen.findViewById(R.id.status);
        // Either a duration on the track line or any status text ends the first read.
        ServiceHost.idleUntil(() -> track.getText().toString().contains(" (") || status.length() > 0);
        System.out.println("Screen: " + track.getText() + "\nStatus: " + status.getText());

        screen.findViewById(R.id.track_info).performClick();
        // The info request ends with dialog 2 on success or a toast on failure.
        ServiceHost.idleUntil(() -> shadowOf(screen).getDialogById(2) != null || ShadowToast.getLatestToast() != null);
        AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
        System.out.println(info != null ? "Track info:\n" + shadowOf(info).getMessage()
                : "Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Screen: " + track.getText());
    }

    private static void report(String path, int key, String value) {
        // An unset property leaves the key absent rather than registering an empty value.
        if (value != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, key, value);
        }
    }
}
