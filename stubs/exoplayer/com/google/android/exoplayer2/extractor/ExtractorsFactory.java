package com.google.android.exoplayer2.extractor;

/**
 * Stands in for ExoPlayer 2.5's ExtractorsFactory (ExoPlayer, a media renderer, is not served
 * here): what ExtractorMediaSource takes. The stand-in parses no container, so it makes no
 * extractors.
 */
public interface ExtractorsFactory {
}
