/*
 * Robolectric tests of CatchUpActivity on an app signed in by StandIn. They cover the channel list
 * dialog and menu ad, the retry dialog when the server does not answer, and the date-time picker's
 * wrapping and bounds. They also cover the checks on a chosen range, and playing and downloading
 * an archive. Each test opens the activity through open(), and ranges are set only by pressing the
 * picker's own buttons, so the dialog's arithmetic is what gets tested. Tests that call
 * StandIn.stop() call StandIn.server() in finally, so later tests find it answering again.
 */
package com.braralin;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.braralin.player.CatchUpPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static com.braralin.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatchUpActivityTest {
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = StandIn.signedIn();
    }

    /** Opened as PlayerActivity's menu opens it, once the channel list (or the failure dialog) is in. */
    private CatchUpActivity open() throws InterruptedException {
        CatchUpActivity activity = Robolectric.buildActivity(CatchUpActivity.class, new Intent(app, CatchUpActivity.class)).setup().get();
        // The reflection reads the activity's private field by the name
        // "CatchUpChannelsListDialog", so renaming that field breaks every test. An alert counts
        // too, so a failed load also ends the wait.
        waitFor(() -> ReflectionHelpers.getField(activity, "CatchUpChannelsListDialog") != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    private static void click(Dialog dialog, int id, int times) {
        for (int i = 0; i < times; i++) {
            dialog.findViewById(id).performClick();
        }
    }

    private static int value(Dialog dialog, int id) {
        // Parses the shown text, so a field showing anything but digits throws
        // NumberFormatException.
        return Integer.parseInt(((TextView) dialog.findViewById(id)).getText().toString());
    }

    /** Presses an up button until the field shows the value (at most 60 presses). */
    private static void set(Dialog dialog, int id, int upId, int target) {
        // The cap of 60 covers the longest cycle, minutes 0 to 59. Without it the loop would never
        // stop on a target the field cannot reach, such as day 31 in a shorter month.
        for (int i = 0; i < 60 && value(dialog, id) != target; i++) {
            click(dialog, upId, 1);
        }
    }

    private static AlertDialog picker(CatchUpActivity activity, int button) {
        activity.findViewById(button).performClick();
        // This is the picker only when the button opens an AlertDialog; otherwise it is whatever
        // alert was shown last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Sets the start or end picker to the minute of c with its buttons, then OK. */
    private static void pick(CatchUpActivity activity, int button, Calendar c) {
        AlertDialog dialog = picker(activity, button);
        // The year is only moved down, so c must not be later than the shown year; a negative
        // difference clicks zero times. Month is set before day because the allowed days depend on
        // the month.
        click(dialog, R.id.yearDown, value(dialog, R.id.year) - c.get(Calendar.YEAR));
        set(dialog, R.id.month, R.id.monthUp, c.get(Calendar.MONTH) + 1);
        set(dialog, R.id.day, R.id.dayUp, c.get(Calendar.DAY_OF_MONTH));
        set(dialog, R.id.hour, R.id.hourUp, c.get(Calendar.HOUR_OF_DAY));
        set(dialog, R.id.minute, R.id.minuteUp, c.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the activity's posted work, so the next step sees the chosen time.
        shadowOf(getMainLooper()).idle();
    }

    private static Calendar minutesAgo(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -minutes);
        // Seconds and milliseconds are zeroed because the picker resolves only to the minute. A
        // negative argument gives the future: minutesAgo(-60) is an hour ahead.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String toastAfter(CatchUpActivity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        // This is null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void channelListDialogAndMenuAd() throws Exception {
        final CatchUpActivity activity = open();
        activity.findViewById(R.id.catchupChannelsListButton).performClick();
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        // Each label is the LCN, five spaces and the name.
        assertArrayEquals(new String[]{"101     Terra News", "102     Terra Sport", "202     Terra Kids"}, shadowOf(channels).getItems());
        shadowOf(channels).clickOnItem(2);
        assertEquals("202     Terra Kids", ((TextView) activity.findViewById(R.id.catchup_channelselectedtitle)).getText().toString());
        // After a channel is chosen, the start field shows "<--".
        assertEquals("<--", ((TextView) activity.findViewById(R.id.catchup_starttext)).getText().toString());
        assertFalse(channels.isShowing());
        // The ad loads off the main thread, so the test waits for it instead of asserting at once.
        waitFor(() -> activity.findViewById(R.id.adCatchUpMenu).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adCatchUpMenu).getVisibility());
    }

    @Test
    public void serverThatDoesNotAnswerOffersRetryAndBack() throws Exception {
        // With the server stopped, the channel request fails and open() returns once the "Not
        // connected" alert is up.
        StandIn.stop();
        try {
            CatchUpActivity activity = open();
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Not connected", shadowOf(failed).getTitle().toString());
            failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button retries, and the failing retry brings up a new alert.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(failed, again);
            assertTrue(again.isShowing());
            // The negative button finishes the activity.
            again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        } finally {
            StandIn.server();
        }
    }

    @Test
    public void screenAnswersWhileTheChannelListLoads() throws Exception {
        StandIn.stop();
        CountDownLatch answer = new CountDownLatch(1);
        URI api = URI.create(PlayerActivity.clientapiURL);
        // This server binds the API's own host and port and holds the channel response until the
        // latch is released, for at most 30 seconds.
        HttpServer slow = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        slow.createContext("/getcatchupchannels.php", exchange -> {
            try {
                answer.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = ("[{\"ID\":1,\"LCN\":101,\"Name\":\"Terra News\",\"Type\":\"HLS\",\"Stream\":\"" + api + "live/ch1/index.m3u8\"}]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            CatchUpActivity activity = Robolectric.buildActivity(CatchUpActivity.class, new Intent(app, CatchUpActivity.class)).setup().get();
            shadowOf(getMainLooper()).idle();
            // the list is still on its way: the buttons that need it wait for it
            activity.findViewById(R.id.catchupChannelsListButton).performClick();
            activity.findViewById(R.id.fabdown).performClick();
            // While the list is loading, neither the list button nor the download button opens a
            // dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            answer.countDown();
            // The list arrives on another thread, so the test keeps pressing the button until the
            // dialog appears.
            waitFor(() -> {
                activity.findViewById(R.id.catchupChannelsListButton).performClick();
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            });
            assertArrayEquals(new String[]{"101     Terra News"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            slow.stop(0);
            StandIn.server();
        }
    }

    @Test
    public void pickerWrapsDaysFollowsMonthLengthsAndBoundsTheYear() throws Exception {
        AlertDialog dialog = picker(open(), R.id.catchupStartButton);
        int year = value(dialog, R.id.year);
        // Moves up to the next multiple of 4 so that February has 29 days. For example, 2025 takes
        // (4 - 1) % 4 = 3 presses to reach 2028, and 2024 takes none.
        click(dialog, R.id.yearUp, (4 - year % 4) % 4);
        set(dialog, R.id.month, R.id.monthUp, 1);
        set(dialog, R.id.day, R.id.dayUp, 1);
        // Day 1 pressed down wraps to 31 in January.
        click(dialog, R.id.dayDown, 1);
        assertEquals(31, value(dialog, R.id.day));
        click(dialog, R.id.dayUp, 1);
        assertEquals(1, value(dialog, R.id.day));
        click(dialog, R.id.dayDown, 1);
        // Moving from January 31 to February clamps the day to 29.
        click(dialog, R.id.monthUp, 1);
        assertEquals(29, value(dialog, R.id.day));
        click(dialog, R.id.dayUp, 1);
        assertEquals(1, value(dialog, R.id.day));
        click(dialog, R.id.dayDown, 1);
        // A year not divisible by 4 clamps February 29 to 28.
        click(dialog, R.id.yearUp, 1);
        assertEquals(28, value(dialog, R.id.day));

        click(dialog, R.id.yearDown, 10);
        // Starting from at most year + 4, ten presses down stop at year - 1, the lowest year the
        // picker allows.
        assertEquals(year - 1, value(dialog, R.id.year));
        // These presses overshoot 2200 by 2, which shows that 2200 is the upper bound.
        click(dialog, R.id.yearUp, 2200 - year + 3);
        assertEquals(2200, value(dialog, R.id.year));

        set(dialog, R.id.hour, R.id.hourUp, 23);
        click(dialog, R.id.hourUp, 1);
        // Hour 23 pressed up wraps to 0.
        assertEquals(0, value(dialog, R.id.hour));
        set(dialog, R.id.minute, R.id.minuteUp, 0);
        click(dialog, R.id.minuteDown, 1);
        // Minute 0 pressed down wraps to 59.
        assertEquals(59, value(dialog, R.id.minute));
        // a long press repeats every 100 ms until the finger lifts
        View hourUp = dialog.findViewById(R.id.hourUp);
        hourUp.performLongClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        hourUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // From hour 0, a second of repeats at 100 ms ends at 10. The idle after ACTION_UP adds no
        // more steps.
        assertEquals(10, value(dialog, R.id.hour));
    }

    @Test
    public void checksBeforePlaying() throws Exception {
        CatchUpActivity activity = open();
        pick(activity, R.id.catchupStartButton, minutesAgo(60));
        pick(activity, R.id.catchupEndButton, minutesAgo(-60));
        // Each of the three ranges is refused with its own toast, and no player is started.
        assertEquals("You cannot watch the future.", toastAfter(activity, R.id.fab));
        // A range starting 8 days ago falls outside the 7-day window.
        pick(activity, R.id.catchupStartButton, minutesAgo(8 * 24 * 60));
        pick(activity, R.id.catchupEndButton, minutesAgo(8 * 24 * 60 - 60));
        assertEquals("You can only watch the last 7 days.", toastAfter(activity, R.id.fab));
        pick(activity, R.id.catchupStartButton, minutesAgo(60));
        // Here the end is an hour before the start.
        pick(activity, R.id.catchupEndButton, minutesAgo(120));
        assertEquals("The end must come after the start.", toastAfter(activity, R.id.fab));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playOpensTheArchiveInTheCatchUpPlayer() throws Exception {
        // The saved resolution cap, 1080, limits which video track is checked by default.
        app.getSharedPreferences(PlayerActivity.prefsName, 0).edit().putInt("userDefaultRes", 1080).commit();
        CatchUpActivity activity = open();
        activity.findViewById(R.id.catchupChannelsListButton).performClick();
        // The second channel is the one whose stream lives under live/ch2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Calendar start = minutesAgo(120);
        pick(activity, R.id.catchupStartButton, start);
        pick(activity, R.id.catchupEndButton, minutesAgo(60));
        activity.findViewById(R.id.fab).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The URL carries the start in epoch seconds and the length in seconds. The
        // 120-to-60-minutes-ago range gives 3600.
        assertEquals(PlayerActivity.clientapiURL + "live/ch2/archive-" + start.getTimeInMillis() / 1000 + "-3600.m3u8", intent.getStringExtra("stream"));
        final CatchUpPlayerActivity player = Robolectric.buildActivity(CatchUpPlayerActivity.class, intent).setup().get();
        // The loading bar turns invisible once the player has its tracks, so the quality dialog is
        // not opened before then.
        waitFor(() -> player.findViewById(R.id.loading_vod_bar).getVisibility() == View.INVISIBLE);
        player.findViewById(R.id.qualityButton).performClick();
        AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
        // The first entry is the default choice, and the others are video heights.
        assertArrayEquals(new String[]{"Default", "360p", "720p"}, shadowOf(quality).getItems());
        // the highest video track under the saved cap
        assertEquals(2, quality.getListView().getCheckedItemPosition());
    }

    @Test
    public void downloadSavesTheArchiveAndCancelClosesTheProgress() throws Exception {
        CatchUpActivity activity = open();
        activity.findViewById(R.id.catchupChannelsListButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Calendar start = minutesAgo(120), end = minutesAgo(60);
        pick(activity, R.id.catchupStartButton, start);
        pick(activity, R.id.catchupEndButton, end);
        activity.findViewById(R.id.fabdown).performClick();
        waitFor(() -> "File downloaded successfully".equals(ShadowToast.getTextOfLatestToast()));

        SimpleDateFormat name = new SimpleDateFormat("dd_MM_yyyy___HH_mm");
        // The channel label's spaces become underscores, so "101     Terra News" becomes
        // "101_____Terra_News", followed by both times in the dd_MM_yyyy___HH_mm pattern.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "101_____Terra_News-CatchUP-" + name.format(start.getTime()) + " - " + name.format(end.getTime()) + ".mp4");
        // An MP4 file starts with a box whose type, "ftyp", sits at bytes 4 to 8.
        assertEquals("ftyp", new String(Files.readAllBytes(file.toPath()), "US-ASCII").substring(4, 8));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        // The positive button of the finished progress dialog closes it.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void downloadOfARangeWithoutArchiveFails() throws Exception {
        CatchUpActivity activity = open();
        // With no channel or range picked, the download ends in the failure toast.
        activity.findViewById(R.id.fabdown).performClick();
        waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }
}
