/*
 * Drives the music-clip screens under Robolectric after Screens.signedIn: the artist grid, one
 * artist's clip grid, and a RecyclerTouchListener attached to that grid. Each test reads the
 * Intent the app tries to start, through Screens.started, instead of running the next screen.
 * Touches go through Screens.touch with an explicit down time, so the looper time that passes
 * between down and up decides whether a gesture is a tap or a long press.
 */
package com.braralin;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.braralin.Adapters.RecyclerTouchListener;
import com.braralin.Clips.ArtistsListActivity;
import com.braralin.Clips.SongsListActivity;
import com.braralin.objects.Type;
import com.braralin.player.VodPlayerActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.braralin.Screens.row;
import static com.braralin.Screens.shown;
import static com.braralin.Screens.started;
import static com.braralin.Screens.title;
import static com.braralin.Screens.touch;
import static com.braralin.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Music clips: the artists, an artist's clips, and the touch listener that plays them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h1600dp")
public class ClipsTest {

    /**
     * Opens the clip list as the artist grid would, with the artist as an extra, and returns its
     * RecyclerView only once two rows are shown, so callers can index rows 0 and 1 without getting
     * a null child.
     */
    private static RecyclerView clipsOfTheTidals() throws Exception {
        Screens.signedIn();
        final RecyclerView grid = Robolectric.buildActivity(SongsListActivity.class, new Intent()
                .putExtra("artist", Screens.item("music", "3", 31, "The Tidals"))).setup().get().findViewById(R.id.recycler_view);
        until(() -> shown(grid, 2));
        return grid;
    }

    /**
     * Down and up share one down time and no looper time passes between them, so the gesture reads
     * as a tap and never as a long press.
     */
    private static void tap(RecyclerView grid, View child) {
        long down = SystemClock.uptimeMillis();
        touch(grid, child, MotionEvent.ACTION_DOWN, down);
        touch(grid, child, MotionEvent.ACTION_UP, down);
    }

    @Test
    public void artistsGridOpensAnArtistsClips() throws Exception {
        Screens.signedIn();
        // The grid fills asynchronously, so until polls until row(grid, 1) exists before it is
        // read.
        final RecyclerView grid = Robolectric.buildActivity(ArtistsListActivity.class).setup().get().findViewById(R.id.recycler_view);
        until(() -> shown(grid, 2));
        assertEquals("Mira Sol", title(row(grid, 1)));
        row(grid, 0).performClick();
        Intent songs = started();
        assertEquals(SongsListActivity.class.getName(), songs.getComponent().getClassName());
        // The artist travels as a JSON string of Type, so decoding it with Gson checks the extra's
        // shape as well as its id, type and title.
        Type artist = new Gson().fromJson(songs.getStringExtra("artist"), Type.class);
        assertEquals("31 music The Tidals", artist.getId() + " " + artist.getType() + " " + artist.getTitle());
    }

    @Test
    public void clipsGridPlaysTheTappedClip() throws Exception {
        RecyclerView grid = clipsOfTheTidals();
        assertEquals("Blue Morning", title(row(grid, 0)));
        // Tapping the second row rather than the first shows that the played clip follows the
        // touched position.
        tap(grid, row(grid, 1));
        Intent play = started();
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("stream").endsWith("/media/clip-3102/master.m3u8"));
        // getIntExtra falls back to 0, so a missing id would read "clip 0" and fail here.
        assertEquals("Harbour Song clip 3102 HLS", play.getStringExtra("title") + " " + play.getStringExtra("type") + " "
                + play.getIntExtra("id", 0) + " " + play.getStringExtra("streamType"));
    }

    @Test
    public void touchListenerReportsATapAndALongPressOnAChild() throws Exception {
        final RecyclerView grid = clipsOfTheTidals();
        final List<String> seen = new ArrayList<>();
        grid.addOnItemTouchListener(new RecyclerTouchListener(grid.getContext(), grid, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Records the position and whether the reported view is the row at that position,
                // so a mismatched child shows up as false.
                seen.add("tap " + position + " " + (view == row(grid, position)));
            }

            @Override
            public void onLongClick(View view, int position) {
                seen.add("long " + position + " " + (view == row(grid, position)));
            }
        }));
        tap(grid, row(grid, 1));
        long down = SystemClock.uptimeMillis();
        touch(grid, row(grid, 0), MotionEvent.ACTION_DOWN, down);
        // Advances the looper clock past the platform long-press timeout, with 200 ms to spare,
        // while the finger is still down, so the long-press callback fires before the up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(grid, row(grid, 0), MotionEvent.ACTION_UP, down);
        // The exact list also proves that the up after the long press adds no tap for row 0.
        assertEquals(Arrays.asList("tap 1 true", "long 0 true"), seen);
    }
}
