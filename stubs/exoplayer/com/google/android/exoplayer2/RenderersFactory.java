package com.google.android.exoplayer2;

/**
 * Stands in for ExoPlayer 2.5's RenderersFactory (ExoPlayer, a media renderer, is not served
 * here): what ExoPlayerFactory.newSimpleInstance takes. The stand-in's renderers are fixed
 * (video, audio, text), so the factory makes none.
 */
public interface RenderersFactory {
}
