package com.google.android.exoplayer2.trackselection;

/**
 * Stands in for ExoPlayer 2.5's DefaultTrackSelector (ExoPlayer, a media renderer, is not served
 * here): the MappingTrackSelector the app creates; all its behaviour is MappingTrackSelector's.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
}
