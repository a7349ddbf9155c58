package com.braralin.player;

import android.support.v7.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;

/**
 * Plays a movie, an episode, a trailer or a clip.
 */
public class VodPlayerActivity extends AppCompatActivity {

    public static boolean isVisible;

    public static void showFP(JSONArray smsObj, String userNick, String userOSID) throws UnsupportedEncodingException, JSONException {
        CatchUpPlayerActivity.showFP(smsObj, userNick, userOSID);
    }

    public static void showNotfication(JSONArray notObj) throws JSONException {
        CatchUpPlayerActivity.showNotfication(notObj);
    }
}
