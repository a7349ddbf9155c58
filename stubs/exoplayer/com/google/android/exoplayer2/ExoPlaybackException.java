package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Stands in for ExoPlayer 2.5's ExoPlaybackException (ExoPlayer, a media renderer, is not served
 * here): what EventListener.onPlayerError receives when a media source cannot be loaded. The
 * source's IOException is its cause.
 */
public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /**
     * ExoPlayer's version also records the error's type as TYPE_SOURCE; this stub keeps only the
     * cause.
     */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
