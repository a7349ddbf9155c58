package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for ExoPlayer 2.5's DataSource (ExoPlayer, a media renderer, is not served here):
 * what the media sources read their media with. The stand-in's media sources only need to open
 * a URI and read it, so open(Uri) is its one member (the stand-in's own, not ExoPlayer's).
 */
public interface DataSource {

    /** Opens uri; a failed connection or an answer other than 2xx throws. The caller closes it. */
    InputStream open(Uri uri) throws IOException;

    interface Factory {

        DataSource createDataSource();
    }
}
