package com.google.android.exoplayer2;

/**
 * Stands in for ExoPlayer 2.5's C (ExoPlayer, a media renderer, is not served here): the
 * constants the app and the stand-in use.
 */
public final class C {

    /** A time or duration that is not known (a live stream has no duration). */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    public static final int SELECTION_FLAG_DEFAULT = 1;

    private C() {
    }
}
