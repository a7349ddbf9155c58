package com.google.android.exoplayer2.upstream;

/**
 * Stands in for ExoPlayer 2.5's DefaultAllocator (ExoPlayer, a media renderer, is not served
 * here): what DefaultLoadControl takes. The stand-in buffers no media, so it allocates nothing.
 */
public final class DefaultAllocator {

    /**
     * Both arguments are ignored, while ExoPlayer's requires a positive allocation size.
     */
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
