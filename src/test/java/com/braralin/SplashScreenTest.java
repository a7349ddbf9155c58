/*
 * Drives SplashScreen under Robolectric against the MiddlewareServer from StandIn.server(). Each
 * test first sets that server's clock offset, time-server answers, maintenance mode or app
 * version, then starts the activity. It then asserts the dialogs, toasts, started activities,
 * stored preferences and query parameters the server last received. Waiting goes through dialog(),
 * started() and await(), which step the main looper 50 ms at a time and sleep between steps so
 * answers arriving on other threads get posted. The server object is cached for the whole JVM, so
 * tearDown puts its settings and the default locale back after every test.
 */
package com.braralin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;

import com.braralin.localDB.AppDatabase;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubserver.MiddlewareServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * Robolectric's application for this test, the same one whose preferences SplashScreen writes
     * and whose started-activity queue the helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before any language choice calls Locale.setDefault,
     * so tearDown can restore it.
     */
    private final Locale locale = Locale.getDefault();
    private MiddlewareServer server;

    @Before
    public void setUp() throws Exception {
        // Only the first call starts the server; later tests get the same instance, so any setting
        // a test changes stays until tearDown resets it.
        server = StandIn.server();
        // Granted up front so SplashScreen's permission requests don't halt the flow; the refusal
        // tests deny location again themselves.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Every server setting a test may change is reset here to the value the tests assume when
        // they set nothing: no clock offset, an answering time server, no maintenance, version 47
        // not forced.
        server.setClockOffset(0);
        server.setNtpAnswers(true);
        server.setMaintenance(false);
        server.setAppVersion(47, "4.721-terravision", false);
        Locale.setDefault(locale);
    }

    @Test
    public void languageChoiceIsStoredSetAndSent() throws Exception {
        // Built without start(), so no language is stored and the language list comes up.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The third item; the assertions show it stores "fr" with index 2, sets the default locale
        // and tags the update check's "l" parameter.
        shadowOf(dialog("Select Language")).clickOnItem(2);

        assertEquals("fr", prefs().getString("app_language", null));
        assertEquals(2, prefs().getInt("app_language_index", -1));
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertNotNull(splash.findViewById(R.id.progressBar));
        // Reaching the account-code dialog shows the start went on past the language choice to the
        // update check and sign-in.
        dialog(app.getString(R.string.enteraccountcode));
        assertEquals("fr", server.lastQuery("/checkupdate.php").get("l"));
    }

    @Test
    public void updateCheckOffersASuggestedUpdateAndOpensTheStoreForAForcedOne() throws Exception {
        // A newer version that is not forced: an offer with a choice, unlike the forced one below,
        // which goes straight to the store.
        server.setAppVersion(48, "4.8", false);
        start();
        AlertDialog offer = dialog(app.getString(R.string.updateavailable));
        assertEquals("Version 4.8 is available.", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // later: goes on to sign-in
        dialog(app.getString(R.string.enteraccountcode));

        start();
        dialog(app.getString(R.string.updateavailable)).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // now
        assertEquals("market://details?id=com.braralin", started().getDataString());

        server.setAppVersion(49, "4.9", true);
        start();
        assertEquals("market://details?id=com.braralin", started().getDataString());
    }

    @Test
    public void dateCheckAsksToFixAWrongClockAndGoesOnWithoutATimeServer() throws Exception {
        // Two days, 2 × 86,400,000 ms, between the server's clock and the device's, which
        // SplashScreen reports as a wrong date.
        server.setClockOffset(2 * 86400000L);
        start();
        dialog("Error Device Date & Time");
        server.setClockOffset(0); // the user fixed the clock: the next check goes on
        // Dismissed so the wait for this same title after the next start can't succeed on this
        // older dialog while it is still the latest.
        dialog(app.getString(R.string.enteraccountcode)).dismiss();

        // With the time server silent, the date check only shows a toast and sign-in goes on.
        server.setNtpAnswers(false);
        start();
        await(() -> "Error Device Date & Time".equals(ShadowToast.getTextOfLatestToast()));
        dialog(app.getString(R.string.enteraccountcode));
    }

    @Test
    public void dateFixedInTheSettingsSignsInOnceAndQuitStopsTheChecks() throws Exception {
        server.setClockOffset(2 * 86400000L);
        SplashScreen splash = start();
        // The positive button opens the date settings, and the check keeps repeating while they
        // are open.
        dialog("Error Device Date & Time").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = started();
        assertEquals(Settings.ACTION_DATE_SETTINGS, settings.getAction());
        server.setClockOffset(0); // fixed in the settings, where the repeated check finds it
        AlertDialog code = dialog(app.getString(R.string.enteraccountcode));
        // Coming back from the settings must not run the sign-in again: after two seconds the
        // account-code dialog is still the latest one.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null); // back from the settings
        idle(2);
        assertSame(code, ShadowDialog.getLatestDialog());

        server.setClockOffset(2 * 86400000L);
        // Kept as a controller so this activity can be destroyed after Quit.
        ActivityController<SplashScreen> quit = Robolectric.buildActivity(SplashScreen.class).setup();
        dialog("Error Device Date & Time").getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Quit
        quit.destroy();
        server.setClockOffset(0);
        // Seven seconds with the clock set right: had checks still run, a new dialog would be the
        // latest and showing.
        idle(7);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineStartGoesOnOnceWhenTheNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(cm);
        // A null active network makes the start wait for a connection.
        network.setActiveNetworkInfo(null);
        start();
        AlertDialog waiting = dialog(app.getString(R.string.waitingforconnection) + " ...");
        network.setActiveNetworkInfo(wifi);
        // The same broadcast the platform sends on a network change, delivered to receivers
        // registered on the application.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        dialog(app.getString(R.string.enteraccountcode));
        assertFalse(waiting.isShowing());

        // The toast count is the measure of "reruns nothing": it must stay the same over a second
        // broadcast and a second of looper time.
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // a later change reruns nothing
        idle(1);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void refusedLocationGoesOnOrOffersTheSettingsWhenRefusedForGood() throws Exception {
        // Location denied again; refuse() answers the request SplashScreen makes as refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Refused while Android would still ask again: the start goes on to the account code.
        refuse(start(), true);
        dialog(app.getString(R.string.enteraccountcode));

        refuse(start(), false); // "don't ask again": Android answers at once without asking
        dialog(app.getString(R.string.permissionsfailedgotosettings));
    }

    @Test
    public void accountCodeSignsInANewDeviceNamedByTheUserAndOpensThePlayer() throws Exception {
        start();
        answer(dialog(app.getString(R.string.enteraccountcode)), "123456");
        answer(dialog("Enter a name for this new device."), "Hall phone");

        Intent player = started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("2", player.getStringExtra("s"));
        assertEquals("123456", prefs().getString("account_hash", null));
        assertEquals("2099-12-31", prefs().getString("account_expiry", null));
        assertEquals(7, prefs().getInt("rid", 0));
        assertEquals("Hall phone", server.lastQuery("/checkauth.php").get("dname"));
    }

    @Test
    public void fullAccountListsItsDevicesAndLoggingOneOutSignsInAgain() throws Exception {
        // A stored account hash skips the code entry; this account is full.
        start("account_hash", "777777");
        AlertDialog devices = dialog("All 2 devices of this account are in use: log out one of them.");
        assertEquals("Kitchen tablet : wlan:02:00:00:00:00:03", shadowOf(devices).getItems()[0]);
        // Choosing the first listed device logs it out, and the server gets its id, 3.
        shadowOf(devices).clickOnItem(0);

        dialog("Enter a name for this new device.");
        assertEquals("3", server.lastQuery("/logoutdevice.php").get("id"));
    }

    @Test
    public void refusalsShowTheirDialogs() throws Exception {
        start();
        answer(dialog(app.getString(R.string.enteraccountcode)), ""); // an empty code is sent and refused
        AlertDialog unknown = dialog(app.getString(R.string.failedtoauthac));
        assertEquals("The account code  is not valid.", shadowOf(unknown).getMessage().toString());
        assertEquals(app.getString(R.string.connectasslave), unknown.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The refused code is what the preference holds afterwards.
        assertEquals("", prefs().getString("account_hash", null));

        // The refusal dialog has its own input; its positive button retries with the new code.
        answer(unknown, "654321"); // retry with an expired account
        AlertDialog expired = dialog("Your account expired on 2020-01-31.");
        assertEquals(app.getString(R.string.retry), expired.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        server.setMaintenance(true); // answers that are no JSON array: the update check goes on, sign-in fails
        // A stored hash starts sign-in directly, which fails while the server answers with no JSON
        // array.
        start("account_hash", "123456");
        AlertDialog notAuth = dialog(app.getString(R.string.notauth));
        assertEquals(app.getString(R.string.failedtoauthserver), shadowOf(notAuth).getMessage().toString());
    }

    @Test
    public void splashShowsTheSplashAd() throws Exception {
        final ImageView ad = start().findViewById(R.id.adSplashScreen);
        // The ad is loaded and set asynchronously, so the test waits for the drawable before
        // checking the ad row stored for id 14.
        await(() -> ad.getDrawable() != null);
        assertEquals(PlayerActivity.clientapiURL + "img/ad-14.png",
                AppDatabase.getAppDatabase(app).adsDao().findByID(14).getImage());
    }

    @Test
    public void connectAsSlaveAsksForTheCameraScansTheMastersCodeAndSendsIt() throws Exception {
        // With a camera declared, connecting as a slave asks for the camera permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A token fetched from the server with the account code before the activity starts; the
        // test feeds it in as the QR code the camera would read.
        String token = ApiService.getClient("123456").create(ApiInterface.class).AuthSlave().execute().body().getToken();
        SplashScreen splash = start();
        AlertDialog code = dialog(app.getString(R.string.enteraccountcode));
        ((EditText) shadowOf(code).getView()).setText("123456");
        // The neutral button, connect as slave, instead of OK.
        code.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        ShadowActivity.PermissionsRequest ask = await(() -> shadowOf(splash).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        StartApp.allow(splash, ask);
        QRCodeReaderView reader = dialog(app.getString(R.string.slavescanqr)).findViewById(R.id.qrdecoderview);
        // The listener SplashScreen set on the reader view, read by reflection so the test can
        // call it as the camera would.
        QRCodeReaderView.OnQRCodeReadListener camera = ReflectionHelpers.getField(reader, "mOnQRCodeReadListener");
        camera.onQRCodeRead(token, new PointF[0]); // the camera reads the master's code

        assertEquals("", started().getStringExtra("s"));
        // The scanned token reaches the server as the "s" parameter of the auth check.
        assertEquals(token, server.lastQuery("/checkauth.php").get("s"));
    }

    @Test
    public void refusedCameraGoesBackToTheAccountCode() throws Exception {
        SplashScreen splash = start();
        AlertDialog code = dialog(app.getString(R.string.enteraccountcode));
        ((EditText) shadowOf(code).getView()).setText("123456");
        code.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Refused with Android still willing to ask again.
        refuse(splash, true);
        dialog(app.getString(R.string.enteraccountcode));
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name is the one the app itself uses, so reads here see
        // what SplashScreen wrote.
        return app.getSharedPreferences(PlayerActivity.prefsName, 0);
    }

    /** Starts the splash with the language chosen before and the given preferences. */
    private SplashScreen start(String... keyValues) {
        // A stored language keeps the language list from coming up, as the test that chooses one
        // shows.
        SharedPreferences.Editor editor = prefs().edit().putString("app_language", "en");
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        // commit() writes synchronously, so the values are there when setup() runs onCreate.
        editor.commit();
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    /** The showing dialog with this title or message, once it appears. */
    private static AlertDialog dialog(final String text) throws Exception {
        return await(() -> {
            // Only the latest dialog is checked, so an older dialog still showing under it never
            // matches.
            Dialog d = ShadowDialog.getLatestDialog();
            // String.valueOf turns a missing title or message into "null" instead of throwing; no
            // match gives null, which keeps await() going.
            return d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) ? (AlertDialog) d : null;
        });
    }

    /** The user refuses what the splash asked for; rationale: Android would still ask again. */
    private void refuse(SplashScreen splash, boolean rationale) throws Exception {
        // The request refused is the last one the activity made.
        ShadowActivity.PermissionsRequest ask = await(() -> shadowOf(splash).getLastRequestedPermission());
        // SplashScreen reads shouldShowRequestPermissionRationale for that permission from the
        // package manager's shadow.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ask.requestedPermissions[0], rationale);
        // The extras the platform puts in a permission result, with a single DENIED entry for the
        // first requested permission.
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        // The "@android:requestPermissions:" target makes Activity route the result to
        // onRequestPermissionsResult with this request code.
        shadowOf(splash).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode, Activity.RESULT_OK, result);
    }

    private static void answer(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The next activity started, past the phone's permission screens. */
    private Intent started() throws Exception {
        return await(() -> {
            // Started intents are consumed as they are read; permission requests appear in this
            // queue with the REQUEST_PERMISSIONS action and are dropped, so only a real activity
            // is returned.
            Intent i = shadowOf(app).getNextStartedActivity();
            return i == null || "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()) ? null : i;
        });
    }

    /** Runs the main looper for about this many seconds of its clock, answers from other threads included. */
    private static void idle(int seconds) throws InterruptedException {
        // seconds × 20 steps of 50 ms of looper clock, so idle(2) is 40 steps: two seconds for the
        // looper, at least 0.4 s of wall time for other threads.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper (its clock 50 ms a step) until found gives a result, at most 1000 steps. */
    private static <T> T await(Callable<T> found) throws Exception {
        // At most 1000 steps: 50 s of looper clock and at least 10 s of wall time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            T t = found.call();
            // Boolean.FALSE counts as not found, so a Callable<Boolean> works as a condition and
            // returns TRUE once it holds.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not seen in time");
    }
}
