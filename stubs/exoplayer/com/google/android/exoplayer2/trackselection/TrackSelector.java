package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Stands in for ExoPlayer 2.5's TrackSelector (ExoPlayer, a media renderer, is not served here):
 * what the player hands the tracks of a loaded media source to.
 */
public abstract class TrackSelector {

    /**
     * The stand-in's own hand-off, not ExoPlayer's API: called by SimpleExoPlayer on the main
     * thread with each renderer's track groups; returns the selections it reports.
     */
    public abstract TrackSelectionArray selectTracks(TrackGroupArray[] rendererTrackGroups);
}
