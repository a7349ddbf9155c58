package com.google.android.exoplayer2;

/**
 * Stands in for ExoPlayer 2.5's Timeline (ExoPlayer, a media renderer, is not served here): the
 * type of EventListener.onTimelineChanged, reported once a media source is loaded. The app reads
 * nothing from it; the duration is SimpleExoPlayer.getDuration().
 */
public final class Timeline {

    Timeline() {
    }
}
