package com.google.android.exoplayer2;

/**
 * Stands in for ExoPlayer 2.5's RendererCapabilities (ExoPlayer, a media renderer, is not served
 * here): the support level MappedTrackInfo.getTrackFormatSupport reports. The stand-in renders
 * nothing, so it refuses no format.
 */
public interface RendererCapabilities {

    int FORMAT_HANDLED = 4;
}
