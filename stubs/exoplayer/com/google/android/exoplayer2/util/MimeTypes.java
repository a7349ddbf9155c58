package com.google.android.exoplayer2.util;

/**
 * Stands in for ExoPlayer 2.5's MimeTypes (ExoPlayer, a media renderer, is not served here): the
 * MIME types of subtitle formats and of HLS playlists.
 */
public final class MimeTypes {

    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String TEXT_VTT = "text/vtt";

    private MimeTypes() {
    }
}
