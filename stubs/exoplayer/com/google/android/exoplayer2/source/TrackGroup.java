package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/**
 * Stands in for ExoPlayer 2.5's TrackGroup (ExoPlayer, a media renderer, is not served here):
 * the formats of one group of tracks a renderer can choose between.
 */
public final class TrackGroup {

    public final int length;

    private final Format[] formats;

    /**
     * This stub accepts zero formats, whereas ExoPlayer's constructor fails its length check.
     */
    public TrackGroup(Format... formats) {
        this.formats = formats;
        length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
