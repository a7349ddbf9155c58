package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stands in for ExoPlayer 2.5's SimpleExoPlayer (ExoPlayer, a media renderer, is not served
 * here). It decodes and shows nothing, but keeps a player's state: prepare() has the media
 * source fetch its media on a loading thread, then, on the main looper, hands the tracks it
 * found to the track selector and reports the timeline, the tracks and STATE_READY (or the
 * error and STATE_IDLE). While READY with playWhenReady the position advances with the main
 * looper's clock (SystemClock.uptimeMillis); a source with a known duration reaches STATE_ENDED
 * once the position gets there. Renderers: 0 video, 1 audio, 2 text.
 */
public class SimpleExoPlayer implements ExoPlayer {

    /**
     * Only three renderers. ExoPlayer's DefaultRenderersFactory also adds a metadata renderer
     * after the text one.
     */
    private static final int[] RENDERER_TYPES = {
            C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private final TrackSelector trackSelector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endAction = new Runnable() {
        @Override
        public void run() {
            setState(STATE_ENDED);
        }
    };

    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    // Counts prepare and release calls, so that the result of an older load is dropped.
    private int loadCount;
    // The position is positionMs at clockStartMs (uptime) and, while playing, moves with uptime.
    private long positionMs;
    private long clockStartMs;
    private long durationMs = C.TIME_UNSET;

    SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        final int load = ++loadCount;
        durationMs = C.TIME_UNSET;
        setPosition(0);
        setState(STATE_BUFFERING);
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<List<Format>> rendererFormats = new ArrayList<>();
                for (int i = 0; i < RENDERER_TYPES.length; i++) {
                    rendererFormats.add(new ArrayList<Format>());
                }
                long durationUs = C.TIME_UNSET;
                IOException error = null;
                try {
                    durationUs = mediaSource.load(rendererFormats);
                } catch (IOException e) {
                    error = e;
                }
                final long loadedDurationUs = durationUs;
                final IOException loadError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == loadCount) {
                            onLoaded(load, rendererFormats, loadedDurationUs, loadError);
                        }
                    }
                });
            }
        }, "ExoPlayer stand-in loader").start();
    }

    private void onLoaded(int load, List<List<Format>> rendererFormats, long durationUs,
            IOException error) {
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(false);
        }
        if (error != null) {
            ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
            for (EventListener listener : listeners) {
                listener.onPlayerError(exception);
            }
            if (load == loadCount) {
                setState(STATE_IDLE);
            }
            return;
        }
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[RENDERER_TYPES.length];
        List<TrackGroup> allGroups = new ArrayList<>();
        for (int i = 0; i < RENDERER_TYPES.length; i++) {
            List<Format> formats = rendererFormats.get(i);
            if (formats.isEmpty()) {
                rendererTrackGroups[i] = new TrackGroupArray();
            } else {
                TrackGroup group = new TrackGroup(formats.toArray(new Format[formats.size()]));
                rendererTrackGroups[i] = new TrackGroupArray(group);
                allGroups.add(group);
            }
        }
        TrackSelectionArray selections = trackSelector.selectTracks(rendererTrackGroups);
        durationMs = durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
        setPosition(positionMs);
        Timeline timeline = new Timeline();
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null);
        }
        TrackGroupArray trackGroups =
                new TrackGroupArray(allGroups.toArray(new TrackGroup[allGroups.size()]));
        for (EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, selections);
        }
        if (load == loadCount) {
            setState(STATE_READY);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        setPosition(getCurrentPosition());
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    /** Moves to positionMs (within 0 and a known duration); a seek after the end plays again. */
    @Override
    public void seekTo(long positionMs) {
        setPosition(positionMs);
        if (playbackState == STATE_ENDED) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (playbackState == STATE_READY && playWhenReady) {
            position += SystemClock.uptimeMillis() - clockStartMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /** The duration in milliseconds, or C.TIME_UNSET while unknown and for a live stream. */
    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    @Override
    public void release() {
        loadCount++;
        mainHandler.removeCallbacks(endAction);
        listeners.clear();
        setPosition(getCurrentPosition());
        playbackState = STATE_IDLE;
    }

    private void setPosition(long positionMs) {
        positionMs = Math.max(0, positionMs);
        this.positionMs = durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs);
        clockStartMs = SystemClock.uptimeMillis();
    }

    private void setState(int playbackState) {
        setPosition(getCurrentPosition());
        this.playbackState = playbackState;
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void scheduleEnd() {
        mainHandler.removeCallbacks(endAction);
        if (playbackState == STATE_READY && playWhenReady && durationMs != C.TIME_UNSET) {
            mainHandler.postDelayed(endAction, durationMs - getCurrentPosition());
        }
    }
}
