package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;

/**
 * Stands in for ExoPlayer 2.5's DefaultRenderersFactory (ExoPlayer, a media renderer, is not
 * served here). The stand-in player always has a video, an audio and a text renderer, in that
 * order, so the arguments change nothing.
 */
public class DefaultRenderersFactory implements RenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    public DefaultRenderersFactory(Context context, DrmSessionManager<?> drmSessionManager,
            int extensionRendererMode) {
    }
}
