package com.google.android.exoplayer2.extractor;

/**
 * Stands in for ExoPlayer 2.5's DefaultExtractorsFactory (ExoPlayer, a media renderer, is not
 * served here). The stand-in parses no container, so the TS extractor flags change nothing.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        return this;
    }
}
