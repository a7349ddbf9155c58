/*
 * Runs the startup sequence that must succeed before PlayerActivity opens. onCreate asks for
 * storage and then location permission above API 22, init applies or asks for the app language,
 * and checkConnection waits for a network. From there the chain runs update check (checkUpdate,
 * tryUpdate), device clock check against NTP (checkDateTime) and account check (checkAuth,
 * authenticate, tryAuth), each step calling the next from a main-thread callback. A device flagged
 * as slave in preferences first broadcasts on UDP port 56789 and listens for a master (authMaster,
 * ReceiveTask), then sends the master's hash to the server. Most state lives in fields and in the
 * shared preferences file, read through sprefs and written through seditor.
 */
package com.braralin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.network.SntpClient;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Displays the splash in each activity launch
 *
 */

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds that launchPlayer waits before opening the player.
     */
    private static int SPLASH_TIME_OUT = 2000;

    /**
     * Kept for the dialog builders inside anonymous listeners, where a bare this would be the
     * listener and not the activity.
     */
    private SplashScreen selfActivity = this;
    /**
     * Non-null only while registered; the null check in checkConnection keeps it from being
     * registered twice, and checkConnection and onDestroy unregister it.
     */
    private BroadcastReceiver connectivityReceiver = null;
    /**
     * Connectivity-change filter built in onCreate; it must exist before checkConnection registers
     * the receiver with it.
     */
    private IntentFilter intentFilter;
    /**
     * Last checkauth URL, kept in a field because onAuthFetched rewrites it in place for its one
     * fallback attempt and then restores it.
     */
    private String urlString="";
    /**
     * Same role for the update URL; checkUpdate rebuilds it only while ufirsttime is true, so the
     * fallback attempt keeps the rewritten form.
     */
    private String updateurlString ="";
    /**
     * Account code as typed by the user and saved under account_hash; sent as ac and hashed into
     * the master request.
     */
    private String accountStored;
    /**
     * Loaded from dev_uid, or generated and saved there, once per activity; sent as u.
     */
    private String uid;
    /**
     * Loaded from dev_mac, or read from the interfaces and saved there, together with uid; sent as
     * m.
     */
    private String mac;
    private JSONArray authArray;
    private JSONArray updateArray;
    /**
     * Value of the optional slaves field from a successful reply, passed to the player as extra s;
     * empty when the field is absent.
     */
    private String slaves = "";
    private int rid = 0;
    /**
     * Posts the 5-second master timeout set up in authMaster; onAuthFetched removes that runnable
     * when any checkauth reply arrives.
     */
    private Handler mainHandler = new Handler();
    private Runnable authTimeoutRunnable;
    /**
     * Compared with the server's versionCode in tryUpdate, and sent as vcode next to the name sent
     * as vname.
     */
    int appVersionCode = 47;
    String appVersionName = "4.721-terravision";
    /**
     * Latest waiting-for-network dialog; checkConnection dismisses it once the network is back and
     * onDestroy dismisses it on exit.
     */
    private AlertDialog netdialog=null;
    /**
     * True before the first checkauth attempt of a round; onAuthFetched sets it false when it
     * switches to the fallback URL. Together with infoadded it also gates loading uid and mac.
     */
    private boolean afirsttime=true;
    /**
     * Same role for the update request; onUpdateFetched sets it back to true after the fallback
     * attempt fails too.
     */
    private boolean ufirsttime=true;
    /**
     * Set once uid and mac are loaded, so later authenticate calls in this activity skip that
     * step.
     */
    private boolean infoadded=false;
    /**
     * Text read from the master's QR code, sent as s; the string 0 until a code is scanned.
     */
    private String slave ="0";
    /**
     * Hash taken from the master's UDP reply and sent as ms; empty until ReceiveTask finds a
     * master.
     */
    private String authhash="";
    private String TAG = "LOGGG";
    /**
     * Listening socket created lazily by ReceiveTask; authMaster and onDestroy close it to end a
     * receive that is blocked.
     */
    private DatagramSocket socket=null;
    /**
     * Reruns checkDateTime every 5 s while the clock dialog is up; checkDateTime removes any
     * pending run first, so only one is ever queued.
     */
    private Handler dtHandler = new Handler();
    private Runnable runnableDT = new Runnable() {
        @Override
        public void run() {
            checkDateTime();
        }
    };
    /**
     * Kept so a rerun does not stack a second clock dialog over one already shown.
     */
    private AlertDialog alertDialogDT = null;
    private AsyncTask<Void, Void, Boolean> dtTask = null; // the date check whose answer counts; null once the check is over
    private QRCodeReaderView qrCodeReaderView;
    /**
     * Preferences file named by PlayerActivity.prefsName; init and checkAuth both fetch it and its
     * editor, so whichever ran last leaves them set for the other methods.
     */
    private SharedPreferences sprefs;
    private SharedPreferences.Editor seditor;
    /**
     * Read from the optional selfregister field of the update reply; checkAuth tests it before
     * adding the self-registration button.
     */
    private boolean selfregister=false;
    /**
     * Sent as sr; 1 after the user submits an email in selfregistration, which makes tryAuth read
     * the reply as a self-registration result. checkAuth resets it and resendEmailMode to 0.
     */
    private int selfRegisterMode=0;
    /**
     * Sent as re; only the resend-email button in tryAuth sets it to 1.
     */
    private int resendEmailMode=0;
    /**
     * Name entered after a code 4 reply, sent as dname; it is not saved to preferences, so it
     * lasts only for this activity.
     */
    private String deviceName = "";
    /**
     * Held so the logout callback can close the device list after a device is logged out.
     */
    private AlertDialog devicesDialog;

    private ProgressBar spinner;
    private Toast toast;
    /**
     * True for 2 s after a first back press; a second press inside that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Establish connection with the master in the network
     */
    private void authMaster(){
        // Only one listener may own port 56789, so a running ReceiveTask is cancelled and its
        // socket closed before a new one starts.
        if (receiveTask!=null && receiveTask.getStatus() == AsyncTask.Status.RUNNING) {
            receiveTask.cancel(true);
            if (socket != null)
                socket.close(); // ends its blocked receive; the new task binds a new socket
            socket = null;
        }
        // The listener loops until cancelled; running it on the thread pool keeps that loop from
        // holding back the HTTP tasks, which also use the pool.
        receiveTask = new ReceiveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        // Broadcast request: 128 hex digits of hash512(prefsName), role S, 128 hex digits of the
        // hashed account code, then A. That is 258 characters in all, the same layout
        // listenForMaster parses in the master's reply.
        sendMessage(hash512(PlayerActivity.prefsName) + "S" + hash512(accountStored) + "A", null);

        // If no checkauth reply arrives within 5 s, failToAuthMaster shows the retry dialog. Only
        // onAuthFetched removes this runnable, so the master's reply and the checkauth request
        // that follows it share the 5-second budget.
        authTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                failToAuthMaster();
            }
        };

        mainHandler.postDelayed(authTimeoutRunnable, 5000);
    }

    /**
     * Authenticate requests
     */
    private void authenticate(){
        // uid and mac are read from preferences, or created and saved on the first run, so the
        // server sees the same device identity on each launch; infoadded skips this on later calls
        // in the same activity.
        if (afirsttime && infoadded==false) {
            String suid = sprefs.getString("dev_uid",null);
            if (suid!=null)
                uid=suid;
            else {
                // The factory's result is stored under dev_uid, so later launches reuse it and
                // never call the factory again.
                uid = new DeviceUuidFactory(this).getDeviceUuid().toString();
                seditor.putString("dev_uid", uid);
                seditor.commit();
            }

            String smac = sprefs.getString("dev_mac",null);
            if (smac!=null)
                mac=smac;
            else {
                // Whatever getMacAddr returns, even an empty string, is saved and reused on every
                // later launch.
                mac = getMacAddr();
                seditor.putString("dev_mac", mac);
                seditor.commit();
            }
            infoadded=true;
        }

        // Language chosen in init, with en when none was saved.
        String language = sprefs.getString("app_language","en");
        // The query carries the account, device ids, scanned master text, language, master hash,
        // self-registration and resend flags, app version, fixed device and company values, and
        // device name. Only the account, slave text and device name go through Uri.encode.
        urlString = PlayerActivity.clientapiURL+"checkauth.php?ac="+Uri.encode(accountStored)+"&u="+uid+"&m="+mac+"&s="+Uri.encode(slave)+"&l="+language+"&ms="+authhash+"&sr="+selfRegisterMode+"&re="+resendEmailMode+"&vcode="+appVersionCode+
                "&vname="+appVersionName+"&device=mobile&company=terravision&dname="+Uri.encode(deviceName);
        // CheckAuthTask fetches on the thread pool and hands the body, or null, to onAuthFetched
        // on the main thread.
        new CheckAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlString});
    }

    /**
     * Ask the user for the account code
     */
    private void askAccountCode(){
        // Prompts for the account code with three ways on: OK saves it and restarts checkAuth,
        // Cancel closes the activity, and Connect as slave saves it and goes on to the camera
        // permission and the QR scan.
        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
        builder.setTitle(getResources().getString(R.string.enteraccountcode));
        final EditText input = new EditText(builder.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = input.getText().toString();
                //Save in preferences
                seditor.putString("account_hash",accountStored);
                seditor.commit();
                // Resetting afirsttime gives the next checkauth round its primary URL and its one
                // fallback again.
                afirsttime = true;
                // checkAuth reloads account_hash from preferences, so the commit above must come
                // first or the old code would be sent.
                checkAuth();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = input.getText().toString();
                //Save in preferences
                seditor.putString("account_hash",accountStored);
                seditor.commit();
                afirsttime = true;
                dialog.cancel();
                checkSlave();
            }
        });
        builder.show();
    }

    /**
     * Check date and time
     */
    @SuppressLint("StaticFieldLeak")
    private void checkDateTime() {
        // Clears any queued rerun so at most one is pending; a fresh SntpClient is made for each
        // check because onPostExecute reads its time back.
        dtHandler.removeCallbacks(runnableDT);
        final SntpClient client = new SntpClient();

        // The task is stored in dtTask before it runs, so onPostExecute can tell whether it is
        // still the current check.
        dtTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) { return client.requestTime(PlayerActivity.ntpURL, 5000); }

            @Override
            protected void onPostExecute(Boolean result) {
                if (dtTask != this)
                    return; // a later check (or the end of the activity) replaced this one
                if (result) {
                    Date ntp =  new Date(client.getNtpTime());
                    Date mydate = new Date();
                    System.out.println(ntp.toString());

                    DateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
                    System.out.println("NTP : " + formatter.format(ntp));
                    System.out.println("Device : " + formatter.format(mydate));

                    //24 hours=86400000 millisecond;
                    //Max/Min allowed difference is 86000000 millisecond
                    long diff = ntp.getTime() - mydate.getTime();
                    // 86,000,000 ms is about 23.9 hours, just under a day. Example: a clock 25
                    // hours behind gives diff = +90,000,000 and is rejected; a clock 23 hours
                    // ahead gives diff = -82,800,000 and passes.
                    if (diff > 86000000 || diff < -86000000) {
                        // A rerun while the dialog is still on screen only schedules the next
                        // check and does not open another dialog.
                        if (alertDialogDT==null || !alertDialogDT.isShowing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
                            builder.setTitle("Error Device Date & Time");
                            builder.setMessage("Please go to settings and fix device date and time to start the app.");
                            builder.setPositiveButton(getResources().getString(R.string.btn_settings_txt), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent postedIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                                    // Request code 99 brings the user back through
                                    // onActivityResult, which checks again at once and does not
                                    // wait for the next 5-second rerun.
                                    startActivityForResult(postedIntent, 99);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            alertDialogDT = builder.create();
                            alertDialogDT.show();
                        }
                        // Keeps polling every 5 s while the clock is off, so the dialog closes by
                        // itself once the user corrects the time.
                        dtHandler.postDelayed(runnableDT, 5000);
                    } else {
                        if (alertDialogDT != null)
                            alertDialogDT.dismiss();
                        // Once the clock passes, reruns stop and dtTask is cleared, so a later
                        // onActivityResult with code 99 starts nothing.
                        dtHandler.removeCallbacks(runnableDT);
                        dtTask = null;
                        checkAuth();
                    }
                } else {
                    // An NTP failure does not block startup: the user only sees a toast and
                    // authentication continues.
                    dtTask = null;
                    Toast.makeText(getApplicationContext(), "Error Device Date & Time", Toast.LENGTH_LONG).show();
                    checkAuth();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Slaves scanning
     */
    private void checkSlave(){
        // Camera permission is requested at runtime only above API 22; onRequestPermissionsResult
        // with code 2 then continues at scanMaster, or at askAccountCode when refused.
        if (Build.VERSION.SDK_INT > 22) {
            boolean permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            if (permissionCheck) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA}, 2);
            } else {
                scanMaster();
            }
        } else {
            scanMaster();
        }
    }

    /**
     * Check updates
     */
    private void checkUpdate(){
        // Sends the account, the screen diagonal in inches and the language; CheckUpdateTask
        // passes the reply to onUpdateFetched.
        String language = sprefs.getString("app_language","en");
        // Only the first attempt builds the URL; during the fallback attempt the field already
        // holds the rewritten URL and must not be overwritten.
        if (ufirsttime) {
            updateurlString = PlayerActivity.clientapiURL + "checkupdate.php?ac=" + Uri.encode(accountStored) + "&d=" + getDisplaySize() + "&device=mobile&company=terravision&l=" + language;
        }
        new CheckUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{updateurlString});
    }

    /**
     * Alert user - master stopped
     */
    private void failToAuthMaster(){
        // Shown when the master handshake times out; the field is prefilled with the current
        // account code, so Retry can resend with a corrected one.
        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
        builder.setTitle(getResources().getString(R.string.failedtoauthtomaster));
        builder.setMessage(getResources().getString(R.string.masteronline));
        final EditText input = new EditText(builder.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        input.setText(accountStored);
        input.setTextColor(Color.WHITE);

        builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = input.getText().toString();
                //Save in preferences
                seditor.putString("account_hash",accountStored);
                seditor.commit();
                // Retry repeats the whole handshake: a new listener, a new broadcast and a new
                // 5-second timeout.
                authMaster();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Clearing masterslave makes the next launch use normal account authentication and
                // not the master search.
                seditor.putBoolean("masterslave", false);
                seditor.commit();
                finish();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.wifisettings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent postedIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(postedIntent);
                // checkConnection restarts the full chain from the update check once a network is
                // present.
                checkConnection();
            }
        });
        AlertDialog alert = builder.show();
        Button bpositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // Gives Retry the initial focus, so key navigation starts on it.
        bpositive.requestFocus();
    }

    /**
     * Get address
     * @return address
     */
    private String getAddress() {
        // Returns the first non-loopback IPv4 address across all interfaces, as dotted text, or
        // null when none exists or the interfaces cannot be listed. listenForMaster compares it
        // with each packet's sender to drop the device's own broadcasts.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    /**
     * Get the subnet's broadcast address
     * @return subnet's broadcast address
     */
    private InetAddress getBroadcastAddress() {
        // Prefers the broadcast address of an interface found by enumeration; only when no
        // non-loopback interface has an address, or enumeration throws, is one derived from the
        // Wi-Fi DHCP lease.
        InetAddress broadcast = null;
        try {
            // Set before enumeration; it is a process-wide system property, not local to this
            // call.
            System.setProperty("java.net.preferIPv4Stack", "true");
            Enumeration<NetworkInterface> niEnum = NetworkInterface
                    .getNetworkInterfaces();
            while (niEnum.hasMoreElements()) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback()) {
                    // only the first address of the first non-loopback interface is used
                    Iterator<InterfaceAddress> interfaceAddresses = ni.getInterfaceAddresses().iterator();
                    if (interfaceAddresses.hasNext()) {
                        // InterfaceAddress.getBroadcast returns null for an IPv6 address, in which
                        // case sendMessage falls back to 255.255.255.255.
                        return interfaceAddresses.next().getBroadcast();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcastai = dhcp.ipAddress & dhcp.netmask | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // quads[0] takes bits 0 to 7, so this ordering expects the first octet of the address in
        // the int's lowest byte.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcastai >> k * 8) & 0xFF);
        try {
            // broadcast stays null if the address cannot be built, and sendMessage then uses
            // 255.255.255.255.
            broadcast = InetAddress.getByAddress(quads);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return broadcast;
    }

    /**
     * Calculates android device screen size in inches
     * @return android device screen size in inches
     */
    private double getDisplaySize(){
        // Compute screen size
        Display display = getWindowManager().getDefaultDisplay();
        // Diagonal in inches from the pixel count divided by the physical dots per inch on each
        // axis. Example: 1080 by 1920 pixels at 420 dpi on both axes gives 2.57 by 4.57 inches and
        // a diagonal of about 5.24.
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

        return size;
    }

    /**
     * Get mac address
     * @return mac address
     */
    public static String getMacAddr() {

        // Builds a prefixed hardware address from wlan0 or eth0, and eth0 wins: it resets the
        // buffer and ends the scan. The default string survives only if listing the interfaces
        // throws; with neither interface present the result is an empty string, and a matched
        // interface without a hardware address returns an empty string at once.
        String macSerial = "02:00:00:00:00:00";
        try {
            StringBuilder buf = new StringBuilder();
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.getName().equalsIgnoreCase("wlan0") || nif.getName().equalsIgnoreCase("eth0")){
                    int eth=0;
                    if (nif.getName().equalsIgnoreCase("eth0")) {
                        buf = new StringBuilder();
                        buf.append("eth:");
                        eth = 1;
                    }
                    else
                        buf.append("wlan:");
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    for (byte b : macBytes) {
                        // Each byte becomes two upper-case hex digits and a colon. Example: bytes
                        // 0A 1B 2C 3D 4E 5F give wlan:0A:1B:2C:3D:4E:5F: and the next step drops
                        // the final colon.
                        buf.append(String.format("%02X:",b));
                    }

                    if (buf.length()>0)
                        buf.deleteCharAt(buf.length()-1);

                    if (eth==1)
                        break;
                }
            }
            macSerial = buf.toString();

        } catch (Exception ex) {
        }

        return macSerial;
    }

    /**
     * Create SHA = 512 hash
     * @param hashstring the plaintext string to hash
     * @return the sha 512 hash generated
     */
    static String hash512(String hashstring){
        // Returns the SHA-512 digest as 128 lower-case hex digits, or an empty string if the
        // algorithm is unavailable. The bytes come from the platform default charset, so both ends
        // of the master handshake must hash the same text the same way to match.
        StringBuilder sb=new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] hash = md.digest(hashstring.getBytes());
            for (int i = 0; i < hash.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // leaving a zero-padded pair. Example: byte 0x0A becomes 266, hex 10a, then 0a.
                sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Open purchase web page to buy an account
     */
    private void openPurchaseWebPage(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PlayerActivity.purchaseWebPageUri));
        startActivity(browserIntent);
    }

    /**
     * Scan QR
     */
    private void scanMaster(){
        // Shows a QR scanner dialog on the back camera; a read code becomes the slave value and
        // starts authentication. Its Cancel button opens the same account-code prompt that
        // askAccountCode builds.
        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity, R.style.splashScreenDialogTheme);
        builder.setTitle(getResources().getString(R.string.slavescanqr));
        LayoutInflater inflater = LayoutInflater.from(selfActivity);
        View view = inflater.inflate(R.layout.qrscanner, null);
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity, R.style.splashScreenDialogTheme);
                builder.setTitle(getResources().getString(R.string.enteraccountcode));
                final EditText input = new EditText(builder.getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accountStored = input.getText().toString();
                        //Save in preferences
                        seditor.putString("account_hash",accountStored);
                        seditor.commit();
                        afirsttime = true;
                        checkAuth();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accountStored = input.getText().toString();
                        //Save in preferences
                        seditor.putString("account_hash",accountStored);
                        seditor.commit();
                        afirsttime = true;
                        dialog.cancel();
                        checkSlave();
                    }
                });
                builder.show();
            }
        });
        final AlertDialog scanDialog = builder.create();
        qrCodeReaderView = (QRCodeReaderView) view.findViewById(R.id.qrdecoderview);
        qrCodeReaderView.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(String text, PointF[] points) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.authslave) + " ...", Toast.LENGTH_SHORT).show();
                // slave must be set before authenticate, which builds the checkauth URL from it.
                slave = text;
                authenticate();
                scanDialog.dismiss();
            }
        });
        // Turns decoding on and refocuses the camera every 2000 ms while the dialog is open.
        qrCodeReaderView.setQRDecodingEnabled(true);
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setBackCamera();
        scanDialog.show();
    }

    /**
     * Self registration window
     * */
    private void selfregistration(){
        // Takes an email address, stores it as the account code and requests checkauth with sr=1.
        // It calls authenticate directly because checkAuth would reset selfRegisterMode to 0
        // before sending.
        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
        builder.setTitle(getResources().getString(R.string.enteremailaddress));
        final EditText input = new EditText(builder.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = input.getText().toString();
                //Save in preferences
                seditor.putString("account_hash",accountStored);
                seditor.commit();
                afirsttime = true;
                selfRegisterMode = 1;
                authenticate();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Back goes through checkAuth, which also resets both mode flags to 0.
                checkAuth();
            }
        });
        builder.show();
    }

    /**
     * UDP packet sender
     * @param message the message to be sent
     * @param ip the ip of the next device
     */
    private void sendMessage(String message, String ip){
        InetAddress broadcast = null;
        try {
            broadcast = getBroadcastAddress();
            if (broadcast == null)
                broadcast = InetAddress.getByName("255.255.255.255"); //INADDR_BROADCAST
            if (ip != null)
                broadcast = InetAddress.getByName(ip);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (broadcast!=null) {
            // Allows network access on the calling thread, since authMaster calls this from the
            // main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Find the server using UDP broadcast
            //Open a random port to send the package
            try (DatagramSocket socket = new DatagramSocket()) {
                // This local socket is separate from the listening socket field; the try block
                // closes it right after the single send.
                socket.setBroadcast(true);
                byte[] sendData = message.getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, 56789);
                socket.send(sendPacket);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Show settings dialog after permission failure and redirect to settings to accept permission
     */
    private void showPermissionsSettingDialog()
    {
        // Offers the app's system settings page so a refused permission can be granted there; both
        // buttons finish the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
        builder.setTitle(getResources().getString(R.string.permissionsfailedgotosettings));
        builder.setPositiveButton(getResources().getString(R.string.menu_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                // The intent is started from the application context, not an activity, which
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                getApplicationContext().startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Parses the checkauth reply, a JSON array whose first object carries an authenticated code,
     * and picks the next screen: 1 launches the player, 3 lists devices to log out, 4 asks for a
     * device name, -2 and other codes show the message with a retry field, and self-registration
     * mode shows the message with Back or OK. Any parse failure, including the {} passed after
     * both requests fail or an empty array, lands in the catch and its server-failure dialog.
     */
    private void tryAuth(String response) {

        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
        AlertDialog.Builder accountCodeBuilder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
        // One EditText is shared by every branch; each call uses it in at most one dialog.
        final EditText input = new EditText(builder.getContext());

        try {
            authArray = new JSONArray(response);
            if (selfRegisterMode==0) {
                // Code 1: account_expiry is required, since a missing key throws into the
                // server-failure dialog; slaves and rid are optional and have their own catches,
                // so their absence still launches the player.
                if (authArray.getJSONObject(0).getString("authenticated").equals("1")) {
                    //Save state in preferences
                    seditor.putString("account_expiry", authArray.getJSONObject(0).getString("account_expiry"));
                    seditor.commit();
                    //Get slaves
                    try {
                        slaves = authArray.getJSONObject(0).getString("slaves");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        slaves = ""; // ignore, because slaves is optional
                    }
                    //Get state - rid
                    try {
                        //Save preference
                        seditor.putInt("rid", authArray.getJSONObject(0).getInt("rid"));
                        seditor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    launchPlayer();
                } else {
                    if (authArray.getJSONObject(0).getString("authenticated").equals("3")) {
                        builder.setTitle(authArray.getJSONObject(0).getString("message"));
                        String devicesArrayString = authArray.getJSONObject(0).getString("devices");
                        // devices arrives as a JSON array encoded inside a string, so it is parsed
                        // a second time here.
                        final JSONArray devicesArray = new JSONArray(devicesArrayString);
                        // With an empty device list no dialog is shown and nothing further
                        // happens.
                        if (devicesArray.length() > 0) {
                            List<String> devices = new ArrayList<>();
                            final List<Integer> ids = new ArrayList<>();
                            for (int i = 0; i < devicesArray.length(); i++) {
                                // Rows read name : mac, and ids keeps each server id at the same
                                // position, so a tap's position picks the id to log out.
                                devices.add(devicesArray.getJSONObject(i).getString("name") + " : " + devicesArray.getJSONObject(i).getString("mac"));
                                ids.add(devicesArray.getJSONObject(i).getInt("id"));
                            }
                            builder.setSingleChoiceItems(devices.toArray(new String[devices.size()]), -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, int position) {
                                    // Asks the server through the Retrofit interface to log out
                                    // the chosen device; only a reply body equal to 1 counts as
                                    // success, anything else shows a toast.
                                    ApiService.getClient(accountStored, PlayerActivity.clientapiURL, uid, mac).create(ApiInterface.class)
                                            .logoutDevice(ids.get(position)).enqueue(new Callback<Integer>() {
                                        @Override
                                        public void onFailure(Call<Integer> call, Throwable t) {
                                            t.printStackTrace();
                                        }

                                        @Override
                                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                                            if (response.body() != null && response.body() == 1) {
                                                // After 500 ms the device list closes and checkAuth
                                                // runs the whole account check again.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        devicesDialog.dismiss();
                                                        checkAuth();
                                                    }
                                                }, 500);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failedtologoutdevice), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.accountcode), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // The account-code prompt reuses the shared field, prefilled
                                    // with the current code, and Retry saves the edit before
                                    // checking again.
                                    accountCodeBuilder.setTitle(getResources().getString(R.string.accountcode));
                                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                                    accountCodeBuilder.setView(input);
                                    input.setText(accountStored);
                                    input.setTextColor(Color.WHITE);
                                    accountCodeBuilder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            accountStored = input.getText().toString();
                                            //Save in preferences
                                            seditor.putString("account_hash", accountStored);
                                            seditor.commit();
                                            afirsttime = true;
                                            checkAuth();
                                        }
                                    });
                                    accountCodeBuilder.show();
                                }
                            });
                            devicesDialog = builder.create();
                            devicesDialog.show();
                        }
                    } else {
                        // Code 4: the server's message becomes the title, and the typed name goes
                        // out as dname on the next checkauth.
                        if (authArray.getJSONObject(0).getString("authenticated").equals("4")) {
                            builder.setTitle(authArray.getJSONObject(0).getString("message"));
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder.setView(input);
                            input.setTextColor(Color.WHITE);
                            builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deviceName = input.getText().toString();
                                    afirsttime = true;
                                    checkAuth();
                                }
                            });
                            builder.show();
                        } else {
                            // Code -2: the server message with a prefilled account field; Retry
                            // saves the edited code and checks again, Cancel closes the activity.
                            if (authArray.getJSONObject(0).getString("authenticated").equals("-2")) {
                                builder.setMessage(authArray.getJSONObject(0).getString("message"));
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                builder.setView(input);
                                input.setText(accountStored);
                                builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        accountStored = input.getText().toString();
                                        //Save in preferences
                                        seditor.putString("account_hash", accountStored);
                                        seditor.commit();
                                        afirsttime = true;
                                        checkAuth();
                                    }
                                });
                                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                                //noinspection ConstantConditions
                                if ("terravision".equals("main")) {
                                    builder.setNeutralButton(getResources().getString(R.string.purchaseaccount), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            openPurchaseWebPage();
                                        }
                                    });
                                }
                                builder.show();
                            } else { //Other authentication errors
                                //Authentication failure
                                builder.setMessage(authArray.getJSONObject(0).getString("message"));
                                // Every remaining code gets the server message, a prefilled
                                // account field and Retry; the title and other buttons depend on
                                // the code below.
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                builder.setView(input);
                                input.setText(accountStored);

                                builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        accountStored = input.getText().toString();
                                        //Save in preferences
                                        seditor.putString("account_hash", accountStored);
                                        seditor.commit();
                                        afirsttime = true;
                                        checkAuth();
                                    }
                                });
                                // Code -3 marks a self-registration result; the resend button
                                // appears only when resendemail is 1, and a missing key simply
                                // leaves it out.
                                if (authArray.getJSONObject(0).getString("authenticated").equals("-3")) {//-3 and SelfRegistrationFailure
                                    builder.setTitle(getResources().getString(R.string.selfregistration));
                                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                                    try {
                                        if (authArray.getJSONObject(0).getString("resendemail").equals("1"))
                                            builder.setNeutralButton(getResources().getString(R.string.resendemail), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Calls authenticate directly, since checkAuth would
                                                    // reset resendEmailMode to 0 before the request goes
                                                    // out.
                                                    resendEmailMode = 1;
                                                    selfRegisterMode = 0;
                                                    afirsttime = true;
                                                    authenticate();
                                                }
                                            });
                                    } catch (JSONException e) { //not available
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Any other code gets the failed-account title, with Cancel
                                    // and Connect as slave.
                                    builder.setTitle(getResources().getString(R.string.failedtoauthac));
                                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                                    builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            accountStored = input.getText().toString();
                                            //Save in preferences
                                            seditor.putString("account_hash", accountStored);
                                            seditor.commit();
                                            afirsttime = true;
                                            dialog.cancel();
                                            checkSlave();
                                        }
                                    });
                                }
                                builder.show();
                            }
                        }
                    }
                }
            } else { //Selfregistration
                // Self-registration reply: the server's message with Quit always offered.
                builder.setTitle(getResources().getString(R.string.selfregistration));
                builder.setMessage(authArray.getJSONObject(0).getString("message"));
                builder.setPositiveButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                try {
                    // failed and continue both set the negative button, so when both are true the
                    // OK from continue replaces Back. Both reads share one try, so a missing
                    // failed key also skips the continue check.
                    if (authArray.getJSONObject(0).getBoolean("failed"))
                        builder.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                checkAuth();
                            }
                        });
                    if (authArray.getJSONObject(0).getBoolean("continue"))
                        builder.setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Leaving self-registration mode makes the next reply be read as a
                                // normal authentication result.
                                selfRegisterMode = 0;
                                authenticate();
                            }
                        });
                } catch (Exception e) { //not available
                    e.printStackTrace();
                }
                builder.show();

            }
        } catch (JSONException e) {
            e.printStackTrace();

            // Not cancelable, so the user must choose Retry, Wi-Fi settings or the account code.
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.notauth));
            builder.setMessage(getResources().getString(R.string.failedtoauthserver));
            builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // afirsttime is reset so the retry gets its primary and fallback attempts
                    // again.
                    afirsttime = true;
                    checkAuth();
                }
            });
            builder.setNeutralButton(getResources().getString(R.string.wifisettings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent postedIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(postedIntent);
                    checkConnection();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.accountcode), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The account-code button reconfigures this same builder with the input field
                    // and new buttons, then shows it as a new dialog.
                    builder.setTitle(getResources().getString(R.string.failedtoauthac));
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);
                    input.setText(accountStored);
                    input.setTextColor(Color.WHITE);
                    builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            accountStored = input.getText().toString();
                            //Save in preferences
                            seditor.putString("account_hash", accountStored);
                            seditor.commit();
                            afirsttime = true;
                            checkAuth();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            accountStored = input.getText().toString();
                            //Save in preferences
                            seditor.putString("account_hash", accountStored);
                            seditor.commit();
                            afirsttime = true;
                            dialog.cancel();
                            checkSlave();
                        }
                    });
                    builder.show();

                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Parses the checkupdate reply: when the server's versionCode is not above appVersionCode the
     * date check follows, otherwise a forced update starts at once and a normal one is offered
     * with Update now and Update later. A reply that cannot be parsed is treated as no update.
     */
    private void tryUpdate(String response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
        try {
            updateArray = new JSONArray(response);
            // Example: server 47 with appVersionCode 47 means no update; server 48 means an update
            // is available.
            if (updateArray.getJSONObject(0).getInt("versionCode")<=appVersionCode){
                try {
                    // selfregister is optional; when the key is missing the field keeps its
                    // earlier value.
                    selfregister = updateArray.getJSONObject(0).getBoolean("selfregister");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                afirsttime = true;
                checkDateTime();
            } else { //update is available
                if (updateArray.getJSONObject(0).getBoolean("force")) { //force update
                    // A forced update does not go on to the date check, so startup stops at this
                    // point.
                    updateApp();
                } else { //normal suggested update
                    builder.setTitle(getResources().getString(R.string.updateavailable));
                    builder.setMessage(getResources().getString(R.string.version) + " " + updateArray.getJSONObject(0).getString("versionName") + " " + getResources().getString(R.string.isavailable));
                    builder.setPositiveButton(getResources().getString(R.string.updatenow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateApp();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.updatelater), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            afirsttime = true;
                            try {
                                selfregister = updateArray.getJSONObject(0).getBoolean("selfregister");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            checkDateTime();
                        }
                    });
                    builder.show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            afirsttime = true;
            checkDateTime();
        }
    }

    /**
     * Perform the actual update
     */
    private void updateApp(){
        // On the stb flavor downloads the APK named by updateUrl through DownloadManager and opens
        // the installer when a download completes; on other flavors opens this package's store
        // page.
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.updating) + " ...", Toast.LENGTH_LONG).show();
        //TV download apk file
        if (BuildConfig.FLAVOR.equals("stb")) {
            String updateUrl = null;
            try {
                updateUrl = updateArray.getJSONObject(0).getString("updateUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // The file goes to the public Downloads folder as update.apk; a copy left by an
            // earlier update is deleted before the new download is queued.
            final String downloadFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            final String downloadFileName = "update.apk";
            final Uri apkUri = Uri.parse("file://" + downloadFilePath + downloadFileName);
            File to = new File(downloadFilePath + downloadFileName);
            if (to.exists())
                to.delete();
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateUrl));
            try {
                request.setDescription(getResources().getString(R.string.updateversion) + updateArray.getJSONObject(0).getString("versionName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.setTitle(getResources().getString(R.string.app_name));
            request.setDestinationUri(apkUri);
            // enqueue returns the id whose MIME type the receiver reads back to build the install
            // intent.
            final long downloadId = downloadManager.enqueue(request);
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {
                    // The installer starts with a new-task flag; the receiver then unregisters
                    // itself and the splash closes.
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, downloadManager.getMimeTypeForDownloadedFile(downloadId)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(promptInstall);
                    unregisterReceiver(this);
                    finish();
                }
            };
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } else {
            //Phone/Tablet redirect to download page
            final String appPackageName = getPackageName();
            try {
                // A market: link opens in a store app; when no app handles it, the web address for
                // the same package is opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * Check authentication
     */
    public void checkAuth() {
        //init preferences
        sprefs = getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        // Entry into account checking from the date check and from every Retry and Back; it
        // reloads the saved code from preferences, so callers save edits before calling.
        seditor = sprefs.edit();

        //reset values
        selfRegisterMode=0;
        resendEmailMode=0;
        //Load preference
        accountStored = sprefs.getString("account_hash",null);
        // With a saved code, a device flagged masterslave by an earlier master reply first looks
        // for its master, and others request checkauth at once; without a code the user is asked
        // for one.
        if (accountStored != null) {
            //check if he has been notified before that this is a slave
            if (sprefs.getBoolean("masterslave",false))
                authMaster();
            else
                authenticate();
        } else {
            if ("terravision".equals("main")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
                builder.setTitle(getResources().getString(R.string.welcometo) + " " + getResources().getString(R.string.app_name));
                builder.setNegativeButton(getResources().getString(R.string.enteraccountcode), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        askAccountCode();
                    }
                });
                if (selfregister) {
                    builder.setPositiveButton(getResources().getString(R.string.selfregistration), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selfregistration();
                        }
                    });
                }
                builder.setNeutralButton(getResources().getString(R.string.purchaseaccount), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openPurchaseWebPage();
                    }
                });
                builder.show();
            } else
                askAccountCode();
        }
    }

    /**
     * Check network availability
     */
    public void checkConnection() {
        // When online, drops the waiting dialog and the receiver, then starts the update check and
        // the splash ad refresh. When offline, registers one connectivity receiver and shows a
        // waiting dialog that cannot be cancelled; the receiver, Retry and Wi-Fi settings all call
        // back here.
        if (isNetworkAvailable()) {
            if (netdialog != null)
                netdialog.dismiss();
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);
            // Nulled so a later offline call registers a fresh receiver.
            connectivityReceiver = null;
            checkUpdate();
            DatabaseInitializer.updateSplashADs(AppDatabase.getAppDatabase(this), this);
        } else {
            if (connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                        if (isConnected) {
                            // Rechecks as soon as a connectivity broadcast reports a connected
                            // network, without waiting for the user to press Retry.
                            checkConnection();
                            Toast.makeText(context, getResources().getString(R.string.tryingtoconnect) + " ...", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.waitingforconnection) + " ...", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                registerReceiver(connectivityReceiver, intentFilter);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity,R.style.splashScreenDialogTheme);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.waitingforconnection) + " ...");
            builder.setMessage(getResources().getString(R.string.checknetworksettings));
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.setNeutralButton(getResources().getString(R.string.wifisettings),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent postedIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(postedIntent);
                            checkConnection();
                        }
                    });

            builder.setPositiveButton(getResources().getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkConnection();
                        }
                    });
            netdialog = builder.create();
            netdialog.show();

            Toast.makeText(this, getResources().getString(R.string.networkunavailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Check permissions
     */
    public void checkPermissions() {
        // Asks for storage first with code 1, then location with code 3; each answer comes back
        // through onRequestPermissionsResult, which calls here again, and init runs once both are
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
            }else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                init();
            }else
            { showPermissionsSettingDialog(); }
        } else {
            showPermissionsSettingDialog();
        }
    }

    /**
     * Choose or load the app language, then check the connection
     */
    public void init(){

        //init preferences
        sprefs = getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        // On the first launch asks for a language, otherwise applies the saved one. Either way the
        // locale is set before setContentView so the splash layout loads the chosen language's
        // resources, and checkConnection then starts the chain.
        seditor = sprefs.edit();

        //check first time choosing language
        final String applang = sprefs.getString("app_language",null);
        if(applang==null) {
            //Select language
            final CharSequence[] items = {  " Arabic ", " English ", " French " };
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.splashScreenDialogTheme);
            builder.setTitle("Select Language");
            // Item 1, English, is preselected; tapping any item applies it at once, as the dialog
            // has no OK button.
            builder.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String selectedLang;
                    // The index maps to a code: 0 is ar, 2 is fr, and 1 or anything else is en.
                    // The index itself is saved too, under app_language_index.
                    switch(item) {
                        case 0:
                            selectedLang = "ar";
                            break;
                        case 2:
                            selectedLang = "fr";
                            break;
                        case 1:
                        default:
                            selectedLang = "en";
                            break;
                    }
                    seditor.putString("app_language",selectedLang);
                    seditor.putInt("app_language_index",item);
                    seditor.commit();
                    Locale locale = new Locale(selectedLang);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    // Updates the base context's configuration so resource lookups in this
                    // activity use the new locale.
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                    dialog.dismiss();

                    setContentView(R.layout.activity_splash);
                    spinner = (ProgressBar)findViewById(R.id.progressBar);
                    spinner.setVisibility(View.VISIBLE);

                    Handler handler = new Handler();
                    // checkConnection is posted, so it runs on a later turn of the main loop,
                    // after this click handler and the layout change have finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // check connection to internet
                            checkConnection();
                        }
                    });
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else { //Language selected before
            String appLang = sprefs.getString("app_language","en");
            Locale locale = new Locale(appLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            setContentView(R.layout.activity_splash);
            spinner = (ProgressBar)findViewById(R.id.progressBar);
            spinner.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // check connection to internet
                    checkConnection();
                }
            });
        }
    }

    /**
     * Check internet connection availability
     * @return connection status
     */
    public boolean isNetworkAvailable() {
        // True only when there is an active network and it reports connected; no active network
        // gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Launches the video player after 2 seconds for appearance sake
     */
    public void launchPlayer(){
        // Waits SPLASH_TIME_OUT, 2000 ms, then opens PlayerActivity with the slaves text as extra
        // s and finishes, so back does not return to the splash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                Intent i = new Intent(SplashScreen.this, PlayerActivity.class);
                i.putExtra("s",slaves);
                startActivity(i);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Checks date and time again after returning from the date settings, unless the date was accepted meanwhile
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 99 is the date settings screen opened from the clock dialog; a non-null dtTask
        // means the clock has not passed yet, so it is checked again.
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case 99:
                if (dtTask != null)
                    checkDateTime();
                break;
            default:
                break;
        }

    }


    /**
     * Sets permissive StrictMode policies, routes volume keys to the music stream and prepares the
     * connectivity filter before any step can register a receiver. Runtime permission requests
     * exist only above API 22, so older devices go straight to init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permits every operation on the main thread, so blocking calls made there do not raise
        // StrictMode violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(1000);

       	if (Build.VERSION.SDK_INT > 22)
            checkPermissions();
        else
		    init();

    }

    /**
     * Unregister receiver when activity get destroyed
     */
    @Override
    protected void onDestroy() {
        // Unregister receiver on destroy
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
        // Teardown ends everything the splash may have started: receiver, waiting dialog, clock
        // check, rerun, master listener and its socket.
        if (netdialog != null)
            netdialog.dismiss();
        // An NTP result still in flight then sees dtTask != this and returns without acting.
        dtTask = null;
        dtHandler.removeCallbacks(runnableDT);
        if (receiveTask != null)
            receiveTask.cancel(true);
        // Closing the socket ends a blocked receive, which cancelling the task alone does not
        // interrupt.
        if (socket != null)
            socket.close();
        super.onDestroy();
    }

    /**
     * Exit the app after clicking the back button twice when the alert dialog isn't triggered
     * @param keyCode the key pressed
     * @param event key down event
     * @return action
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back needs two presses within 2 s to exit; other keys get the default handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                if (doubleBackToExitPressedOnce) {

                    if (Build.VERSION.SDK_INT >= 21) {
                        finishAndRemoveTask();
                    }

                    finish();
                    // System.exit ends the whole process after finishing, not just this activity.
                    System.exit(0);
                    return true;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getResources().getString(R.string.clickbacktoexit), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 2000);
                // Returning true consumes the first press, so the activity stays open.
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Continue after the user answered a permission request
     * @param requestCode 1 storage, 2 camera, 3 location
     * @param permissions the requested permissions
     * @param grantResults the grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as refused in each
        // case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissiongranted), Toast.LENGTH_SHORT);
                    toast.show();
                    checkPermissions();
                } else {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissionfailed), Toast.LENGTH_SHORT);
                    toast.show();
                    // Without storage the app closes.
                    finish();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissiongranted), Toast.LENGTH_SHORT);
                    toast.show();
                    scanMaster();
                } else {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissionfailed), Toast.LENGTH_SHORT);
                    toast.show();
                    // Without the camera the user can still type an account code instead of
                    // scanning.
                    askAccountCode();
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissiongranted), Toast.LENGTH_SHORT);
                    toast.show();
                    checkPermissions();
                } else {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissionfailed), Toast.LENGTH_SHORT);
                    toast.show();
                    // Refused location still lets startup continue while the system can ask again;
                    // after a permanent refusal the settings dialog is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                        init();
                    else
                        showPermissionsSettingDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the checkauth URL on a background thread and hands the body, or null, to
     * onAuthFetched on the main thread.
     */
    private class CheckAuthTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            return performRequest(url);
        }

        /**
         * Synchronous OkHttp call: returns the body of a 2xx reply, and null for any other status
         * or an I/O error. The try block closes the response after the body has been read.
         */
        protected String performRequest(String[] url){
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url[0])
                    .build();
            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            onAuthFetched(response);
        }

        /**
         * Any reply stops the master timeout. A null on the first attempt retries once with the
         * URL rewritten; a null on the fallback restores the URL and passes {} to tryAuth, which
         * cannot parse it as an array and shows the server-failure dialog.
         */
        protected void onAuthFetched(String response) {
            mainHandler.removeCallbacks(authTimeoutRunnable);
            if (response == null) {
                if (afirsttime) {
                    final StringBuilder sb = new StringBuilder(urlString);
                    // Inserts .ddns at index 15, then 1 at index 25 of the lengthened string, so
                    // the URL grows by 6 characters.
                    urlString=sb.insert(15, ".ddns").insert(25,"1").toString();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.authenticating) + " ... ...", Toast.LENGTH_SHORT).show();
                    afirsttime = false;
                    new CheckAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlString});
                } else {
                    final StringBuilder sb = new StringBuilder(urlString);
                    // Undoes the rewrite in reverse order: removes the 1 at index 25, then the
                    // five characters at 15 to 19, giving back the original URL.
                    urlString=sb.deleteCharAt(25).delete(15, 20).toString();
                    tryAuth("{}");
                }
            } else {
                tryAuth(response);
            }
        }
    }

    /**
     * Same fetch and fallback as CheckAuthTask but for the update URL, except that after both
     * attempts fail startup goes on to the date check.
     */
    private class CheckUpdateTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            return performRequest(url);
        }

        /**
         * Same synchronous request as CheckAuthTask.performRequest: the body on a 2xx reply,
         * otherwise null.
         */
        protected String performRequest(String[] url){
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url[0])
                    .build();
            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            onUpdateFetched(response);
        }

        protected void onUpdateFetched(String response) {
            if (response == null) {
                if (ufirsttime) {
                    final StringBuilder sb = new StringBuilder(updateurlString);
                    updateurlString=sb.insert(15, ".ddns").insert(25,"1").toString();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkingforupdate) + " ... ...", Toast.LENGTH_SHORT).show();
                    ufirsttime = false;
                    new CheckUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{updateurlString});

                } else {
                    final StringBuilder sb = new StringBuilder(updateurlString);
                    updateurlString=sb.deleteCharAt(25).delete(15, 20).toString();
                    // Both flags are reset so the next update and auth rounds start from their
                    // primary URLs.
                    ufirsttime=true;
                    afirsttime=true;
                    checkDateTime();
                }
            } else {
                tryUpdate(response);
            }
        }
    }

    /**
     * Listens on UDP port 56789 for the master's reply to authMaster's broadcast; a matching reply
     * returns the master's hash, and onMasterFound then requests checkauth with it.
     */
    class ReceiveTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... aVoid) {
            return listenForMaster(aVoid);
        }

        /**
         * Listen for the master and return authentication status
         * @param aVoid N/A
         * @return The authentication status
         */
        protected String listenForMaster(Void... aVoid){
            // Loops until cancelled; an error while opening or receiving is printed, followed by a
            // 5 s pause before the next try.
            try {
                //Keep a socket open to listen to all the UDP trafic that is destined for this port
                while (!isCancelled()) {
                    try {
                        if (socket==null) {
                            try {
                                // Created unbound so SO_REUSEADDR can be set before binding,
                                // letting the port be bound again while an earlier socket on it is
                                // still closing.
                                socket = new DatagramSocket(null);
                                socket.setReuseAddress(true);
                                socket.setBroadcast(true);
                                socket.bind(new InetSocketAddress(56789));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            socket.setBroadcast(true);
                        }
                        // 15,000 bytes, far above the 258-character message.
                        byte[] buffer = new byte[15000];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                        while (!isCancelled()) {
                            socket.receive(packet);
                            // getData returns the whole buffer, so trim drops the unused zero
                            // bytes after the message.
                            String data = new String(packet.getData()).trim();
                            // The sender's address is compared with this device's own address to
                            // skip its own broadcasts.
                            String ip = (packet.getAddress().getHostAddress());

                            //check if I am the one sending to myself
                            if (!getAddress().equals(ip)) {
                                //check if it is the right message
                                if (data.substring(0,128).equals(hash512(PlayerActivity.prefsName))){
                                    // Message layout, as built in authMaster: characters 0 to 127
                                    // the app hash, 128 the role, 129 to 256 the sender's account
                                    // hash, 257 onward the kind. Only role M with kind A is a
                                    // master's answer; a packet too short for these substrings
                                    // throws into the catch and its pause.
                                    authhash = data.substring(129,257);
                                    String role = data.substring(128,129);
                                    String slaveorauth = data.substring(257);
                                    if (role.equals("M") && slaveorauth.equals("A")){
                                        //Commit in preference that I am a slave
                                        seditor.putBoolean("masterslave",true);
                                        // Saving masterslave makes checkAuth start later launches
                                        // in authMaster.
                                        seditor.commit();
                                        // The hash is also held in authhash, written here on the
                                        // background thread and read by authenticate after
                                        // onPostExecute.
                                        return authhash;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            onMasterFound(message);
        }

        /**
         * A null result does nothing here; the timeout posted in authMaster then shows
         * failToAuthMaster.
         */
        protected void onMasterFound(String message) {
            if (message != null) {
                afirsttime = true;
                authenticate();
            }
        }
    }

    /**
     * Current master listener; authMaster replaces it and onDestroy cancels it.
     */
    private AsyncTask<Void, Void, String> receiveTask=null;

}
