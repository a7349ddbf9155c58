/*
 * Plays VOD and archive streams in VodPlayerActivity and CatchUpPlayerActivity against the app's
 * server. Each test starts from a signed-in app and an empty VOD table. start builds an activity
 * and waits until the player leaves buffering. Tests then advance the main looper clock to play to
 * the end, and check the resume point, ads, track dialogs, aspect modes, back handling, the next
 * episode it starts and the VOD row it saves. Episode intents are built like the ones the season
 * screen sends, from episodes fetched through ApiInterface.
 */
package com.braralin.player;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.StandIn;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.localDB.VodDAO;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Episode;
import com.braralin.objects.Season;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.braralin.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * Stream URLs are built on the same base the app uses, so they reach the same server.
     */
    private static final String BASE = PlayerActivity.clientapiURL;
    private Application app;
    private VodDAO vodDao;

    /**
     * Runs before each test so every test gets a signed-in app and no leftover VOD rows.
     */
    @Before
    public void signIn() throws Exception {
        app = StandIn.signedIn();
        vodDao = AppDatabase.getAppDatabase(app).vodDao();
        vodDao.clearAll();
    }

    /**
     * Returns once the state is anything but BUFFERING; a stream that fails ends in IDLE, which
     * also ends the wait. The controller is returned so tests can pause, stop and destroy.
     */
    private static <T extends CatchUpPlayerActivity> ActivityController<T> start(Class<T> kind, Intent intent) throws Exception {
        final ActivityController<T> controller = Robolectric.buildActivity(kind, intent).setup();
        waitFor(() -> controller.get().player.getPlaybackState() != ExoPlayer.STATE_BUFFERING);
        return controller;
    }

    private static <T extends CatchUpPlayerActivity> T play(Class<T> kind, Intent intent) throws Exception {
        return start(kind, intent).get();
    }

    /**
     * Matches the extras the season screen sends: the title is the serieTitle prefix plus the
     * episode's title, with the whole list and the position so the player can go on to the next
     * one.
     */
    private Intent episode(List<Episode> episodes, int position) {
        Episode e = episodes.get(position);
        return new Intent(app, VodPlayerActivity.class).putExtra("stream", e.getStream())
                .putExtra("title", "Harbour Lights , Season 1 , " + e.getTitle()).putExtra("type", "episode")
                .putExtra("section", "2").putExtra("id", e.getID()).putExtra("streamType", e.getStreamType())
                .putExtra("subtitles", e.getSubtitle()).putExtra("episodesList", (Serializable) episodes)
                .putExtra("episodePosition", position).putExtra("serieTitle", "Harbour Lights , Season 1 , ");
    }

    private List<Episode> season1() throws Exception {
        Season season = new Season();
        season.setSerieID(21);
        season.setSeason(1);
        // A synchronous call through execute(); the list holds the same episodes the season screen
        // shows.
        return ApiService.getClient("123456").create(ApiInterface.class).GetEpisodes(Collections.singletonList(season)).execute().body();
    }

    private Intent movie(int id) {
        return new Intent(app, VodPlayerActivity.class).putExtra("stream", BASE + "media/movie-" + id + "/master.m3u8")
                .putExtra("title", "River Run").putExtra("type", "movie").putExtra("section", "1").putExtra("id", id)
                .putExtra("streamType", "HLS").putExtra("subtitles", "");
    }

    /** Opens a track dialog through its button on the player's screen. */
    private static AlertDialog dialog(CatchUpPlayerActivity player, int button) {
        player.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence[] items(AlertDialog dialog) {
        return shadowOf(dialog).getItems();
    }

    @Test
    public void episodeResumesShowsAdsAndSubtitlesThenStartsTheNextEpisode() throws Exception {
        List<Episode> episodes = season1();
        // Episode 2102 is in My List with a resume point of 4000 ms and not yet watched.
        vodDao.insert(new VOD(2102, "episode", "2", "Arrival", "thumb", 4000, false, true));
        final ActivityController<VodPlayerActivity> player = start(VodPlayerActivity.class, episode(episodes, 1));
        final VodPlayerActivity activity = player.get();

        assertEquals(ExoPlayer.STATE_READY, activity.player.getPlaybackState());
        // resumed at 4000 ms (the clock moves on while the activity starts)
        assertEquals(4500, activity.player.getCurrentPosition(), 500);
        assertEquals("Harbour Lights , Season 1 , Arrival", activity.getTitle());
        // The bottom-left ad shows later than playback starts, so it is polled.
        waitFor(() -> activity.findViewById(R.id.adBottomLeftVod).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adTopRightVod).getVisibility());
        // the playlist's English rendition and the merged subtitle file
        assertArrayEquals(new String[]{"Default", "en", "Subtitles"}, items(dialog(activity, R.id.subtitlesButton)));

        // Eight seconds on the looper clock plays the episode to its end, which finishes this
        // player.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(player.get().isFinishing());
        // Pausing runs onPause before the started activity and the VOD row are read.
        player.pause();
        Intent next = shadowOf(app).getNextStartedActivity();
        // The next intent is position 2, episode 2103, with the title built on the same prefix.
        assertEquals(2103, next.getIntExtra("id", 0));
        assertEquals(2, next.getIntExtra("episodePosition", 0));
        assertEquals(episodes.get(2).getStream(), next.getStringExtra("stream"));
        assertEquals("Harbour Lights , Season 1 , Episode 2 : Low Tide", next.getStringExtra("title"));
        VOD saved = vodDao.select(2102, "episode");
        assertTrue(saved.isWatched() && saved.isMylist());
        // A finished episode is marked watched and its resume point goes back to 0; My List stays
        // set.
        assertEquals(0, saved.getResumeTime());
    }

    @Test
    public void lastEpisodeEndsThePlayer() throws Exception {
        ActivityController<VodPlayerActivity> player = start(VodPlayerActivity.class, episode(season1(), 2));
        // Position 2 is the last row, so reaching the end starts nothing else.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(player.get().isFinishing());
        player.pause();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The episode had no row, yet one exists now, marked watched.
        assertTrue(vodDao.select(2103, "episode").isWatched());
    }

    @Test
    public void movieControlsAndBackTwiceSavesThePosition() throws Exception {
        VodPlayerActivity player = play(VodPlayerActivity.class, movie(11));
        SimpleExoPlayerView view = player.findViewById(R.id.SimpleExoPlayerView);
        TextView message = player.findViewById(R.id.message);
        String[] labels = {"Fixed width", "Fixed height", "Fill", "Fit"};
        for (int mode = 0; mode < 4; mode++) {
            player.findViewById(R.id.aspectRatioButton).performClick();
            // Each click moves to the next of four resize modes, so after four clicks the view is
            // back at RESIZE_MODE_FIT; for example the first click goes from 0 to 1, "Fixed
            // width".
            assertEquals((mode + 1) % 4, view.getResizeMode());
            assertEquals(labels[mode], message.getText().toString());
        }
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        assertEquals(View.VISIBLE, message.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The mode label hides one second after the last click.
        assertEquals(View.INVISIBLE, message.getVisibility());

        AlertDialog quality = dialog(player, R.id.qualityButton);
        assertArrayEquals(new String[]{"Default", "360p", "720p"}, items(quality));
        // onTracksChanged chose the highest track under the mobile cap of 500
        assertEquals(1, quality.getListView().getCheckedItemPosition());
        AlertDialog audio = dialog(player, R.id.audioButton);
        assertArrayEquals(new String[]{"Default", "en", "fr"}, items(audio));
        // Picking "fr" is kept, so the reopened dialog has item 2 checked; picking Default then
        // returns the check to 0.
        shadowOf(audio).clickOnItem(2);
        assertEquals(2, dialog(player, R.id.audioButton).getListView().getCheckedItemPosition());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, dialog(player, R.id.audioButton).getListView().getCheckedItemPosition());

        player.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
        // The position is read between the two presses; the second press saves it as the resume
        // time.
        long position = player.player.getCurrentPosition();
        ShadowToast.reset();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        VOD saved = vodDao.select(11, "movie");
        assertEquals(position, saved.getResumeTime());
        // At least a second has played, so the saved value is a real position.
        assertTrue(position >= 1000);
        // Leaving a movie creates its row without marking it watched or adding it to My List.
        assertFalse(saved.isWatched() || saved.isMylist());
    }

    @Test
    public void trailerStartsAtItsBeginning() throws Exception {
        Intent trailer = movie(0).putExtra("type", "trailer").putExtra("stream", BASE + "media/trailer-11/master.m3u8");
        // The first trailer plays two seconds and is then fully torn down before the second opens.
        ActivityController<VodPlayerActivity> first = start(VodPlayerActivity.class, trailer);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        first.pause().stop().destroy();
        VodPlayerActivity second = play(VodPlayerActivity.class, trailer.putExtra("stream", BASE + "media/trailer-13/master.m3u8"));
        assertEquals(ExoPlayer.STATE_READY, second.player.getPlaybackState());
        // The second trailer starts at its beginning, under one second in.
        assertTrue(second.player.getCurrentPosition() < 1000);
    }

    @Test
    public void streamThatFailsKeepsTheSpinnerAndTheResumePoint() throws Exception {
        // Resume point 5000 for a stream the server cannot play.
        vodDao.insert(new VOD(99, "movie", "1", "Gone", null, 5000, false, true));
        ActivityController<VodPlayerActivity> controller = start(VodPlayerActivity.class, movie(99));
        VodPlayerActivity player = controller.get();
        // The error leaves the player idle with the loading bar showing, and the screen stays
        // open.
        assertEquals(ExoPlayer.STATE_IDLE, player.player.getPlaybackState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.loading_vod_bar).getVisibility());
        assertFalse(player.isFinishing());
        controller.pause();
        // Pausing after the failure keeps the stored 5000.
        assertEquals(5000, vodDao.select(99, "movie").getResumeTime());
    }

    @Test
    public void archiveEndClosesThePlayerAndReleasesIt() throws Exception {
        // The archive window starts two hours before now, in seconds.
        long start = System.currentTimeMillis() / 1000 - 7200;
        ActivityController<CatchUpPlayerActivity> controller = start(CatchUpPlayerActivity.class, new Intent(app, CatchUpPlayerActivity.class)
                .putExtra("stream", BASE + "live/ch1/archive-" + start + "-10.m3u8"));
        // Kept before destroy so its state can still be read afterwards.
        SimpleExoPlayer player = controller.get().player;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // After destroy the player is idle.
        assertEquals(ExoPlayer.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void noVideoTrackUnderTheCapKeepsTheFirst() throws Exception {
        // With userDefaultRes set to 300, the test expects the first listed track, position 1
        // after Default, to stay checked.
        app.getSharedPreferences(PlayerActivity.prefsName, 0).edit().putInt("userDefaultRes", 300).commit();
        long start = System.currentTimeMillis() / 1000 - 7200;
        CatchUpPlayerActivity player = play(CatchUpPlayerActivity.class, new Intent(app, CatchUpPlayerActivity.class)
                .putExtra("stream", BASE + "live/ch1/archive-" + start + "-3600.m3u8"));
        assertEquals(1, dialog(player, R.id.qualityButton).getListView().getCheckedItemPosition());
    }
}
