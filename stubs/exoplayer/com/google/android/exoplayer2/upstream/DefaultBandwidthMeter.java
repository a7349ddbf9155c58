package com.google.android.exoplayer2.upstream;

/**
 * Stands in for ExoPlayer 2.5's DefaultBandwidthMeter (ExoPlayer, a media renderer, is not served
 * here): the app creates one but hands it to nothing, so it measures nothing.
 */
public final class DefaultBandwidthMeter {
}
