package com.google.android.exoplayer2.drm;

/**
 * Stands in for ExoPlayer 2.5's DrmSessionManager (ExoPlayer, a media renderer, is not served
 * here): the type of DefaultRenderersFactory's DRM argument, which the app leaves null. The
 * stand-in plays no protected media.
 */
public interface DrmSessionManager<T> {
}
