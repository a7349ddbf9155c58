package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.List;

/**
 * Stands in for ExoPlayer 2.5's MediaSource (ExoPlayer, a media renderer, is not served here):
 * what SimpleExoPlayer.prepare plays. Its one member is the stand-in's own, not ExoPlayer's.
 */
public interface MediaSource {

    /**
     * Called by SimpleExoPlayer on its loading thread: fetches what the source needs, adds the
     * formats it offers to rendererFormats (index 0 video, 1 audio, 2 text, the player's
     * renderers) and returns its duration in microseconds, or C.TIME_UNSET when it has no end
     * or its end is not known.
     */
    long load(List<List<Format>> rendererFormats) throws IOException;
}
