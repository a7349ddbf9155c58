package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for ExoPlayer 2.5's MappingTrackSelector (ExoPlayer, a media renderer, is not served
 * here): keeps the track groups of each renderer of the last loaded media source (the
 * MappedTrackInfo, null until one is loaded) and the selection overrides set per renderer and
 * track group array. Setting an override only records it.
 */
public abstract class MappingTrackSelector extends TrackSelector {

    private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides =
            new SparseArray<>();
    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups,
            SelectionOverride override) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        if (overrides == null) {
            overrides = new HashMap<>();
            selectionOverrides.put(rendererIndex, overrides);
        }
        overrides.put(groups, override);
    }

    public final SelectionOverride getSelectionOverride(int rendererIndex,
            TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        return overrides == null ? null : overrides.get(groups);
    }

    /**
     * This only drops the overrides, while ExoPlayer's also invalidates so that tracks are
     * selected again.
     */
    public final void clearSelectionOverrides(int rendererIndex) {
        selectionOverrides.remove(rendererIndex);
    }

    @Override
    public final TrackSelectionArray selectTracks(TrackGroupArray[] rendererTrackGroups) {
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups);
        return new TrackSelectionArray(new TrackSelection[rendererTrackGroups.length]);
    }

    /** The track groups of each renderer: 0 video, 1 audio, 2 text. */
    public static final class MappedTrackInfo {

        public final int length;

        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
            length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    /** Tracks of one group that a renderer is to play in place of its own choice. */
    public static final class SelectionOverride {

        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            length = tracks.length;
        }

        public boolean containsTrack(int track) {
            for (int overrideTrack : tracks) {
                if (overrideTrack == track) {
                    return true;
                }
            }
            return false;
        }
    }
}
