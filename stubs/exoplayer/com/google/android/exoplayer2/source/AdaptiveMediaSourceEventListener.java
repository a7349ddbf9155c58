package com.google.android.exoplayer2.source;

/**
 * Stands in for ExoPlayer 2.5's AdaptiveMediaSourceEventListener (ExoPlayer, a media renderer,
 * is not served here): the type of HlsMediaSource's listener, which the app leaves null. The
 * stand-in reports load errors through the player's onPlayerError.
 */
public interface AdaptiveMediaSourceEventListener {
}
