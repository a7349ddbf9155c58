package com.google.android.exoplayer2;

/**
 * Stands in for ExoPlayer 2.5's LoadControl (ExoPlayer, a media renderer, is not served here):
 * what ExoPlayerFactory.newSimpleInstance takes. The stand-in buffers no media.
 */
public interface LoadControl {
}
