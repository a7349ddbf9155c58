package com.braralin.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.localDB.VOD;
import com.braralin.localDB.VodDAO;
import com.braralin.objects.Episode;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;

/**
 * Plays a movie, an episode, a trailer or a clip. The screen, its controls, the back handling,
 * the fingerprint and notification statics (isVisible, showFP, showNotfication) are the catch-up
 * player's; this adds the stream type and side-loaded subtitles, the corner ads, the resume point
 * and watched flag in the vod table, and the next episode of the season.
 */
public class VodPlayerActivity extends CatchUpPlayerActivity {

    @Override
    MediaSource buildMediaSource(DataSource.Factory dataSourceFactory) {
        Intent intent = getIntent();
        MediaSource mediaSource;
        // Any streamType other than exactly "HLS", null included, is played as a single
        // progressive file.
        if ("HLS".equals(intent.getStringExtra("streamType"))) {
            mediaSource = new HlsMediaSource(mp4VideoUri, dataSourceFactory, null, null);
        } else {
            mediaSource = new ExtractorMediaSource(mp4VideoUri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
        }
        String subtitles = intent.getStringExtra("subtitles");
        // With a null or empty subtitles extra the stream plays alone.
        if (subtitles != null && !subtitles.equals("")) {
            // The file is taken as WebVTT, and SELECTION_FLAG_DEFAULT makes this text track
            // selected without the user asking. No language is set.
            Format textFormat = Format.createTextSampleFormat(getResources().getString(R.string.subtitles), MimeTypes.TEXT_VTT, C.SELECTION_FLAG_DEFAULT, null);
            // Both sources play together; the subtitle file is loaded whole as a single sample.
            mediaSource = new MergingMediaSource(mediaSource,
                    new SingleSampleMediaSource(Uri.parse(subtitles), dataSourceFactory, textFormat, C.TIME_UNSET));
        }
        return mediaSource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        DatabaseInitializer.updateVodPlayerADs(AppDatabase.getAppDatabase(this), this);
        // Relies on super.onCreate having built player. A missing id reads as 0, and the row is
        // matched on id and type.
        VOD vod = AppDatabase.getAppDatabase(this).vodDao().select(intent.getIntExtra("id", 0), intent.getStringExtra("type"));
        if (vod != null) {
            // A resume time of 0, kept once the item ended, starts it from the beginning.
            player.seekTo(vod.getResumeTime());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setFingerprintView(this, (TextView) findViewById(R.id.vodfptext));
    }

    @Override
    public void onPause() {
        // Saved before super.onPause so the player still holds its position.
        saveResumePoint();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The second press releases the player before onPause runs.
        if (exitPending) {
            saveResumePoint();
        }
        super.onBackPressed();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The catch-up player finishes on the end; an episode hands over to the next one first.
        if (playbackState == ExoPlayer.STATE_ENDED && !isFinishing()) {
            playNextEpisode();
        }
        // The next episode is started before the catch-up player handles the end.
        super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    /**
     * Keeps the position in the item's vod row (0 and watched once it ended), with its My List
     * flag. A movie and its trailer may share an id, so a row of another type is left alone. A
     * trailer (id 0 for all) keeps none, so each starts at its beginning.
     */
    private void saveResumePoint() {
        if (player == null || "trailer".equals(getIntent().getStringExtra("type"))) {
            return;
        }
        Intent intent = getIntent();
        int id = intent.getIntExtra("id", 0);
        String type = intent.getStringExtra("type");
        // An ended item stores 0, so replaying it starts from the beginning.
        boolean ended = player.getPlaybackState() == ExoPlayer.STATE_ENDED;
        long resumeTime = ended ? 0 : player.getCurrentPosition();
        VodDAO vodDao = AppDatabase.getAppDatabase(this).vodDao();
        VOD vod = vodDao.select(id, type);
        try {
            if (vod == null) {
                // A new row takes section and title from the Intent, and has no thumbnail and no
                // My List flag.
                vodDao.insertFail(new VOD(id, type, intent.getStringExtra("section"), intent.getStringExtra("title"), null, resumeTime, ended, false));
            } else {
                // Watched is never cleared here. The row keeps its section, title, thumbnail and
                // My List flag.
                vodDao.updateFail(new VOD(id, type, vod.getSection(), vod.getTitle(), vod.getThumbnail(), resumeTime, ended || vod.isWatched(), vod.isMylist()));
            }
        } catch (Exception e) {
            // A failed save is only logged, and leaving the player goes on.
            e.printStackTrace();
        }
    }

    /**
     * Starts the next episode of episodesList, with the extras EpisodesAdapter gives an episode.
     */
    @SuppressWarnings("unchecked")
    private void playNextEpisode() {
        Intent intent = getIntent();
        List<Episode> episodes = (List<Episode>) intent.getSerializableExtra("episodesList");
        int next = intent.getIntExtra("episodePosition", 0) + 1;
        // With no list, or on the last episode, nothing follows and the catch-up player's end
        // handling applies.
        if (episodes == null || next >= episodes.size()) {
            return;
        }
        Episode episode = episodes.get(next);
        // Number 3 with title "Pilot" gives the episode string + " 3 : Pilot"; a null or empty
        // title drops " : ".
        String title = getResources().getString(R.string.episode) + " " + episode.getNo()
                + (episode.getTitle() == null || episode.getTitle().equals("") ? "" : " : " + episode.getTitle());
        // Copying the Intent carries episodesList, type, section and serieTitle over. Only the
        // per-episode extras change, and episodePosition advances so the chain goes on.
        startActivity(new Intent(intent)
                .putExtra("stream", episode.getStream())
                .putExtra("title", intent.getStringExtra("serieTitle") + title)
                .putExtra("id", episode.getID())
                .putExtra("streamType", episode.getStreamType())
                .putExtra("subtitles", episode.getSubtitle())
                .putExtra("episodePosition", next));
    }
}
