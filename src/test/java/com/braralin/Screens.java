package com.braralin;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.braralin.localDB.AppDatabase;
import com.braralin.objects.Type;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the video-on-demand tests share: the account signed in on the stand-in with an empty vod
 * table, waiting for answers, a list's rows, the screen the app started, touches.
 */
final class Screens {

    /**
     * StandIn.signedIn() writes the account prefs. Emptying the vod table keeps rows from an
     * earlier test in the same database out of this test's counts.
     */
    static Application signedIn() throws Exception {
        Application app = StandIn.signedIn();
        AppDatabase.getAppDatabase(app).vodDao().clearAll();
        return app;
    }

    /** Runs the main looper until the condition holds, at most about 10 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Each step sleeps 10 ms so answers from other threads can arrive, then moves the looper
        // clock 10 ms. 1000 steps give about 10 s of each.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Rechecked after the loop, so running out of steps fails here instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    static int count(RecyclerView list) {
        // Gives -1 without an adapter, so shown(list, 0) stays false until an adapter is set.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The list shows n rows, laid out since its last change. */
    static boolean shown(RecyclerView list, int n) {
        // The adapter count runs ahead of the screen. Children match only once pending updates are
        // applied and layout has run. getChildCount counts attached rows only, so all n must fit
        // on screen.
        return count(list) == n && !list.hasPendingAdapterUpdates() && !list.isLayoutRequested() && list.getChildCount() == n;
    }

    static View row(RecyclerView list, int position) {
        // The holder is null for a position not laid out yet, so call this after shown().
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A row bound to position from, then reused for position to, as a scrolled list does. */
    static View rebound(RecyclerView list, int from, int to) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is made outside the list, so no layout is needed. The second bind must
        // overwrite whatever the first left on the view.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(from));
        adapter.bindViewHolder(holder, from);
        adapter.bindViewHolder(holder, to);
        return holder.itemView;
    }

    /** The text of a card (CustomCardAdapter). */
    static String title(View card) {
        return ((TextView) card.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The next screen the app started, once it has started one. */
    static Intent started() throws InterruptedException {
        // Peek, not get, while waiting, so the intent is still there to be taken here. Taking it
        // lets the next call see the following one.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** An item as CustomCardAdapter hands it on (JSON). */
    static String item(String type, String section, int id, String title) {
        return new Gson().toJson(new Type(type, section, id, title, "", false, 0, false));
    }

    static void touch(RecyclerView list, View child, int action, long downTime) {
        // The centre of the child in list coordinates. A child at left 0, width 200, top 100,
        // height 50 is touched at (100, 125). Pass one downTime for all events of a gesture.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f, 0);
        list.dispatchTouchEvent(e);
        // obtain() takes the event from a pool, so it goes back once dispatched.
        e.recycle();
    }
}
