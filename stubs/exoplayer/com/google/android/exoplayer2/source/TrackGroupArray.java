package com.google.android.exoplayer2.source;

/**
 * Stands in for ExoPlayer 2.5's TrackGroupArray (ExoPlayer, a media renderer, is not served
 * here): the track groups of a renderer, or of all renderers in onTracksChanged.
 */
public final class TrackGroupArray {

    public final int length;

    private final TrackGroup[] trackGroups;

    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return trackGroups[index];
    }
}
