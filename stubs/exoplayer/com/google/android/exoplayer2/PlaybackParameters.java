package com.google.android.exoplayer2;

/**
 * Stands in for ExoPlayer 2.5's PlaybackParameters (ExoPlayer, a media renderer, is not served
 * here): the type of EventListener.onPlaybackParametersChanged. The stand-in always plays at
 * normal speed and pitch, so it never reports a change.
 */
public final class PlaybackParameters {

    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
