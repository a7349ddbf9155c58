/*
 * Drives the movie detail, series detail and season episode screens under Robolectric after
 * Screens.signedIn(), which supplies the context for the app database and preferences. Loads
 * finish asynchronously, so each test polls with until before it asserts. Each test then reads the
 * intent a click started through started() and the VOD rows written through VodDAO. The sign-in
 * tests run one chain per screen: a prompt, a refused attempt, an accepted attempt with remember
 * set, and then a fresh screen that plays with no new dialog. The fresh screen reads the same
 * stored preferences as the first one.
 */
package com.braralin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.braralin.Series.EpisodesListActivity;
import com.braralin.Series.SeriesDetailActivity;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.localDB.VodDAO;
import com.braralin.player.VodPlayerActivity;
import com.braralin.ui.MovieDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static com.braralin.Screens.item;
import static com.braralin.Screens.rebound;
import static com.braralin.Screens.row;
import static com.braralin.Screens.shown;
import static com.braralin.Screens.started;
import static com.braralin.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A movie's and a series' details, a season's episodes and the sign-in some episodes need. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h1600dp")
public class VodDetailTest {

    /**
     * Casts whatever view the id finds to TextView, so the id must name a TextView on that screen;
     * a missing view gives a NullPointerException at getText.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Same read for views taken from list rows or dialogs rather than from an activity.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * setup() takes the activity through create, start and resume, so the returned screen has
     * already begun loading its details; the item JSON goes under "movie" with an empty Logo.
     */
    private static MovieDetailActivity movie(String section, int id, String title) {
        return Robolectric.buildActivity(MovieDetailActivity.class, new Intent().putExtra("movie", item("movie", section, id, title))
                .putExtra("Logo", "").putExtra("Type", "movie").putExtra("section", section)).setup().get();
    }

    /**
     * Builds a new screen for season 1 of serie 21 in section "2" on each call; the sign-in test
     * relies on that to check that a second screen reuses the stored sign-in.
     */
    private static EpisodesListActivity seasonOne() {
        return Robolectric.buildActivity(EpisodesListActivity.class, new Intent().putExtra("section", "2").putExtra("sectionLogo", "")
                .putExtra("season", 1).putExtra("serieTitle", "Harbour Lights").putExtra("serieThumb", "").putExtra("serieID", 21)).setup().get();
    }

    @Test
    public void movieShowsItsDetailsPlaysItOrItsTrailerAndTogglesMyList() throws Exception {
        // The row exists before the screen opens: resume time 42, watched true, My List false,
        // going by how later assertions read the last two flags.
        VodDAO vodDao = AppDatabase.getAppDatabase(Screens.signedIn()).vodDao();
        vodDao.insert(new VOD(11, "movie", "1", "River Run", "", 42, true, false));
        MovieDetailActivity detail = movie("1", 11, "River Run");
        // The details come from the server, so the title stays empty until the response is bound.
        until(() -> text(detail, R.id.title).equals("River Run"));
        // Year, genre, rating and length are joined with " | ", followed by an actors line and a
        // director line.
        assertEquals("2018 | Action | 7.2 | 101 min\nActors: Ana Lima, Tom Reyes\nDirector: M. Osei", text(detail, R.id.info));
        assertEquals("A courier races a storm down a flooding river.", text(detail, R.id.plot));

        detail.findViewById(R.id.play).performClick();
        Intent play = started();
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("stream").endsWith("/media/movie-11/master.m3u8"));
        assertTrue(play.getStringExtra("subtitles").endsWith("/media/movie-11/subs-en.vtt"));
        // The five extras are joined into one string so a single assertion checks title, type,
        // section, id and stream type together.
        assertEquals("River Run movie 1 11 HLS", play.getStringExtra("title") + " " + play.getStringExtra("type") + " "
                + play.getStringExtra("section") + " " + play.getIntExtra("id", 0) + " " + play.getStringExtra("streamType"));
        // The trailer goes to the same player with its own stream and type "trailer".
        detail.findViewById(R.id.trailer).performClick();
        Intent trailer = started();
        assertTrue(trailer.getStringExtra("stream").endsWith("/media/trailer-11/master.m3u8"));
        assertEquals("trailer", trailer.getStringExtra("type"));

        Button myList = detail.findViewById(R.id.myList);
        assertEquals("Add to My List", text(myList));
        // The first click sets My List on the existing row; watched and resume time 42 survive, so
        // the toggle updates the row instead of replacing it.
        myList.performClick();
        VOD saved = vodDao.select(11, "movie", "1");
        assertTrue(saved.isMylist() && saved.isWatched() && saved.getResumeTime() == 42);
        assertEquals("Remove from My List", text(myList));
        // A second click clears only the flag; select still finds the row.
        myList.performClick();
        assertFalse(vodDao.select(11, "movie", "1").isMylist());

        MovieDetailActivity noTrailer = movie("1", 12, "Second Helping");
        // Waiting for Play to show first means the GONE trailer below is the state after the
        // details loaded, for a movie with no trailer.
        until(() -> noTrailer.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, noTrailer.findViewById(R.id.trailer).getVisibility());
    }

    @Test
    public void serieShowsItsDetailsAndSeasonsGoesInMyListAndOpensASeason() throws Exception {
        VodDAO vodDao = AppDatabase.getAppDatabase(Screens.signedIn()).vodDao();
        SeriesDetailActivity detail = Robolectric.buildActivity(SeriesDetailActivity.class, new Intent()
                .putExtra("serie", item("serie", "2", 21, "Harbour Lights")).putExtra("Logo", "logo.png")
                .putExtra("Type", "serie").putExtra("section", "2")).setup().get();
        final RecyclerView seasons = detail.findViewById(R.id.recycler_view);
        // Both the details and the two season rows load asynchronously, so the wait covers both.
        until(() -> text(detail, R.id.title).equals("Harbour Lights") && shown(seasons, 2));
        assertTrue(text(detail, R.id.info).startsWith("2019 | Drama | 8.1 | 45 min"));
        // Season rows are labelled "S " plus the season number; row 1 is season 2.
        assertEquals("S 2", text(row(seasons, 1).findViewById(R.id.title)));

        // No row was inserted for this serie, so the click creates one with type "serie" and
        // section "2".
        detail.findViewById(R.id.myList).performClick();
        assertTrue(vodDao.select(21, "serie", "2").isMylist());

        row(seasons, 0).findViewById(R.id.title).performClick();
        Intent season = started();
        assertEquals(EpisodesListActivity.class.getName(), season.getComponent().getClassName());
        // The season screen receives the detail's section, its "Logo" as sectionLogo, season 1
        // from the first row, and the serie's title and id.
        assertEquals("2 logo.png 1 Harbour Lights 21", season.getStringExtra("section") + " " + season.getStringExtra("sectionLogo")
                + " " + season.getIntExtra("season", 0) + " " + season.getStringExtra("serieTitle") + " " + season.getIntExtra("serieID", 0));
    }

    @Test
    public void seasonListsItsEpisodesAndMarksTheWatchedOnes() throws Exception {
        // Episode 2102 is stored as watched, which is what the eye icon reflects.
        AppDatabase.getAppDatabase(Screens.signedIn()).vodDao().insert(new VOD(2102, "episode", "2", "Arrival", "", 0, true, false));
        EpisodesListActivity season = seasonOne();
        final RecyclerView episodes = season.findViewById(R.id.recycler_view);
        // Three rows: a season trailer first, then the episodes.
        until(() -> shown(episodes, 3));
        assertEquals("Harbour Lights Season 1", text(season, R.id.title) + " " + text(season, R.id.info));
        assertEquals("Season trailer", text(row(episodes, 0).findViewById(R.id.title)));
        assertEquals("Episode 1 : Arrival", text(row(episodes, 1).findViewById(R.id.title)));
        // The trailer row and the episode without a watched row hide the eye; only episode 2102
        // shows it.
        assertEquals(View.GONE, row(episodes, 0).findViewById(R.id.eyewatched).getVisibility());
        assertEquals(View.VISIBLE, row(episodes, 1).findViewById(R.id.eyewatched).getVisibility());
        assertEquals(View.GONE, rebound(episodes, 1, 2).findViewById(R.id.eyewatched).getVisibility());
    }

    /**
     * Fills the newest dialog, checks its message, then presses OK. Idling the main looper runs
     * the work the click posted. The dialog is returned so callers can wait for a newer one to
     * replace it.
     */
    private static AlertDialog signIn(String message, String user, String password, boolean remember) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog.findViewById(R.id.message)));
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.remembercheck)).setChecked(remember);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void episodeAsksForTheSectionsSignInAndRemembersIt() throws Exception {
        // The remembered section user is read back from the player's preferences file.
        SharedPreferences prefs = Screens.signedIn().getSharedPreferences(PlayerActivity.prefsName, 0);
        final RecyclerView episodes = seasonOne().findViewById(R.id.recycler_view);
        until(() -> shown(episodes, 3));
        // Row 2 is episode 2103, which opens a sign-in prompt instead of playing.
        row(episodes, 2).findViewById(R.id.title).performClick();
        // Empty fields bring back a prompt saying "Please fill in all fields.", which the next
        // call asserts.
        AlertDialog first = signIn("Enter your Series user name and password.", "", "", false);
        AlertDialog again = signIn("Please fill in all fields.", "vod", "0000", false);
        // The wrong password is checked remotely, so the test waits until a newer dialog replaces
        // this one before answering it.
        until(() -> ShadowDialog.getLatestDialog() != again);
        // The correct password, with remember checked, lets the episode play.
        signIn("Wrong user name or password for Series.", "vod", "1234", true);
        assertNotSame(first, again);

        Intent play = started();
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("stream").endsWith("/media/episode-2103/master.m3u8"));
        // The player gets position 2 in a list of three rows, trailer included, so it can move on
        // to a next episode.
        assertEquals("episode 2 3", play.getStringExtra("type") + " " + play.getIntExtra("episodePosition", -1) + " "
                + ((List) play.getSerializableExtra("episodesList")).size());
        // serieTitle is the prefix the episode titles are built on.
        assertEquals("Harbour Lights , Season 1 , ", play.getStringExtra("serieTitle"));
        // The accepted user is stored under a key that ends in the section id, here "2".
        assertEquals("vod", prefs.getString("vod_user_2", null));

        // The newest dialog is kept so that assertSame below proves the next play opened none.
        final AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
        final RecyclerView next = seasonOne().findViewById(R.id.recycler_view);
        until(() -> shown(next, 3));
        row(next, 1).findViewById(R.id.title).performClick();
        Intent episodeOne = started();
        assertTrue(episodeOne.getStringExtra("stream").endsWith("/media/episode-2102/master.m3u8"));
        // The title is serieTitle followed by the row's label.
        assertEquals("Harbour Lights , Season 1 , Episode 1 : Arrival", episodeOne.getStringExtra("title"));
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void movieOfASectionWithUsersAsksForItsSignInAndRemembersIt() throws Exception {
        Screens.signedIn();
        // Section "4" asks for its own Premium sign-in before the movie plays.
        MovieDetailActivity detail = movie("4", 14, "Night Shift");
        until(() -> detail.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.play).performClick();
        AlertDialog wrong = signIn("Enter your Premium user name and password.", "vip", "0000", true);
        until(() -> ShadowDialog.getLatestDialog() != wrong);
        // A refused password starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        signIn("Wrong user name or password for Premium.", "vip", "5678", true);
        assertTrue(started().getStringExtra("stream").endsWith("/media/movie-14/master.m3u8"));

        final AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new detail screen for the same movie plays at once, since the sign-in was remembered.
        MovieDetailActivity again = movie("4", 14, "Night Shift");
        until(() -> again.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.play).performClick();
        assertTrue(started().getStringExtra("stream").endsWith("/media/movie-14/master.m3u8"));
        assertSame(last, ShadowDialog.getLatestDialog());
    }
}
