package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

/**
 * Stands in for ExoPlayer 2.5's SingleSampleMediaSource (ExoPlayer, a media renderer, is not
 * served here): a file holding one sample, such as a subtitle file, merged with a video through
 * MergingMediaSource. It offers its format as a text track. Its file is not fetched, since the
 * stand-in renders no text.
 */
public final class SingleSampleMediaSource implements MediaSource {

    private final Format format;
    private final long durationUs;

    public SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Format format,
            long durationUs) {
        this.format = format;
        this.durationUs = durationUs;
    }

    @Override
    public long load(List<List<Format>> rendererFormats) {
        // A missing file raises no error here, whereas ExoPlayer reports the failed load to the
        // player.
        rendererFormats.get(2).add(format);
        return durationUs;
    }
}
