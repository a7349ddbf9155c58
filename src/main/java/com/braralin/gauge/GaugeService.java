/*
 * Samples the device's total sent and received byte counters every two seconds and shows the
 * download rate, in megabits per second, on a TextView handed in through setTextViewToModify.
 * onCreate calls createService, which resets state and starts a self-reposting Runnable on
 * updateHandler. Each tick calls initiateUpdate, which turns the counter difference and the
 * elapsed nanoseconds into bytes per second and passes them to updateNotification. A per-app list
 * built from installed packages can name the app with the highest transfer rate, but
 * initiateUpdate consults it only while eitherNotificationOrWidgetRequestsActiveApp is true.
 */
package com.braralin.gauge;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GaugeService extends IntentService {

    private NotificationManager mNotifyMgr;
    private Notification.Builder mBuilder;
    private PackageManager packageManager;
    /**
     * One entry per installed application, rebuilt by loadAllAppsIntoAppDataUsageList and read or
     * filled only inside synchronized methods.
     */
    private List<AppDataUsage> appDataUsageList;
    private int N = 0;
    private int[] ids;
    private AppWidgetManager manager;
    private boolean widgetExist;
    private List<UnitConverter> widgetUnitMeasurementConverters;
    private List<RemoteViews> widgetRemoteViews;
    private UnitConverter converter;
    private String unitMeasurement;
    private boolean eitherNotificationOrWidgetRequestsActiveApp;
    private boolean showTotalValueNotification;
    private boolean hideNotification;

    private boolean widgetRequestsActiveApp;
    private boolean showActiveApp;
    private boolean notificationEnabled;
    /**
     * True until the first tick seeds the previous byte counters, so that tick reports a zero rate
     * instead of the total since boot.
     */
    private boolean firstUpdate;

    /**
     * Created when the service object is built, so it posts to the main thread's looper, where the
     * TextView may be updated.
     */
    private Handler updateHandler = new Handler();
    private Runnable updater;
    /**
     * Counter values from the previous tick; each tick's rate is the difference from these.
     */
    private long previousBytesSentSinceBoot;
    private long previousBytesReceivedSinceBoot;
    /**
     * System.nanoTime of the previous tick; it is zero before the first tick, which does not
     * matter because that tick's byte difference is zero.
     */
    private long start = 0;
    /**
     * Seconds added up across ticks; once it reaches 86400 (24 hours) the app list is fully
     * reloaded and this goes back to zero.
     */
    private double totalSecondsSinceLastPackageRefresh = 0;
    private double totalSecondsSinceNotificaitonTimeUpdated = 0;
    private PowerManager pm;

    private SharedPreferences sharedPref;

    private int count = 1;

    public GaugeService() {
        // IntentService uses this name for its worker thread.
        super("test");
    }


    /**
     * Appends one AppDataUsage built from the package's label and uid; duplicates are not checked,
     * and the only caller clears the list first.
     */
    private synchronized void addAppToAppDataUsageList(ApplicationInfo applicationInfo) {
        String appName = (String) packageManager.getApplicationLabel(applicationInfo);
        int appUid = applicationInfo.uid;

        AppDataUsage appDataUsage = new AppDataUsage(appName, appUid);
        appDataUsageList.add(appDataUsage);
    }


    /**
     * The service argument only supplies the context for the default SharedPreferences; the unit
     * is fixed to megabits per second and the tick interval to two seconds.
     */
    private void createService(Service service) {

        firstUpdate = true;
        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(service);
        unitMeasurement = "Kbps";
        showTotalValueNotification = false;
        converter = getUnitConverter(unitMeasurement);

        eitherNotificationOrWidgetRequestsActiveApp = false;

        long interval = 2L;
        startUpdateService(interval);
    }


    /**
     * Linear scan for the highest getTransferRate; only a rate strictly above zero counts and ties
     * keep the earlier entry. Example: rates 0, 500, 500 give the first 500-rate app wrapped as
     * "(Name)", while an empty list or all zeros give "(...)".
     */
    private synchronized String getActiveAppWithTrafficApi(){
        long maxUsage = 0;
        String activeApp = "";
        for (int i = 0; i<appDataUsageList.size(); i++){
            AppDataUsage appUsage = appDataUsageList.get(i);
            long transferRate = appUsage.getTransferRate();
            if (transferRate > maxUsage){
                maxUsage = transferRate;
                activeApp = appUsage.getAppName();
            }
        }
        return activeApp.equals("")? "(...)":"(" + activeApp +")";
    }


    /**
     * Multiplies by 8 for bits and divides by 1,000,000 for megabits. Example: 250000 bytes per
     * second gives 2.0.
     */
    private UnitConverter getUnitConverter(String measurementUnit){

        return new UnitConverter() {
            @Override
            public double convert(double bytesPerSecond) {
                return (8*bytesPerSecond)/(1000000);    // the (8*bytesPerSecond)/(1000*1000) converts the bytesPerSecond in mbit/s
            }
        };

    }


    /**
     * Measures the seconds since the previous call with System.nanoTime, reads the device-wide
     * TrafficStats totals and divides each byte difference by those seconds. Example: 500000 more
     * received bytes over 2.0 s give 250000 B/s, shown as 2.00 Mbps.
     */
    private synchronized void initiateUpdate(){

        // initilaize the previousBytesSentSinceBoot and previousBytesSentSinceBoot when it's the first update
        if (firstUpdate){
            previousBytesSentSinceBoot = TrafficStats.getTotalTxBytes();
            previousBytesReceivedSinceBoot = TrafficStats.getTotalRxBytes();
            firstUpdate=false;
        }

        long end = System.nanoTime() - start;
        long bytesSentSinceBoot = TrafficStats.getTotalTxBytes();
        long bytesReceivedSinceBoot = TrafficStats.getTotalRxBytes();
        // Reset right after the counters are read, so the next interval is measured from this
        // sample.
        start = System.nanoTime(); //resets timer
        double secondsSinceLastUsageCheck = ((end / 1000000000.0));

        // totalSecondsSinceLastPackageRefresh and totalSecondsSinceNotificaitonTimeUpdated hold the total amount of seconds since last update
        totalSecondsSinceLastPackageRefresh += secondsSinceLastUsageCheck;
        totalSecondsSinceNotificaitonTimeUpdated += secondsSinceLastUsageCheck;

        long difUpload = bytesSentSinceBoot - previousBytesSentSinceBoot;
        long difDownload = bytesReceivedSinceBoot - previousBytesReceivedSinceBoot;

        // Floating-point division, so a zero interval yields Infinity or NaN instead of throwing.
        double bytesSentPerSec = difUpload/secondsSinceLastUsageCheck;
        double bytesReceivePerSec = difDownload/secondsSinceLastUsageCheck;

        //We now save the current bytes, so that we can compare it with the next update to see the difference
        previousBytesSentSinceBoot = bytesSentSinceBoot;
        previousBytesReceivedSinceBoot = bytesReceivedSinceBoot;

        String activeApp = "";
        // The per-app scan and the daily reload run only when the active app is requested;
        // otherwise activeApp stays empty.
        if (eitherNotificationOrWidgetRequestsActiveApp){
            // this method calculated the active app using TrafficSatistics
            activeApp = getActiveAppWithTrafficApi();
            // check if it's time to update the full list of installed apps:
            if (totalSecondsSinceLastPackageRefresh >= 24*3600){
                loadAllAppsIntoAppDataUsageList();
                totalSecondsSinceLastPackageRefresh = 0;
            }
        }

        updateNotification(bytesSentPerSec, bytesReceivePerSec, activeApp);
    }

    /**
     * Refills the list in place from every application PackageManager reports with no flags, one
     * entry per package; the list is created on first use.
     */
    private synchronized void loadAllAppsIntoAppDataUsageList() {
        // clear list or if list not yet defined define it
        if (appDataUsageList !=null){
            appDataUsageList.clear();
        }else {
            appDataUsageList = new  ArrayList<>();
        }

        List<ApplicationInfo> list = packageManager.getInstalledApplications(0);

        for (ApplicationInfo applicationInfo:list){
            addAppToAppDataUsageList(applicationInfo);
        }
    }

    /**
     * Static so an activity can hand over its view before or after the service starts; the updater
     * skips its ticks while it is null.
     */
    private static TextView bandwidthusage;
    public static void setTextViewToModify(TextView textView) {
        bandwidthusage = textView;
    }

    /**
     * The Runnable reposts itself every updateTimeInSeconds seconds and its first run comes one
     * interval after start; the loop lasts until onDestroy removes it.
     */
    private void startUpdateService(final long updateTimeInSeconds) {
        updater = new Runnable(){
            public void run(){
                // A tick that finds the view unset skips the update but still posts the next one.
                if(bandwidthusage != null) {
                    initiateUpdate();
                }
                updateHandler.postDelayed(this, updateTimeInSeconds * 1000);
            }
        };
        updateHandler.postDelayed(updater, 1000*updateTimeInSeconds);
    }

    /**
     * Writes only the download rate, converted and rounded to two decimals; String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    private void updateNotification(double bytesSentPerSec, double bytesReceivePerSec, String activeApp) {
        String downloadValue = String.format("%.2f", converter.convert(bytesReceivePerSec));

        bandwidthusage.setText(downloadValue + " " + "Mbps");
    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        createService(this);
    }

    /**
     * A start intent whose extras carry PACKAGE_ADDED true reloads the app list, but only while
     * the active app is requested. START_NOT_STICKY tells the system not to recreate the service
     * after killing it unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean packageAdded = (intent != null && intent.getExtras() != null) && intent.getExtras().getBoolean("PACKAGE_ADDED");

        if (packageAdded && eitherNotificationOrWidgetRequestsActiveApp) loadAllAppsIntoAppDataUsageList();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removing the pending updater ends the tick loop, so no later tick touches the TextView.
     */
    @Override
    public void onDestroy() {
        try{
            updateHandler.removeCallbacks(updater);
        }catch (NullPointerException e){
        }
        stopSelf();
        super.onDestroy();
    }


}
