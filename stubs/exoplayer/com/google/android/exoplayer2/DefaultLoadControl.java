package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/**
 * Stands in for ExoPlayer 2.5's DefaultLoadControl (ExoPlayer, a media renderer, is not served
 * here). The stand-in buffers no media, so the buffer sizes (in milliseconds) change nothing.
 */
public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
            long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
    }
}
