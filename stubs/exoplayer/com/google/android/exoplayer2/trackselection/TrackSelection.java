package com.google.android.exoplayer2.trackselection;

/**
 * Stands in for ExoPlayer 2.5's TrackSelection (ExoPlayer, a media renderer, is not served here):
 * a renderer's choice of tracks, and the Factory type a SelectionOverride names. The stand-in
 * plays nothing, so it makes no selections: an override is kept and reported, not applied.
 */
public interface TrackSelection {

    /**
     * Empty here, while ExoPlayer's Factory creates a TrackSelection for a track group.
     */
    interface Factory {
    }
}
