package com.google.android.exoplayer2;

/**
 * Stands in for ExoPlayer 2.5's Format (ExoPlayer, a media renderer, is not served here): the
 * description of one track, with the fields the app reads. The stand-in's media sources build
 * their formats through the public constructor; the app builds text formats with
 * createTextSampleFormat.
 */
public final class Format {

    /** A field whose value is not known. */
    public static final int NO_VALUE = -1;

    public final String id;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final int selectionFlags;
    public final String language;

    public Format(String id, String containerMimeType, String sampleMimeType, int bitrate,
            int width, int height, int selectionFlags, String language) {
        this.id = id;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.selectionFlags = selectionFlags;
        this.language = language;
    }

    public static Format createTextSampleFormat(String id, String sampleMimeType,
            int selectionFlags, String language) {
        return new Format(id, null, sampleMimeType, NO_VALUE, NO_VALUE, NO_VALUE, selectionFlags,
                language);
    }
}
