package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Stands in for ExoPlayer 2.5's ExtractorMediaSource (ExoPlayer, a media renderer, is not served
 * here): a single media file or stream (e.g. .mp4, .ts). Loading opens the URI with the data
 * source factory; when it answers, the source offers one video track of unknown duration. A
 * failure is also reported to eventListener.onLoadError on eventHandler, when both are given.
 */
public final class ExtractorMediaSource implements MediaSource {

    /** Called on the given Handler's thread. */
    public interface EventListener {

        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler,
            EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public long load(List<List<Format>> rendererFormats) throws IOException {
        try {
            InputStream stream = dataSourceFactory.createDataSource().open(uri);
            stream.close();
        } catch (final IOException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(e);
                    }
                });
            }
            // This stub fails on the first error. ExoPlayer's source retries a failed load before
            // the player reports it.
            throw e;
        }
        rendererFormats.get(0).add(new Format("0", null, null, Format.NO_VALUE, Format.NO_VALUE,
                Format.NO_VALUE, 0, null));
        return C.TIME_UNSET;
    }
}
