package com.google.android.exoplayer2.ui;

/**
 * Stands in for ExoPlayer 2.5's PlaybackControlView (ExoPlayer, a media renderer, is not served
 * here): only the listener SimpleExoPlayerView tells when its controller shows or hides.
 */
public final class PlaybackControlView {

    public interface VisibilityListener {

        /** visibility is View.VISIBLE or View.GONE. */
        void onVisibilityChange(int visibility);
    }

    /**
     * Not a view here, unlike ExoPlayer's.
     */
    private PlaybackControlView() {
    }
}
