package com.braralin;

import android.support.v7.app.AppCompatActivity;

import com.braralin.player.CatchUpPlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;

/**
 * The live-TV screen.
 */
public class PlayerActivity extends AppCompatActivity {

    public static final String prefsName = "braralinPrefs";
    public static final String clientapiURL = BuildConfig.CLIENT_API_URL;
    public static final String ntpURL = BuildConfig.NTP_HOST;
    public static final String MQTT_BROKER_URL = BuildConfig.MQTT_BROKER_URL;
    public static final String purchaseWebPageUri = BuildConfig.PURCHASE_WEB_PAGE_URI;

    public static boolean isVisible;

    public static void showFP(JSONArray smsObj, String userNick, String userOSID) throws UnsupportedEncodingException, JSONException {
        CatchUpPlayerActivity.showFP(smsObj, userNick, userOSID);
    }

    public static void showNotfication(JSONArray notObj) throws JSONException {
        CatchUpPlayerActivity.showNotfication(notObj);
    }

    public void gotoChannelID(int id) {
    }
}
