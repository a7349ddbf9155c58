package com.google.android.exoplayer2.trackselection;

/**
 * Stands in for ExoPlayer 2.5's TrackSelectionArray (ExoPlayer, a media renderer, is not served
 * here): the selections of onTracksChanged, one per renderer. The stand-in selects nothing, so
 * every entry is null.
 */
public final class TrackSelectionArray {

    public final int length;

    private final TrackSelection[] trackSelections;

    /**
     * Equality is identity here, while ExoPlayer's compares the selections.
     */
    public TrackSelectionArray(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
        length = trackSelections.length;
    }

    public TrackSelection get(int index) {
        return trackSelections[index];
    }
}
