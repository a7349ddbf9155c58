/*
 * Tests the video-on-demand menu, a section's ListPagerActivity and ListObjectFragment against the
 * server the signed-in app talks to. Each test builds a screen and polls with until for rows to
 * bind. It then checks titles, visibility, the intents a click starts, and how watched and resume
 * data from the local VOD table show in the grids. The search test steps the main looper clock by
 * hand to show that filtering waits for a pause in typing. comedy() hosts the fragment in an empty
 * FragmentActivity so it can be tested without the pager.
 */
package com.braralin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braralin.Adapters.SectionCardAdapter;
import com.braralin.Clips.ArtistsListActivity;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.objects.Genre;
import com.braralin.objects.SectionDataModel;
import com.braralin.objects.Type;
import com.braralin.ui.ListObjectFragment;
import com.braralin.ui.ListPagerActivity;
import com.daimajia.slider.library.SliderLayout;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static com.braralin.Screens.count;
import static com.braralin.Screens.rebound;
import static com.braralin.Screens.row;
import static com.braralin.Screens.shown;
import static com.braralin.Screens.started;
import static com.braralin.Screens.title;
import static com.braralin.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video-on-demand menu, a section's screen (ListPagerActivity) and ListObjectFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h1600dp")
public class VodMenuTest {

    /**
     * Section 1 of movies with hasHome and hasAll set to 1, so the genre strip opens with Home and
     * All; the Logo is passed on to the detail intent.
     */
    private static ListPagerActivity movies() throws Exception {
        Screens.signedIn();
        return Robolectric.buildActivity(ListPagerActivity.class, new Intent().putExtra("Type", "movie")
                .putExtra("section", "1").putExtra("Title", "Movies").putExtra("hasHome", 1).putExtra("hasAll", 1).putExtra("Logo", "logo.png")).setup().get();
    }

    @Test
    public void menuShowsTheSectionsTheirMoreMyListAndBack() throws Exception {
        Screens.signedIn();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView rows = menu.findViewById(R.id.recycler_view);
        // The ad's layout width is set after layout, so a positive width shows it has been sized.
        until(() -> shown(rows, 4));
        until(() -> menu.findViewById(R.id.adVodMenu).getLayoutParams().width > 0);
        assertEquals("Movies", ((TextView) row(rows, 0).findViewById(R.id.itemTitle)).getText().toString());
        // The Movies row's inner list holds three cards.
        assertEquals(3, count((RecyclerView) row(rows, 0).findViewById(R.id.recycler_view_list)));

        // More opens the section's screen with the row's section, type and hasHome.
        row(rows, 0).findViewById(R.id.btnMore).performClick();
        Intent more = started();
        assertEquals(ListPagerActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("1", more.getStringExtra("section"));
        assertEquals("movie", more.getStringExtra("Type"));
        assertEquals(1, more.getIntExtra("hasHome", 0));
        // A separate adapter outside the menu, given two models that differ only in their numeric
        // fields and titles; the row bound for position 1 shows More.
        RecyclerView sections = new RecyclerView(menu);
        sections.setAdapter(new SectionCardAdapter(menu, new ArrayList<>(Arrays.asList(new SectionDataModel("5", "Soon", "movie", new ArrayList<Type>(), 0, 0, 1, ""),
                new SectionDataModel("1", "Movies", "movie", new ArrayList<Type>(), 1, 1, 1, "")))));
        assertEquals(View.VISIBLE, rebound(sections, 0, 1).findViewById(R.id.btnMore).getVisibility());
        // Row 2's More opens the artists list instead of a section screen.
        row(rows, 2).findViewById(R.id.btnMore).performClick();
        assertEquals(ArtistsListActivity.class.getName(), started().getComponent().getClassName());
        // My List opens a section screen with section "MyList" and title "My List".
        menu.findViewById(R.id.myList).performClick();
        Intent myList = started();
        assertEquals("MyList", myList.getStringExtra("section"));
        assertEquals("My List", myList.getStringExtra("Title"));
        menu.findViewById(R.id.back).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void genreStripStartsWithHomeAndAllAndHomeShowsTheSlider() throws Exception {
        ListPagerActivity pager = movies();
        final RecyclerView strip = pager.findViewById(R.id.recycler_view);
        final SliderLayout slider = pager.findViewById(R.id.image_slider);
        // The slider gains slides only after its images load, so slides() is polled together with
        // the strip and the slider's visibility.
        until(() -> shown(strip, 4) && slider.getVisibility() == View.VISIBLE && slides(slider));
        String[] titles = {"Home", "All", "Action", "Comedy"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) row(strip, i).findViewById(R.id.title)).getText().toString());
        }
        // The current slide is the home image for item 11.
        assertTrue(slider.getCurrentSlider().getUrl().endsWith("/img/home-11.png"));
        // While Home is selected the detail grid stays hidden.
        assertEquals(View.GONE, pager.findViewById(R.id.recycler_view_detail).getVisibility());
    }

    /**
     * Turns a RuntimeException from getCurrentSlider into false so until keeps polling instead of
     * failing.
     */
    private static boolean slides(SliderLayout slider) {
        try {
            return slider.getCurrentSlider() != null;
        } catch (RuntimeException noSlidesYet) {
            return false;
        }
    }

    @Test
    public void pickedGenreListsItsItemsWithWatchedAndResumeFromTheVodTable() throws Exception {
        ListPagerActivity pager = movies();
        // The row is written after the screen is built but before a genre is picked; the grid
        // reads it when its cards bind.
        AppDatabase.getAppDatabase(pager).vodDao().insert(new VOD(11, "movie", "1", "River Run", "", 5000, true, false));
        final RecyclerView strip = pager.findViewById(R.id.recycler_view);
        final RecyclerView grid = pager.findViewById(R.id.recycler_view_detail);
        until(() -> shown(strip, 4));
        // Row 2 of the strip is Action, after Home and All.
        row(strip, 2).performClick();
        until(() -> shown(grid, 2) && grid.getVisibility() == View.VISIBLE);
        assertEquals("River Run", title(row(grid, 0)));
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.eyewatched).getVisibility());
        // Position 1 has no VOD row, so its eye is hidden.
        assertEquals(View.GONE, rebound(grid, 0, 1).findViewById(R.id.eyewatched).getVisibility());
        row(grid, 0).performClick();
        Intent detail = started();
        assertEquals("logo.png", detail.getStringExtra("Logo"));
        // The detail intent carries the item as Type JSON with the stored resume time of 5000
        // copied in.
        assertEquals(5000, new Gson().fromJson(detail.getStringExtra("movie"), Type.class).getResumeTime());
    }

    @Test
    public void searchFiltersTheItemsAfterAOneSecondPause() throws Exception {
        ListPagerActivity pager = movies();
        final RecyclerView strip = pager.findViewById(R.id.recycler_view);
        final RecyclerView grid = pager.findViewById(R.id.recycler_view_detail);
        until(() -> shown(strip, 4));
        // All lists every item in the section, three here.
        row(strip, 1).performClick();
        until(() -> count(grid) == 3);
        ((EditText) pager.findViewById(R.id.action_search)).setText("HEIST");
        // 900 ms on the looper clock is under the one-second pause, so no filter may have run yet;
        // the sleep and the second idle let any work posted from another thread land before the
        // count is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, count(grid));
        // Once the pause passes, "HEIST" matches "Heist Hour" regardless of case.
        until(() -> shown(grid, 1));
        assertEquals("Heist Hour", title(row(grid, 0)));
    }

    @Test
    public void myListShowsTheSavedItemsAndALongPressRemovesOne() throws Exception {
        AppDatabase db = AppDatabase.getAppDatabase(Screens.signedIn());
        // Two rows have My List set and one does not, so the grid shows two cards.
        db.vodDao().insert(new VOD(11, "movie", "1", "River Run", "", 70, true, true),
                new VOD(21, "serie", "2", "Harbour Lights", "", 0, false, true),
                new VOD(12, "movie", "1", "Second Helping", "", 30, false, false));
        ListPagerActivity pager = Robolectric.buildActivity(ListPagerActivity.class,
                new Intent().putExtra("section", "MyList").putExtra("Title", "My List")).setup().get();
        final RecyclerView grid = pager.findViewById(R.id.recycler_view_detail);
        until(() -> shown(grid, 2));
        // The My List screen hides the search field.
        assertEquals(View.GONE, pager.findViewById(R.id.action_search).getVisibility());
        assertEquals("River Run", title(row(grid, 0)));

        // A long press asks for confirmation; OK removes the item.
        row(grid, 0).performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        until(() -> shown(grid, 1));
        assertEquals("Removed from My List", ShadowToast.getTextOfLatestToast());
        // The row stays with the flag cleared and its resume time of 70 kept; the grid moves on to
        // Harbour Lights.
        VOD removed = db.vodDao().select(11, "movie");
        assertFalse(removed.isMylist());
        assertEquals(70, removed.getResumeTime());
        assertEquals("Harbour Lights", title(row(grid, 0)));
    }

    /**
     * Hosts the fragment alone for the Comedy genre of movie section 1. commitNow adds it at once,
     * so getView is ready when this returns.
     */
    private static ListObjectFragment comedy() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListObjectFragment fragment = new ListObjectFragment();
        Bundle arguments = new Bundle();
        arguments.putString("genre", new Gson().toJson(new Genre("Comedy", 2)));
        arguments.putString("Type", "movie");
        arguments.putString("section", "1");
        fragment.setArguments(arguments);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void sectionScreenAndFragmentShowNothingWhenTheServerRefusesTheAccount() throws Exception {
        // account_hash is overwritten before either list loads.
        Screens.signedIn().getSharedPreferences(PlayerActivity.prefsName, 0).edit().putString("account_hash", "654321").commit();
        ListPagerActivity pager = Robolectric.buildActivity(ListPagerActivity.class, new Intent().putExtra("Type", "movie")
                .putExtra("section", "1").putExtra("Title", "Movies").putExtra("hasHome", 1).putExtra("hasAll", 1)).setup().get();
        ListObjectFragment fragment = comedy();
        // There is no state change to wait for, so the test waits a fixed two seconds and then
        // expects both lists to be empty.
        long end = System.currentTimeMillis() + 2000;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(0, count((RecyclerView) pager.findViewById(R.id.recycler_view)));
        assertEquals(0, count((RecyclerView) fragment.getView().findViewById(R.id.recycler_view)));
    }

    @Test
    public void listObjectFragmentFillsItsGridAndSearches() throws Exception {
        Screens.signedIn();
        ListObjectFragment fragment = comedy();
        final RecyclerView grid = fragment.getView().findViewById(R.id.recycler_view);
        until(() -> shown(grid, 2));
        assertEquals("Second Helping", title(row(grid, 0)));
        // The query is passed straight to the fragment's listener; the test polls until the grid
        // narrows to one card.
        fragment.onQueryTextChange("heist");
        until(() -> shown(grid, 1));
        assertEquals("Heist Hour", title(row(grid, 0)));
    }
}
