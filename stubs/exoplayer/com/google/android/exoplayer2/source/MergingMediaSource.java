package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.List;

/**
 * Stands in for ExoPlayer 2.5's MergingMediaSource (ExoPlayer, a media renderer, is not served
 * here): plays its sources together (e.g. a video and a subtitle file). Loading loads each one;
 * their tracks add up and the duration is the first source's.
 */
public final class MergingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public long load(List<List<Format>> rendererFormats) throws IOException {
        long durationUs = mediaSources[0].load(rendererFormats);
        for (int i = 1; i < mediaSources.length; i++) {
            mediaSources[i].load(rendererFormats);
        }
        return durationUs;
    }
}
