/*
 * Runs the live-TV screen. It builds an ExoPlayer, fetches the channel list, resumes the last
 * channel or else the first, and keeps a now/next info bar fed from the local guide database.
 * Playback starts in playChannel, which also records the channel and restarts the info refresh
 * timer; the bar is also redrawn whenever the epg table changes. The menu opens the VOD and
 * catch-up screens, a guide dialog, and a bouquet filter over the channel list. When the launching
 * intent carries a non-empty "s" extra, the screen also acts as a pairing master: it shows slave
 * tokens as QR codes and answers slave broadcasts over UDP.
 */
package com.braralin;

import android.app.AlertDialog;
import android.arch.persistence.room.InvalidationTracker;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.braralin.gauge.GaugeService;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.localDB.EPG;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.network.MqttMessageService;
import com.braralin.objects.Bouquet;
import com.braralin.objects.Channel;
import com.braralin.objects.ChannelEPG;
import com.braralin.objects.SlaveToken;
import com.braralin.player.CatchUpPlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The live-TV screen.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Shared preferences file name; VodSignIn and MainActivity read account_hash from the same
     * file.
     */
    public static final String prefsName = "braralinPrefs";
    /**
     * These server settings are copied from the build-generated BuildConfig, so changing them
     * means changing the build properties.
     */
    public static final String clientapiURL = BuildConfig.CLIENT_API_URL;
    public static final String ntpURL = BuildConfig.NTP_HOST;
    public static final String MQTT_BROKER_URL = BuildConfig.MQTT_BROKER_URL;
    public static final String purchaseWebPageUri = BuildConfig.PURCHASE_WEB_PAGE_URI;

    /**
     * Static and public, so it can be read without an instance; it is true between onResume and
     * onPause.
     */
    public static boolean isVisible;

    private SharedPreferences prefs;
    private String accountStored;
    private String uid;
    private ApiInterface apiService;
    private SimpleExoPlayer player;
    private List<Channel> channels = new ArrayList<>();
    private Channel currentChannel;
    private ListView chList;
    private TextView infoNumber, infoName, infoNow, infoNext;
    private DatagramSocket masterSocket;
    /**
     * True for 2000 ms after a first back press; onBackPressed sets it and clears it.
     */
    private boolean exitPending;

    // The now/next programmes change with the clock, so the info bar is refreshed every 30 s.
    private final Handler infoHandler = new Handler();
    /**
     * Each run redraws the bar and schedules the next run 30000 ms later on the same handler, so
     * once started it repeats until removeCallbacks is called.
     */
    private final Runnable infoUpdater = new Runnable() {
        @Override
        public void run() {
            showInfo();
            infoHandler.postDelayed(this, 30000);
        }
    };
    // The guide rows come in after the first channel plays (updateEPG), so their arrival refreshes it too.
    private final InvalidationTracker.Observer epgObserver = new InvalidationTracker.Observer("epg") {
        @Override
        public void onInvalidated(Set<String> tables) {
            // Room calls invalidation observers off the main thread, so the views are touched only
            // through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInfo();
                }
            });
        }
    };

    /**
     * Only forwards to CatchUpPlayerActivity.showFP, with the same arguments and exceptions;
     * showNotfication below does the same.
     */
    public static void showFP(JSONArray smsObj, String userNick, String userOSID) throws UnsupportedEncodingException, JSONException {
        CatchUpPlayerActivity.showFP(smsObj, userNick, userOSID);
    }

    public static void showNotfication(JSONArray notObj) throws JSONException {
        CatchUpPlayerActivity.showNotfication(notObj);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // With no stored account, the token is the string "0", which then goes into every stream
        // URL and into the slave-pairing hash.
        accountStored = prefs.getString("account_hash", "0");
        uid = prefs.getString("dev_uid", null);
        // This client is built with the device uid and MAC as well as the token, whereas
        // MainActivity.api passes only the token.
        apiService = ApiService.getClient(accountStored, clientapiURL, uid, prefs.getString("dev_mac", null)).create(ApiInterface.class);

        chList = (ListView) findViewById(R.id.chList);
        infoNumber = (TextView) findViewById(R.id.infoNumber);
        infoName = (TextView) findViewById(R.id.infoName);
        infoNow = (TextView) findViewById(R.id.infoNow);
        infoNext = (TextView) findViewById(R.id.infoNext);

        // Extension renderers are used when present. The load control uses 131072-byte allocation
        // segments, buffers between 300000 and 600000 ms of media, and needs 5000 ms buffered both
        // to start and to resume after a rebuffer.
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this, null,
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON), new DefaultTrackSelector(),
                new DefaultLoadControl(new DefaultAllocator(true, 131072), 300000, 600000, 5000, 5000));
        ((SimpleExoPlayerView) findViewById(R.id.SimpleExoPlayerView)).setPlayer(player);
        player.setPlayWhenReady(true);

        // The observer is registered before updateEPG is called, so guide rows it writes still
        // trigger a redraw; onDestroy removes it.
        AppDatabase.getAppDatabase(this).getInvalidationTracker().addObserver(epgObserver);
        DatabaseInitializer.updateEPG(AppDatabase.getAppDatabase(this), this);
        DatabaseInitializer.updateADs(AppDatabase.getAppDatabase(this), this);

        // Both setters run before startService, so the service already has this activity when it
        // starts.
        MqttMessageService.setContext(this);
        MqttMessageService.setActivity(this);
        startService(new Intent(this, MqttMessageService.class));
        // As with MQTT above, the target view is handed over before the service is started.
        GaugeService.setTextViewToModify((TextView) findViewById(R.id.bandwidth));
        startService(new Intent(this, GaugeService.class));

        apiService.GetChannels().enqueue(new Callback<List<Channel>>() {
            @Override
            public void onResponse(Call<List<Channel>> call, Response<List<Channel>> response) {
                // An empty or missing list leaves nothing playing, and channels keeps its empty
                // initial list.
                if (response.body() != null && !response.body().isEmpty()) {
                    channels = response.body();
                    chList.setAdapter(new chlistAdapter(PlayerActivity.this, channels));
                    // The last channel played, else the first one.
                    if (!gotoChannelID(prefs.getInt("last_channel", -1))) {
                        // With no stored channel, the default -1 is looked up; when it matches no
                        // ID, the first channel in the server's order plays.
                        playChannel(channels.get(0));
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Channel>> call, Throwable t) {
                t.printStackTrace();
            }
        });
        chList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition reads from whatever adapter the list has now, so after a
                // bouquet filter the position refers to the filtered list, not to channels.
                playChannel((Channel) parent.getItemAtPosition(position));
            }
        });

        findViewById(R.id.menuVod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlayerActivity.this, MainActivity.class));
            }
        });
        findViewById(R.id.menuCatchUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlayerActivity.this, CatchUpActivity.class));
            }
        });
        findViewById(R.id.menuEpg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelEPG();
            }
        });
        findViewById(R.id.menuBouquets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBouquets();
            }
        });

        // The master side of the master/slave pairing, for accounts that may add slaves.
        String slaves = getIntent().getStringExtra("s");
        if (slaves != null && !slaves.isEmpty()) {
            View addSlave = findViewById(R.id.menuAddSlave);
            addSlave.setVisibility(View.VISIBLE);
            addSlave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSlave();
                }
            });
            listenForSlaves();
        }
    }

    private void playChannel(Channel channel) {
        currentChannel = channel;
        // A ? is always appended, so the query is built as if the stream URL had none; for
        // example, stream s with token abc, channel 7 and uid u1 becomes
        // s?token=abc&chid=7&uid=u1.
        Uri uri = Uri.parse(channel.getChannelStream() + "?token=" + accountStored + "&chid=" + channel.getChannelId() + "&uid=" + uid);
        MediaSource mediaSource;
        // Only the exact, case-sensitive string HLS selects the HLS source; any other type goes to
        // the extractor source. In both cases the device uid is sent as the HTTP user agent.
        if (channel.getChannelStreamtype().equals("HLS"))
            mediaSource = new HlsMediaSource(uri, new DefaultHttpDataSourceFactory(uid), null, null);
        else
            mediaSource = new ExtractorMediaSource(uri, new DefaultHttpDataSourceFactory(uid),
                    new DefaultExtractorsFactory().setTsExtractorFlags(1), null, null);
        // prepare replaces whatever was playing, and playWhenReady was already set in onCreate, so
        // playback starts without another call.
        player.prepare(mediaSource);
        // Stored on every switch, so the next onCreate resumes this channel.
        prefs.edit().putInt("last_channel", channel.getChannelId()).apply();
        // The pending refresh is removed first, so running infoUpdater directly starts a single
        // 30-second loop instead of stacking a second one.
        infoHandler.removeCallbacks(infoUpdater);
        infoUpdater.run();
    }

    /**
     * Plays the channel whose ID is id; returns false, and plays nothing new, when there is none.
     */
    public boolean gotoChannelID(int id) {
        // Searches the full channels list, not the bouquet-filtered one, so any channel can be
        // reached by its ID.
        for (Channel channel : channels) {
            if (channel.getChannelId() == id) {
                playChannel(channel);
                return true;
            }
        }
        return false;
    }

    private void showInfo() {
        // currentChannel stays null until the first channel plays, so the timer and the observer
        // do nothing before then.
        if (currentChannel == null) return;
        infoNumber.setText(String.valueOf(currentChannel.getChannelLcn()));
        infoName.setText(currentChannel.getChannelName());
        // Guide times are in seconds, as the multiplication in epgText shows, hence the division;
        // for example, 90500 ms becomes 90.
        long now = System.currentTimeMillis() / 1000;
        // Both lookups run on the UI thread, because the timer and the observer both reach
        // showInfo there.
        infoNow.setText(epgText(AppDatabase.getAppDatabase(this).epgDao().findNowByChannel(currentChannel.getChannelId(), now)));
        infoNext.setText(epgText(AppDatabase.getAppDatabase(this).epgDao().findNextByChannel(currentChannel.getChannelId(), now)));
    }

    private String epgText(EPG epg) {
        if (epg == null) return "";
        // start is a string of epoch seconds. It is parsed, turned into ms and shown as local
        // HH:mm before the programme title; for example, 3600 shows 01:00 on a UTC clock. A start
        // that isn't a number throws NumberFormatException.
        return new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(epg.getStart()) * 1000)) + "  " + epg.getProgram();
    }

    private void showChannelEPG() {
        if (currentChannel == null) return;
        // The name is captured now, so the dialog is titled with the channel that was asked about
        // even if another channel starts before the reply.
        final String title = currentChannel.getChannelName();
        apiService.GetChannelEPG(currentChannel.getChannelId()).enqueue(new Callback<List<ChannelEPG>>() {
            @Override
            public void onResponse(Call<List<ChannelEPG>> call, Response<List<ChannelEPG>> response) {
                if (response.body() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                    builder.setTitle(title);
                    // The list takes no click action (null listener); the dialog only shows the
                    // guide.
                    builder.setAdapter(new channelEPGListAdapter(builder.getContext(), response.body()), null);
                    builder.setNegativeButton(getResources().getString(R.string.back), null);
                    builder.show();
                }
            }

            @Override
            public void onFailure(Call<List<ChannelEPG>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void showBouquets() {
        apiService.GetBouquets().enqueue(new Callback<List<Bouquet>>() {
            @Override
            public void onResponse(Call<List<Bouquet>> call, Response<List<Bouquet>> response) {
                // A failed or bodiless reply opens no dialog.
                if (response.body() == null) return;
                final List<Bouquet> bouquets = response.body();
                // Slot 0 is the All entry, so bouquet i sits at names[i + 1]; with bouquets A and
                // B, the items are All, A, B.
                String[] names = new String[bouquets.size() + 1];
                names[0] = getResources().getString(R.string.all);
                for (int i = 0; i < bouquets.size(); i++) {
                    names[i + 1] = bouquets.get(i).getBouquetName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                builder.setTitle(getResources().getString(R.string.menu_bouquets));
                builder.setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Channel> shown = new ArrayList<>();
                        for (Channel channel : channels) {
                            // A which of 0 keeps every channel. Otherwise the chosen bouquet's ID
                            // is compared as a string with the channel's bouquet field, so bouquet
                            // 3 matches a channel whose bouquet is "3".
                            if (which == 0 || String.valueOf(bouquets.get(which - 1).getBouquetId()).equals(channel.getChannelBouquet())) {
                                shown.add(channel);
                            }
                        }
                        // Only the list's adapter changes; channels stays complete, so
                        // gotoChannelID and a later All choice still see every channel.
                        chList.setAdapter(new chlistAdapter(PlayerActivity.this, shown));
                    }
                });
                builder.show();
            }

            @Override
            public void onFailure(Call<List<Bouquet>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Shows a one-time slave token as a QR code for the new device to scan.
     */
    private void addSlave() {
        apiService.AuthSlave().enqueue(new Callback<SlaveToken>() {
            @Override
            public void onResponse(Call<SlaveToken> call, Response<SlaveToken> response) {
                if (response.body() == null) return;
                try {
                    // The token text is encoded as a 400 by 400 QR matrix and copied pixel by
                    // pixel into a 16-bit bitmap, with set bits black and the rest white.
                    BitMatrix matrix = new QRCodeWriter().encode(response.body().getToken(), BarcodeFormat.QR_CODE, 400, 400);
                    Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
                    for (int x = 0; x < matrix.getWidth(); x++) {
                        for (int y = 0; y < matrix.getHeight(); y++) {
                            bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    ImageView qrView = new ImageView(PlayerActivity.this);
                    qrView.setImageBitmap(bitmap);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                    builder.setTitle(getResources().getString(R.string.menu_addslave));
                    builder.setView(qrView);
                    builder.setPositiveButton(getResources().getString(R.string.OK), null);
                    builder.show();
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<SlaveToken> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Answers a slave of this account on the network (SplashScreen.authMaster) with a master token.
     */
    private void listenForSlaves() {
        try {
            // The socket is created unbound so that address reuse can be enabled before binding;
            // otherwise another socket already on UDP port 56789 could make the bind fail.
            masterSocket = new DatagramSocket(null);
            masterSocket.setReuseAddress(true);
            masterSocket.setBroadcast(true);
            masterSocket.bind(new InetSocketAddress(56789));
        } catch (IOException e) {
            e.printStackTrace();
            // Without a bound socket, no listener thread is started.
            return;
        }
        // The expected request is the hash of the prefs name, then S, then the hash of the account
        // token, then A, so a slave must hash the same account token to match. The reply uses the
        // same frame with M and the master token.
        final String slaveMessage = SplashScreen.hash512(prefsName) + "S" + SplashScreen.hash512(accountStored) + "A";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A single 15000-byte buffer is reused for every packet; getLength bounds each
                // read, so leftover bytes from a longer earlier packet are not included.
                byte[] buffer = new byte[15000];
                // The loop ends once onDestroy closes the socket: receive then throws, and the
                // exception is not printed because the socket is already closed.
                while (!masterSocket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        masterSocket.receive(packet);
                        // trim drops surrounding whitespace before the exact comparison.
                        if (new String(packet.getData(), 0, packet.getLength()).trim().equals(slaveMessage)) {
                            // execute blocks this worker thread until the server answers, so no
                            // further packet is read in the meantime.
                            SlaveToken token = apiService.GetMasterAuth().execute().body();
                            if (token != null) {
                                byte[] reply = (SplashScreen.hash512(prefsName) + "M" + token.getToken() + "A").getBytes();
                                // The reply goes to the sender's address on port 56789, the port
                                // this listener uses, not to the packet's source port.
                                masterSocket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 56789));
                            }
                        }
                    } catch (IOException e) {
                        if (!masterSocket.isClosed()) e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // A second back press within 2000 ms leaves.
        if (exitPending) {
            finish();
            return;
        }
        // The flag is cleared 2000 ms later, so a second press after that only shows the toast
        // again.
        exitPending = true;
        Toast.makeText(this, getResources().getString(R.string.clickbacktoexit), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the playback that onPause paused; the prepared source is kept, so the same
        // channel continues.
        player.setPlayWhenReady(true);
        // The fingerprint view is handed over again on every resume.
        CatchUpPlayerActivity.setFingerprintView(this, (TextView) findViewById(R.id.fptext));
        isVisible = true;
    }

    @Override
    public void onPause() {
        // Pausing rather than releasing keeps the player for onResume; it is released only in
        // onDestroy.
        player.setPlayWhenReady(false);
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer and the observer are removed first so that neither calls showInfo on a
        // destroyed screen; closing the socket ends the listener thread.
        infoHandler.removeCallbacks(infoUpdater);
        AppDatabase.getAppDatabase(this).getInvalidationTracker().removeObserver(epgObserver);
        player.release();
        if (masterSocket != null) masterSocket.close();
        super.onDestroy();
    }
}
