package com.ralronia.alkahefeslam1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.TextView;

/**
 * A player screen on one track, the data of its ACTION_VIEW intent: the track with its duration,
 * a status line, and a Track info button that shows dialog 3 while the tags are read and dialog 2
 * with them. Each screen keeps the track-info fields under its own names.
 */
abstract class PlayerActivity extends Activity {

    AudioItem item;
    /**
     * Stays -1 until parsing reports a duration; while it is negative, refresh shows the label
     * with no time.
     */
    private long duration = -1;
    private TextView trackView;
    private TextView statusView;
    private AlertDialog infoDialog;

    abstract ItemParser.LoadListener loadListener();

    abstract TrackInfoListener trackInfoListener();

    abstract Runnable fallbackTask();

    abstract Runnable errorTask();

    /** The text of dialog 2. */
    abstract String trackInfoText();

    /** The track's title once its info is loaded, else null. */
    abstract String loadedTitle();

    abstract String errorText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackView = findViewById(R.id.track);
        statusView = findViewById(R.id.status);
        Button infoButton = findViewById(R.id.track_info);
        Uri data = getIntent().getData();
        // With no track there is nothing to parse or read. The method returns before refresh,
        // which would read item.name, so item stays null.
        if (data == null) {
            trackView.setText(R.string.no_track);
            infoButton.setEnabled(false);
            return;
        }
        // A file URI gives its plain path; any other scheme keeps the whole URI string.
        item = new AudioItem(data.getLastPathSegment(), "file".equals(data.getScheme()) ? data.getPath() : data.toString());
        infoButton.setOnClickListener(v -> {
            showDialog(3);
            ItemParser.readTrackInfo(item, trackInfoListener(), fallbackTask(), errorTask());
        });
        // Shows the name at once, since parsing may take a while to report the duration.
        refresh();
        ItemParser.parse(this, item, loadListener(), this::refresh);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            // Kept because the Activity reuses a managed dialog after creating it, so its message
            // is set only here; updateInfoDialog changes it later.
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    final void applyParsed(ParsedItem parsed) {
        duration = parsed.duration;
        refresh();
    }

    /** Shows the title once the info is loaded (the name before), with the duration, and the error. */
    final void refresh() {
        String title = loadedTitle();
        String label = title != null && title.length() > 0 ? title : item.name;
        trackView.setText(duration >= 0
                ? getString(R.string.track_duration, label, DateUtils.formatElapsedTime(duration / 1000)) : label);
        String error = errorText();
        // A null error clears the status line instead of leaving the old text.
        statusView.setText(error != null ? error : "");
    }

    final void updateInfoDialog() {
        if (infoDialog != null) {
            infoDialog.setMessage(trackInfoText());
        }
    }
}
