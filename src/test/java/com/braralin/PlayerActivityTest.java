/*
 * Exercises the live TV screen against the server behind StandIn. start builds PlayerActivity with
 * the "s" extra and waits until the channel list has an adapter and ExoPlayer is ready, and setUp
 * puts every test in that state. The tests cover channel switching and the remembered last
 * channel, the now/next info bar and EpgDAO's time bounds, ad slots and layout, the menu dialogs,
 * and the bandwidth gauge. They also cover fingerprint and notification display, the double
 * back-press exit, and master/slave pairing by QR code and UDP. The MQTT tests reuse start and
 * text.
 */
package com.braralin;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braralin.gauge.GaugeService;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.localDB.EPG;
import com.braralin.localDB.EpgDAO;
import com.braralin.objects.Channel;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.braralin.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * The titles the test expects the guide to cycle through, one per half-hour slot, in this
     * order.
     */
    static final String[] NEWS = {"Morning News", "World Report", "Business Today", "Weather"};

    Application app;
    ActivityController<PlayerActivity> controller;
    PlayerActivity activity;

    /** Starts the live screen as SplashScreen.launchPlayer does and waits for the channel to play. */
    static ActivityController<PlayerActivity> start(Application app, String slaves) throws Exception {
        // Built with setup(), so create, start and resume have all run before polling begins.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("s", slaves)).setup();
        final PlayerActivity a = c.get();
        waitFor(() -> ((ListView) a.findViewById(R.id.chList)).getAdapter() != null && playing(a));
        return c;
    }

    static boolean playing(PlayerActivity a) {
        // STATE_READY means ExoPlayer can play from its buffer, and these tests use it as proof
        // that the channel is playing.
        return ((SimpleExoPlayerView) a.findViewById(R.id.SimpleExoPlayerView)).getPlayer().getPlaybackState() == ExoPlayer.STATE_READY;
    }

    static String text(PlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        app = StandIn.signedIn();
        controller = start(app, "2");
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void channelListPlaysFirstTappedAndLastChannel() throws Exception {
        ListView list = activity.findViewById(R.id.chList);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("101", text(activity, R.id.infoNumber));
        assertEquals("Terra News", text(activity, R.id.infoName));

        // Selects the third entry by position and id, as a tap on it would.
        list.performItemClick(null, 2, 2);
        waitFor(() -> playing(activity));
        assertEquals("Terra Movies", text(activity, R.id.infoName));

        assertFalse(activity.gotoChannelID(99));
        assertEquals("Terra Movies", text(activity, R.id.infoName));
        assertTrue(playing(activity));

        controller.pause().stop().destroy();
        // A fresh activity started the same way opens on Terra Movies, so the last played channel
        // outlives the activity.
        controller = start(app, "2");
        assertEquals("Terra Movies", text(controller.get(), R.id.infoName));
    }

    @Test
    public void infoBarShowsNowAndNextAsSoonAsTheGuideIsIn() throws Exception {
        waitFor(() -> AppDatabase.getAppDatabase(app).epgDao().countEPGs() > 0);
        // The start's inserts run on AsyncTask's serial executor: this waits for their end.
        CountDownLatch inserted = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(inserted::countDown);
        assertTrue(inserted.await(10, TimeUnit.SECONDS));
        // As at the start: the guide is empty while the channel starts, and its rows come in later.
        DatabaseInitializer.updateEPG(AppDatabase.getAppDatabase(app), activity);
        ((ListView) activity.findViewById(R.id.chList)).performItemClick(null, 0, 0);
        assertEquals("", text(activity, R.id.infoNow));
        // Half-hour slot index from epoch seconds. For example, at 5400 s, 5400 / 1800 = 3, so
        // "now" must end in NEWS[3] "Weather" and "next" in NEWS[0] "Morning News". Each title is
        // preceded by two spaces.
        long slot = System.currentTimeMillis() / 1000 / 1800;
        waitFor(() -> text(activity, R.id.infoNow).endsWith("  " + NEWS[(int) (slot % 4)])
                && text(activity, R.id.infoNext).endsWith("  " + NEWS[(int) ((slot + 1) % 4)]));
    }

    @Test
    public void epgNowAndNextBounds() {
        EpgDAO dao = AppDatabase.getAppDatabase(app).epgDao();
        // Channel 90 has A and B back to back, and Late starts 48000 s after B ends.
        dao.insertAll(new EPG("A", 90, "1000000000", "1000001000"), new EPG("B", 90, "1000001000", "1000002000"),
                new EPG("Late", 90, "1000050000", "1000051000"));
        assertEquals("A", dao.findNowByChannel(90, 1000000500).getProgram());
        // Both bounds of "now" are strict. At A's start nothing matches. At 1000001000, A has
        // ended and B has not yet started, so only 1000001001 finds B.
        assertNull(dao.findNowByChannel(90, 1000000000));
        assertNull(dao.findNowByChannel(90, 1000001000));
        assertEquals("B", dao.findNowByChannel(90, 1000001000 + 1).getProgram());
        assertEquals("B", dao.findNextByChannel(90, 1000000500).getProgram());
        // "Next" needs a start strictly after the given time. At 1000001000, B no longer counts,
        // and Late, 49000 s ahead, is beyond the lookahead.
        assertNull(dao.findNextByChannel(90, 1000001000));
        // Pins the lookahead boundary: a start 43399 s ahead is found, and one 43400 s ahead is
        // not.
        assertEquals("Late", dao.findNextByChannel(90, 1000050000 - 43399).getProgram());
        assertNull(dao.findNextByChannel(90, 1000050000 - 43400));
    }

    @Test
    public void adsFillTheEightSlots() throws Exception {
        waitFor(() -> activity.findViewById(R.id.adTopRight).getVisibility() == View.VISIBLE);
        // Once the top-right slot is visible, the three other corner slots must be visible too.
        for (int id : new int[]{R.id.adTopLeft, R.id.adBottomRight, R.id.adBottomLeft}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Widths are set in pixels converted from dp, so they are compared with dpToPx at this
        // activity's density.
        assertEquals(DatabaseInitializer.dpToPx(300, activity), activity.findViewById(R.id.adUnderMenu).getLayoutParams().width);
        assertEquals(DatabaseInitializer.dpToPx(500, activity), activity.findViewById(R.id.adInsideChList).getLayoutParams().width);
        // These two slots are checked by their drawable rather than visibility, so the test waits
        // for the images to load.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.watermark)).getDrawable() != null
                && ((ImageView) activity.findViewById(R.id.adAboveInfoBar)).getDrawable() != null);
        ViewGroup root = activity.findViewById(R.id.playerRoot);
        // Later children draw over earlier ones, so adTopLeft must come after the channel list
        // panel to appear on top of it.
        assertTrue(root.indexOfChild(activity.findViewById(R.id.adTopLeft)) > root.indexOfChild(activity.findViewById(R.id.chListPanel)));
    }

    @Test
    public void menuShowsWithoutTheUnderMenuAd() throws Exception {
        JsonObject data = JsonParser.parseReader(Files.newBufferedReader(Paths.get("stubs/server/data.json"))).getAsJsonObject();
        // Drops the fifth ad from a copy of the server data; the test expects that ad to fill the
        // under-menu slot.
        data.getAsJsonArray("ads").remove(4);
        File noUnderMenuAd = File.createTempFile("data", ".json");
        Files.write(noUnderMenuAd.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        controller.pause().stop().destroy();
        // The server is stopped, pointed at the edited copy through the system property, and
        // started again before the player is started.
        StandIn.stop();
        System.setProperty("stubserver.data", noUnderMenuAd.getPath());
        try {
            StandIn.server();
            controller = start(app, "2");
            activity = controller.get();
            waitFor(() -> activity.findViewById(R.id.adTopRight).getVisibility() == View.VISIBLE);
            // Running pending main-looper work lets layout settle before any width is read.
            shadowOf(getMainLooper()).idle();
            assertEquals(0, activity.findViewById(R.id.adUnderMenu).getWidth());
            for (int id : new int[]{R.id.menuVod, R.id.menuCatchUp, R.id.menuEpg, R.id.menuBouquets, R.id.menuAddSlave}) {
                assertTrue(activity.findViewById(id).getWidth() > 0);
            }
        } finally {
            System.clearProperty("stubserver.data");
            // Restarted without the property so that later tests get the full data again.
            StandIn.stop();
            StandIn.server();
        }
    }

    @Test
    public void programmeGuideDialogShowsDaysTimesAndDescription() throws Exception {
        activity.findViewById(R.id.menuEpg).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terra News", shadowOf(dialog).getTitle().toString());
        ListView list = dialog.getListView();
        // Row 0 is a day header, a weekday name with a dd/MM/yyyy date, and its start time is
        // hidden. Row 1 is a programme with an HH:MM start.
        View day = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) day.findViewById(R.id.title)).getText().toString().matches("\\w+day \\d\\d/\\d\\d/\\d{4}"));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, day.findViewById(R.id.start).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.start)).getText().toString().matches("\\d\\d:\\d\\d"));
        // Tapping a programme row reveals its description.
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.description).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.description)).getText().toString().endsWith("on Terra News."));
    }

    @Test
    public void bouquetFilterShowsItsChannelsOrAll() throws Exception {
        ListView list = activity.findViewById(R.id.chList);
        pickBouquet(2);
        // Bouquet item 2, Entertainment, holds two channels, and item 0, All, brings back all
        // four.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Terra Movies", ((Channel) list.getAdapter().getItem(0)).getChannelName());
        assertEquals("Terra Kids", ((Channel) list.getAdapter().getItem(1)).getChannelName());
        pickBouquet(0);
        assertEquals(4, list.getAdapter().getCount());
    }

    void pickBouquet(int item) throws Exception {
        // Clearing the latest dialog first makes waitFor wait for this menu's dialog rather than a
        // leftover one.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.menuBouquets).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("All", shadowOf(dialog).getItems()[0].toString());
        assertEquals("Entertainment", shadowOf(dialog).getItems()[2].toString());
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void bandwidthGaugeShowsMbps() {
        Intent gauge = shadowOf(app).getNextStartedService();
        // Started services come back in start order, and entries are skipped until the
        // GaugeService intent appears.
        while (!gauge.getComponent().getClassName().equals(GaugeService.class.getName())) {
            gauge = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(GaugeService.class, gauge).create().startCommand(0, 1);
        // Three seconds of looper time let the gauge's timed work run and write the bandwidth
        // text.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(activity, R.id.bandwidth).matches("\\d+\\.\\d\\d Mbps"));
    }

    @Test
    public void menuOpensVideoOnDemandAndCatchUp() {
        activity.findViewById(R.id.menuVod).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.menuCatchUp).performClick();
        assertEquals(CatchUpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fingerprintNotificationVisibilityAndBackTwice() throws Exception {
        // The static showFP and showNotfication calls act on the activity while this flag marks it
        // visible.
        assertTrue(PlayerActivity.isVisible);
        PlayerActivity.showFP(new JSONArray("[{\"type\":\"accountplain\"}]"), "123456", StandIn.MAC);
        // idle runs any work showFP posted to the main looper before fptext is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fptext).getVisibility());
        assertEquals("123456", text(activity, R.id.fptext));
        PlayerActivity.showNotfication(new JSONArray("[{\"title\":\"T\",\"text\":\"Msg\"}]"));
        assertEquals("T", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        controller.pause();
        assertFalse(PlayerActivity.isVisible);
        controller.resume();

        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // The first press only shows the toast. After 2100 ms the window has passed, so the next
        // press counts as a first press again and the activity stays. An immediate third press
        // then finishes it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void masterShowsSlaveQrAndAnswersSlavesOfItsAccount() throws Exception {
        // With slaves "2" the Add slave item is visible, and with "" it is hidden, as checked at
        // the end.
        View addSlave = activity.findViewById(R.id.menuAddSlave);
        assertEquals(View.VISIBLE, addSlave.getVisibility());
        addSlave.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ImageView qr = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells ZXing the image holds nothing but the code, so it does not search for
        // it. The decoded text is a slave token that checkauth must accept through its s
        // parameter.
        String slaveToken = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        assertTrue(checkAuth("&s=" + slaveToken).contains("\"authenticated\":\"1\""));

        // Every UDP message and the reply start with hash512 of the preferences name.
        String secret = SplashScreen.hash512(PlayerActivity.prefsName);
        try (DatagramSocket sender = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
             DatagramSocket slave = new DatagramSocket(null)) {
            // The slave's port is the responder's: connected to it, this socket gets only its replies.
            slave.setReuseAddress(true);
            slave.bind(new InetSocketAddress("127.0.0.1", 56789));
            slave.connect(new InetSocketAddress("127.0.0.1", 56789));
            slave.setSoTimeout(10000);
            for (String account : new String[]{"777777", "123456"}) {
                // A request is the prefix, "S", the hash of an account, and "A". The request for a
                // foreign account is sent first, then the one for 123456.
                byte[] msg = (secret + "S" + SplashScreen.hash512(account) + "A").getBytes();
                sender.send(new DatagramPacket(msg, msg.length, new InetSocketAddress("127.0.0.1", 56789)));
            }
            DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
            slave.receive(packet);
            String reply = new String(packet.getData(), 0, packet.getLength());
            // The reply is 258 characters: 129 for the prefix and "M", 128 for the token, then
            // "A". That is why substring(129, 257) cuts out exactly the token.
            assertEquals(258, reply.length());
            assertTrue(reply.startsWith(secret + "M") && reply.endsWith("A"));
            // The cut-out token must pass checkauth as a master token through its ms parameter.
            assertTrue(checkAuth("&ms=" + reply.substring(129, 257)).contains("\"authenticated\":\"1\""));
            slave.setSoTimeout(500);
            try {
                // A second reply within 500 ms could only be an answer to the foreign account.
                slave.receive(packet);
                fail("answered a slave of another account");
            } catch (SocketTimeoutException expected) {
            }
        }

        // Started with an empty slaves extra to check that the pairing menu item is hidden.
        ActivityController<PlayerActivity> noSlaves = start(app, "");
        assertEquals(View.GONE, noSlaves.get().findViewById(R.id.menuAddSlave).getVisibility());
        noSlaves.pause().stop().destroy();
    }

    static String checkAuth(String params) throws Exception {
        // ac and u are fixed query values, and params appends the token under test.
        try (InputStream in = new URL(PlayerActivity.clientapiURL + "checkauth.php?ac=123456&u=x" + params).openStream()) {
            // "\\A" matches only at the start of input, so next() returns the whole body as one
            // token; an empty body would make next() throw NoSuchElementException.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }
}
