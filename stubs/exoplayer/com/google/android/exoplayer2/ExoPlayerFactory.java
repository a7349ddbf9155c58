package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/**
 * Stands in for ExoPlayer 2.5's ExoPlayerFactory (ExoPlayer, a media renderer, is not served
 * here): makes the stand-in SimpleExoPlayer, which reports its tracks to trackSelector.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl) {
        // ExoPlayer builds its renderers and buffering from the two arguments this stub ignores.
        return new SimpleExoPlayer(trackSelector);
    }
}
