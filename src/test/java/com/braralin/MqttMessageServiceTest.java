/*
 * Checks each remote command end to end. setUp starts the live player, binds MqttMessageService to
 * Paho's MqttService by hand, and connects a second Paho client as the publisher. It then waits
 * until the service has subscribed. Each test publishes one command and polls with waitFor for its
 * visible effect: guide rows, ads, fingerprint text or a new player start, a dialog, a channel
 * change, a logout request or a toast. tearDown releases the publisher, the Paho service and the
 * player, in that order.
 */
package com.braralin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.EpgDAO;
import com.braralin.network.MqttMessageService;
import com.braralin.player.CatchUpPlayerActivity;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.braralin.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote commands, published to the real broker (mosquitto on 127.0.0.1:1883) and received by
 * the service PlayerActivity starts. The tests stop short of the System.exit that quitdevicein and
 * restart post two seconds later: the looper's clock is never advanced past it.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttMessageServiceTest {

    /**
     * This topic carries both the account and the device id, and setUp polls on it.
     */
    static final String LAST_TOPIC = "itv/AC123456/" + StandIn.UID;

    Application app;
    ActivityController<PlayerActivity> player;
    ServiceController<MqttService> pahoService;
    MqttClient publisher;

    @Before
    public void setUp() throws Exception {
        app = StandIn.signedIn();
        player = PlayerActivityTest.start(app, "2");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MqttMessageService.class.getName(), started.getComponent().getClassName());
        // What Android does for MqttAndroidClient's bindService.
        pahoService = Robolectric.buildService(MqttService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                pahoService.get().onBind(new Intent(app, MqttService.class)));
        // The service is created from PlayerActivity's own start Intent, so it gets the same
        // extras the app gives it.
        Robolectric.buildService(MqttMessageService.class, started).create().startCommand(0, 1);

        // A separate synchronous client publishes from the test thread, and MemoryPersistence
        // writes nothing to disk between tests.
        publisher = new MqttClient(PlayerActivity.MQTT_BROKER_URL, MqttClient.generateClientId(), new MemoryPersistence());
        publisher.connect();
        // Subscribed once a message on the last of its topics arrives.
        waitFor(() -> {
            // Republished on every poll, because a message sent before the subscription exists is
            // never delivered to it.
            publish(LAST_TOPIC, "probe:1");
            return ShadowLog.getLogsForTag("MSG").stream().anyMatch(l -> l.msg.equals("body : probe:1"));
        });
    }

    @After
    public void tearDown() throws Exception {
        // Paho requires a client to be disconnected before close is called.
        publisher.disconnect();
        publisher.close();
        pahoService.destroy();
        player.pause().stop().destroy();
    }

    boolean publish(String topic, String message) {
        try {
            // QoS 1 asks the broker for at-least-once delivery. Retained is false, so the broker
            // keeps no copy of a command to replay to the next test's subscriber.
            publisher.publish(topic, message.getBytes(), 1, false);
        } catch (Exception e) {
            // Wrapping the checked exception lets publish run inside waitFor lambdas and fail the
            // test directly.
            throw new AssertionError(e);
        }
        return true;
    }

    @Test
    public void epgRefillsTheGuide() throws Exception {
        final EpgDAO dao = AppDatabase.getAppDatabase(app).epgDao();
        // Waits for the first guide load to finish, because clearing before that would let the
        // startup load refill the table and pass the test without the message.
        waitFor(() -> dao.countEPGs() > 0);
        dao.clearAll();
        publish("itv", "epg:1");
        waitFor(() -> dao.countEPGs() > 0);
    }

    @Test
    public void adsRefillTheLiveScreen() throws Exception {
        final View adTopRight = player.get().findViewById(R.id.adTopRight);
        waitFor(() -> adTopRight.getVisibility() == View.VISIBLE);
        // Hidden only after the startup ads have appeared, so only the "ads" command can make the
        // view visible again.
        adTopRight.setVisibility(View.GONE);
        publish("itv/android", "ads:1");
        waitFor(() -> adTopRight.getVisibility() == View.VISIBLE);
    }

    @Test
    public void fingerprintShowsOnThePlayerOrStartsIt() throws Exception {
        final TextView fp = player.get().findViewById(R.id.fptext);
        publish("itv/AC123456", "fingerprint:1");
        // With the player on screen, fingerprint:1 shows 123456 in fptext on the existing
        // activity.
        waitFor(() -> fp.getVisibility() == View.VISIBLE && fp.getText().toString().equals("123456"));

        player.pause();
        // No player screen is visible now (an earlier test may have left a VOD player's flag set).
        CatchUpPlayerActivity.isVisible = false;
        // With no player screen visible, the same command leads to a new PlayerActivity start
        // instead.
        publish("itv/AC123456", "fingerprint:3");
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(PlayerActivity.class.getName());
        });
        // Resumed so that tearDown's pause, stop and destroy run from a valid lifecycle state.
        player.resume();
    }

    @Test
    public void fingerprintAndNotificationAreFetchedOffTheMainThread() throws Exception {
        // Paho delivers messages on the main thread, where Android refuses network I/O; the JVM does not.
        final List<String> onMain = new CopyOnWriteArrayList<>();
        final ProxySelector proxies = ProxySelector.getDefault();
        // URL connections consult the default ProxySelector, so this wrapper sees each HTTP
        // request and records its path when the request is made on the main looper thread.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.getMainLooper().isCurrentThread()) onMain.add(uri.getPath());
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                proxies.connectFailed(uri, address, e);
            }
        });
        try {
            final TextView fp = player.get().findViewById(R.id.fptext);
            publish("itv/AC123456", "fingerprint:1");
            publish("itv/RID7", "notification:1");
            waitFor(() -> fp.getVisibility() == View.VISIBLE && ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            // Restored in finally so that a timeout does not leave the recording selector in place
            // for later tests.
            ProxySelector.setDefault(proxies);
        }
        // Checked only after both effects have appeared, so both fetches have run by this point.
        assertEquals(Collections.emptyList(), onMain);
    }

    @Test
    public void notificationShowsItsDialog() throws Exception {
        publish("itv/RID7", "notification:1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Maintenance"));
    }

    @Test
    public void controlGoesToTheChannel() throws Exception {
        publish(LAST_TOPIC, "control:gotochannel;3");
        waitFor(() -> PlayerActivityTest.text(player.get(), R.id.infoName).equals("Terra Movies"));
    }

    @Test
    public void quitDeviceInLogsOutWithTheDeviceHeaders() throws Exception {
        final List<Map<String, String>> calls = StandIn.server().logoutCalls();
        // Counting the existing calls first isolates this message's request: calls.get(before) is
        // the first new one.
        final int before = calls.size();
        publish("itv/AC123456", "quitdevicein:1");
        waitFor(() -> calls.size() > before);
        assertEquals("123456", calls.get(before).get("token"));
        assertEquals(StandIn.UID, calls.get(before).get("uid"));
        assertEquals(StandIn.MAC, calls.get(before).get("mac"));
        assertEquals("This device was logged out, the app is quitting ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartShowsItsToast() throws Exception {
        publish("itv", "restart:1");
        // The literal comes first so that a null toast text during polling yields false instead of
        // throwing.
        waitFor(() -> "The app is restarting ...".equals(ShadowToast.getTextOfLatestToast()));
    }
}
