/*
 * Background service that holds an MQTT connection and turns short text commands pushed to the
 * device into app actions. On each connect it subscribes to broadcast, platform, account, rid and
 * per-device topics. Each message body is read as action:value and dispatched to one of several
 * actions: an EPG or ads database refresh, an HTTP fetch of fingerprint or notification data, an
 * app restart, a forced quit with logout, or channel control. Restart, quit, control and the
 * database refreshes read the static context and activity, so setContext and setActivity must be
 * called before such messages arrive. Fetched JSON is shown on the main thread by whichever player
 * activity is visible; if none is visible, PlayerActivity is launched first.
 */
package com.braralin.network;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.braralin.DeviceUuidFactory;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.SplashScreen;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.player.CatchUpPlayerActivity;
import com.braralin.player.VodPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MqttMessageService extends Service {

    private static final String TAG = "MqttMessageService";
    private PahoMqttClient pahoMqttClient;
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Static so that the static helpers and the MQTT callback share one value; it stays null until
     * setContext is called, and restart, quit and the EPG and ads refreshes hand it on as is.
     */
    private static Context mContext;
    /**
     * Receiver of control messages; it stays null until setActivity is called.
     */
    private static PlayerActivity mActivity;

    public MqttMessageService() {

    }

    public static void setContext(Context context)
    {
        mContext = context;
    }

    public static void setActivity(PlayerActivity activity)
    {
        mActivity = activity;
    }

    /**
     * data has the form action;id, as in the value of a control:gotochannel;12 message, where
     * action is gotochannel and id is 12, leading to gotoChannelID(12). The data must hold a
     * semicolon followed by an integer, or the split or parseInt throws. Nothing happens unless
     * PlayerActivity is visible.
     */
    public static void controlApp(PlayerActivity context, String data)
    {
        if(PlayerActivity.isVisible) {
            String[] temp = data.split(";");
            String action = temp[0];
            int id = Integer.parseInt(temp[1]);

            if(action.equals("gotochannel"))
            {
                context.gotoChannelID(id);
            }
        }
    }

    /**
     * The toast is shown right away. After 2000 ms an alarm is set to start SplashScreen 500 ms
     * later, and the process is killed with System.exit. The alarm belongs to AlarmManager, so it
     * outlives the process and relaunches the app.
     */
    public static void restartApp(Context context, Activity activity, String msg)
    {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, context.getResources().getString(R.string.apprestarting) + " ...", Toast.LENGTH_SHORT).show();
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                Intent mStartActivity = new Intent(context, SplashScreen.class);
                int mPendingIntentId = 0;
                // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 for
                // SplashScreen, so only this launch is scheduled.
                PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
                System.exit(0);
            }
        }, 2000);
    }

    /**
     * Like restartApp but with no alarm: after the toast and a 2000 ms wait the process exits and
     * stays closed.
     */
    public static void quitAppDeviceLoggedIn(Context context)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, context.getResources().getString(R.string.appquittingdeviceloggedin) + " ...", Toast.LENGTH_SHORT).show();
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                System.exit(0);
            }
        }, 2000);
    }

    /**
     * Blocking network call, so it is only started from a worker thread. The query carries fpID
     * plus identity values from preferences. account_hash falls back to "0", dev_uid falls back to
     * the DeviceUuidFactory id, and dev_mac falls back to SplashScreen.getMacAddr. For fpID 42 the
     * URL ends in getfp.php?fpid=42&ac=…&u=…&m=….
     */
    private void getFP(int fpID, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        final String accountHash = prefs.getString("account_hash", "0");
        String apiURL = PlayerActivity.clientapiURL + "getfp.php";
        String u = prefs.getString("dev_uid", null);
        String UID = u!=null?u:(new DeviceUuidFactory(context)).getDeviceUuid().toString();
        String m = prefs.getString("dev_mac", null);
        final String mac = m!=null?m:SplashScreen.getMacAddr();
        String urlData = "?fpid=" + fpID + "&ac="+accountHash+"&u="+UID+"&m="+mac;

        try {
            URL url = new URL(apiURL + urlData);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            // The body is read line by line and rejoined with newlines, so it is reassembled in
            // full before parsing.
            BufferedReader br=new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            StringBuilder builder=new StringBuilder();

            while((line = br.readLine()) != null){
                builder.append(line+"\n");
            }
            br.close();
            urlConnection.disconnect();
            String response = builder.toString();
            // The whole response must be a JSON array. Otherwise the JSONException is caught
            // below, only a stack trace is printed, and nothing is shown.
            final JSONArray fingerprints = new JSONArray(response);

            // Display happens on the main looper, since it runs UI code. The first visible
            // activity wins, checked in the order PlayerActivity, then VodPlayerActivity, then
            // CatchUpPlayerActivity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        if(PlayerActivity.isVisible) {
                            PlayerActivity.showFP(fingerprints, accountHash, mac);
                        }else if(VodPlayerActivity.isVisible)
                        {
                            VodPlayerActivity.showFP(fingerprints, accountHash, mac);
                        }else if(CatchUpPlayerActivity.isVisible)
                        {
                            CatchUpPlayerActivity.showFP(fingerprints, accountHash, mac);
                        }else
                        {
                            //start player activity

                            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                            // NEW_TASK is required because startActivity is called from a Service
                            // context, not from an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // This Handler is built on the main thread, so it uses the main
                            // looper. The 2000 ms delay gives the newly launched PlayerActivity
                            // time to come up before showFP is called statically.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        PlayerActivity.showFP(fingerprints, accountHash, mac);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 2000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request, parse and display path as getFP, using getnotification.php with nid instead of
     * fpid. The visible activity receives only the parsed array, without account hash or MAC.
     */
    private void getNotfication(int notificationID, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        String accountHash = prefs.getString("account_hash", "0");
        String apiURL = PlayerActivity.clientapiURL + "getnotification.php";
        String u = prefs.getString("dev_uid", null);
        String UID = u!=null?u:(new DeviceUuidFactory(context)).getDeviceUuid().toString();
        String m = prefs.getString("dev_mac", null);
        String mac = m!=null?m:SplashScreen.getMacAddr();
        String urlData = "?nid=" + notificationID + "&ac="+accountHash+"&u="+UID+"&m="+mac;

        try {
            URL url = new URL(apiURL + urlData);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            BufferedReader br=new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            StringBuilder builder=new StringBuilder();

            while((line = br.readLine()) != null){
                builder.append(line+"\n");
            }
            br.close();
            urlConnection.disconnect();
            String response = builder.toString();
            final JSONArray notifications = new JSONArray(response);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        if(PlayerActivity.isVisible) {
                            PlayerActivity.showNotfication(notifications);
                        }else if(VodPlayerActivity.isVisible)
                        {
                            VodPlayerActivity.showNotfication(notifications);
                        }else if(CatchUpPlayerActivity.isVisible)
                        {
                            CatchUpPlayerActivity.showNotfication(notifications);
                        }else
                        {
                            //start player activity

                            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        PlayerActivity.showNotfication(notifications);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 2000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding always throws, so the service can only be run through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Everything the callback needs is read once here and captured as final locals. A later change
     * to the preferences is not picked up until the service is recreated.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        final SharedPreferences prefs = getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        final String devUid = prefs.getString("dev_uid", null);
        final String accountHash = prefs.getString("account_hash", null);
        final String accountMac = prefs.getString("dev_mac", null);
        // rid defaults to 0, which yields the topic itv/RID0 when no value was saved.
        final int rid = prefs.getInt("rid", 0);

        try {
            pahoMqttClient = new PahoMqttClient();
            // devUid is passed along with the broker URL when the client is built; the client's
            // callback is set just after.
            mqttAndroidClient = pahoMqttClient.getMqttClient(getApplicationContext(), PlayerActivity.MQTT_BROKER_URL, devUid);
            // MqttCallbackExtended reports reconnects through connectComplete as well, so the
            // subscriptions below are made again after every reconnect.
            mqttAndroidClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {

                    Log.d(TAG, "Connected");

                    // With accountHash abc, devUid d1 and rid 3, the topics are itv, itv/android,
                    // itv/ACabc, itv/RID3 and itv/ACabc/d1, all at QoS 1. A null accountHash is
                    // concatenated as the text null.
                    try {
                        //subscribe to topics
                        mqttAndroidClient.subscribe("itv", 1);
                        mqttAndroidClient.subscribe("itv/android", 1);
                        mqttAndroidClient.subscribe("itv/AC" + accountHash, 1);
                        mqttAndroidClient.subscribe("itv/RID" + rid, 1);
                        mqttAndroidClient.subscribe("itv/AC" + accountHash + "/" + devUid, 1);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {

                    // The payload is decoded with the platform default charset. Every non-empty
                    // body must contain a colon, or msg[1] throws. For example, fingerprint:42
                    // gives action fingerprint and value 42; anything after a second colon is
                    // dropped.
                    String body = new String(message.getPayload());
                    if(!body.isEmpty()) {
                        String[] msg = body.split(":");
                        String action = msg[0];
                        String value = msg[1];
                        if (action.equals("epg")) {
                            // The value part is ignored for epg and ads; both refresh the local
                            // database and pass along the static mContext.
                            DatabaseInitializer.updateEPG(AppDatabase.getAppDatabase(getApplicationContext()), mContext);
                        } else if (action.equals("ads")) {
                            DatabaseInitializer.updateADs(AppDatabase.getAppDatabase(getApplicationContext()), mContext);
                        } else if (action.equals("fingerprint")) {
                            // Messages arrive on the main thread, so the HTTP fetch runs on its own thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    getFP(Integer.parseInt(value), getApplicationContext());
                                }
                            }).start();
                        } else if (action.equals("notification")) {
                            new Thread(new Runnable() {
                                public void run() {
                                    getNotfication(Integer.parseInt(value), getApplicationContext());
                                }
                            }).start();
                        } else if (action.equals("restart")) {
                            Log.d("MSG", "restart");
                            // The value is passed to restartApp along with the static context and
                            // activity; the restart sequence itself does not read it.
                            restartApp(mContext, mActivity, value);
                        }else if (action.equals("quitdevicein")) {
                            Log.d("MSG", "quitdevicein");
                            // The process exits 2000 ms after quitAppDeviceLoggedIn, so the logout
                            // request enqueued next has that long to complete.
                            quitAppDeviceLoggedIn(mContext);

                            //Logout
                            ApiService.getClient(accountHash, PlayerActivity.clientapiURL, devUid, accountMac).create(ApiInterface.class).logout().enqueue(new Callback<Integer>() {
                                @Override
                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                    // Only a body of 1 counts as a successful logout; a null body
                                    // or any other code shows the error toast. Retrofit delivers
                                    // this callback on the main thread, so the toast can be shown
                                    // directly.
                                    Integer code = response.body();
                                    if (code != null && code == 1) {
                                        //Do Nothing
                                    } else {
                                        //Show Error Message
                                        Toast.makeText(mContext, getResources().getString(R.string.errorlogoutapp), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Integer> call, Throwable t) {
                                    // A network failure is only logged; no toast is shown and the
                                    // quit goes ahead.
                                    t.printStackTrace();
                                }
                            });
                            //End Logout
                        }else if (action.equals("control")) {
                            Log.d("MSG", "control");
                            // The value is passed unchanged, as in gotochannel;12, and parsed by
                            // controlApp.
                            controlApp(mActivity, value);
                        }else {
                            // Unknown actions are only logged.
                            Log.d("MSG", "body : " + body);
                        }
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // runs again and rebuilds the client and its callback.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        try {
            // Disconnect is attempted before unregisterResources, which releases the Paho client's
            // ties to its Android service; a failed disconnect is logged and the release still
            // runs.
            mqttAndroidClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mqttAndroidClient.unregisterResources();
    }
}
