package com.google.android.exoplayer2.trackselection;

/**
 * Stands in for ExoPlayer 2.5's FixedTrackSelection (ExoPlayer, a media renderer, is not served
 * here): a selection of one fixed track. Only its Factory is used, to name the kind of a
 * SelectionOverride.
 */
public final class FixedTrackSelection implements TrackSelection {

    private FixedTrackSelection() {
    }

    /**
     * Empty here, while ExoPlayer's Factory creates fixed track selections.
     */
    public static final class Factory implements TrackSelection.Factory {
    }
}
