package com.braralin.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.braralin.R;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one track of a renderer (video quality, audio track, subtitles) in a dialog.
 * The first entry gives the choice back to the player.
 */
public class TrackSelectionHelper {

    private final MappingTrackSelector selector;

    public TrackSelectionHelper(DefaultTrackSelector selector, TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.selector = selector;
    }

    /**
     * Lists the tracks of the renderer: the height for video, the language (or the label when
     * there is none) for audio and text. The current override is checked.
     */
    public void showSelectionDialog(Activity activity, CharSequence title, MappingTrackSelector.MappedTrackInfo trackInfo, final int rendererIndex) {
        final TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
        // This is null when the user has made no choice; entry 0 (default) is then the checked
        // one.
        MappingTrackSelector.SelectionOverride override = selector.getSelectionOverride(rendererIndex, trackGroups);
        // Group and track index of each entry after the default one.
        final List<int[]> tracks = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        labels.add(activity.getResources().getString(R.string.defaulttrack));
        // Stays 0 when no listed track matches the override.
        int checked = 0;
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            for (int trackIndex = 0; trackIndex < trackGroups.get(groupIndex).length; trackIndex++) {
                Format format = trackGroups.get(groupIndex).getFormat(trackIndex);
                if (override != null && override.groupIndex == groupIndex && override.containsTrack(trackIndex)) {
                    // labels.size() before adding equals this track's dialog index because entry 0
                    // is the default. For example, group 0 track 0 is entry 1. With several tracks
                    // in an override, the last one wins.
                    checked = labels.size();
                }
                // Only a track with a known height is labelled as video; audio and text tracks
                // have no height.
                if (format.height != Format.NO_VALUE) {
                    labels.add(format.height + "p");
                } else {
                    labels.add(format.language != null ? format.language : format.id);
                }
                // tracks[i] belongs to dialog entry i + 1, so the two lists must grow together.
                tracks.add(new int[]{groupIndex, trackIndex});
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(title);
        builder.setSingleChoiceItems(labels.toArray(new String[labels.size()]), checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Hands the choice back to the selector for this renderer only.
                    selector.clearSelectionOverrides(rendererIndex);
                } else {
                    // The minus one skips the default entry, which has no track.
                    int[] track = tracks.get(which - 1);
                    // A fixed selection pins one track, so there is no adaptive switching on this
                    // renderer until the default entry is chosen.
                    selector.setSelectionOverride(rendererIndex, trackGroups,
                            new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), track[0], track[1]));
                }
                dialog.dismiss();
            }
        });
        // Cancel leaves the current selection as it is.
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);
        builder.create().show();
    }
}
