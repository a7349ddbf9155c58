/*
 * Refreshes the local epg and ads tables from the remote API and, for ads, loads the stored images
 * into image views on the screen that called. Each update method clears its table at once, reads
 * the stored account hash to build an API client and enqueues an asynchronous request. Its
 * callback inserts every returned row, then the ad methods look rows up by fixed ids and fill or
 * resize matching views. The ad methods cast the given Context to one particular activity, so each
 * must be called with that activity. Preferences, account hash and lists are static fields shared
 * by all methods and overwritten on each call.
 */
package com.braralin.localDB;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.braralin.CatchUpActivity;
import com.braralin.MainActivity;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.SplashScreen;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.player.VodPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DatabaseInitializer {

    private final static String TAG = DatabaseInitializer.class.getName();
    private static SharedPreferences prefs;
    /**
     * Reloaded from preferences at the start of every update method; it is "0" when no hash has
     * been stored, and that value is still passed to the client.
     */
    private static String accountStored;
    /**
     * Given a new empty list by each updateEPG call and filled later in the background task, which
     * reads this field when it runs.
     */
    private static ArrayList<EPG> epgList;
    /**
     * Every ad method assigns a new empty list here and fills it in its callback, which reads the
     * field when the response arrives, so it uses whichever list the latest call assigned.
     */
    private static ArrayList<ADs> adsList;

    /**
     * Multiplies by the display density and rounds to the nearest int: 300 dp at density 1.5 gives
     * 450 px, and 100 dp at density 2.0 gives 200 px. Used to size the banner slots below.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources()
                .getDisplayMetrics()
                .density;
        return Math.round( dp * density );
    }

    /**
     * The table is emptied synchronously before the request is sent, so it stays empty until a
     * response arrives, and for good if the request fails or returns no body.
     */
    public static void updateEPG (final AppDatabase database, final Context context) {
        //Clear the EPG table:

        database.epgDao().clearAll();

        // Read again on every call, so a changed account hash takes effect at the next update.
        prefs = context.getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash","0");
        // The client is built from the account hash and the base URL held as statics on
        // PlayerActivity.
        ApiInterface apiService = ApiService.getClient(accountStored,PlayerActivity.clientapiURL).create(ApiInterface.class);
        epgList = new ArrayList<>();
        Call<List<EPG>> call = apiService.GetEPG();

        call.enqueue(new Callback<List<EPG>>() {
            @Override
            public void onResponse(Call<List<EPG>> call, final Response<List<EPG>> response) {

                // Retrofit gives a null body for an unsuccessful HTTP status, so that case inserts
                // nothing and leaves the table cleared.
                if(response.body()!=null){
                    // Retrofit delivers this callback on the Android main thread, so the row
                    // inserts are moved onto an AsyncTask background thread.
                    new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            epgList.addAll(response.body());
                            // Rows go in one at a time through the varargs insertAll; because ids
                            // are generated, each one becomes a new row.
                            for (EPG epg : epgList) {
                                database.epgDao().insertAll(epg);
                            }

                            Log.d("itv","EPG Updated");
                            return null;
                        }
                    }.execute();

                }
            }
            // A failed request is ignored and leaves the epg table empty.
            @Override
            public void onFailure(Call<List<EPG>> call, Throwable throwable) {

            }
        });



    }

    /**
     * Needs the PlayerActivity whose layout holds these views, since every lookup casts context to
     * it. Fixed ad ids choose the slots: 15 is the watermark, 1 to 4 are the corners, 5 is under
     * the menu, 6 is inside the channel list and 7 is above the info bar. Every ad method clears
     * this same ads table and refills it with the whole list, not just the ids it reads.
     */
    public static void updateADs (final AppDatabase database, final Context context) {
        //Clear the ads table:

        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash","0");
        ApiInterface apiService = ApiService.getClient(accountStored,PlayerActivity.clientapiURL).create(ApiInterface.class);
        // The request is the same GetADs call used by every ad method; only the ids read back
        // afterwards differ.
        adsList = new ArrayList<>();
        Call<List<ADs>> call = apiService.GetADs();

        call.enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {

                // Unlike updateEPG, the inserts and the lookups that follow run directly in this
                // callback.
                if(response.body()!=null){


                            adsList.addAll(response.body());
                            for (ADs ad : adsList) {
                                database.adsDao().insertAll(ad);
                            }

                    // Rows are read back through AppDatabase.getAppDatabase(context) rather than
                    // the database argument; findByID yields null when the server sent no ad with
                    // that id.
                    ADs foundwatermark = AppDatabase.getAppDatabase(context).adsDao().findByID(15);
                    ImageView watermark = ((PlayerActivity) context).findViewById(R.id.watermark);
                    if(foundwatermark != null){
                        // The catch covers only exceptions thrown while the Glide request is being
                        // set up; Glide loads the image asynchronously, so a bad image URL is not
                        // reported here.
                        try {
                            Glide.with(context).load(foundwatermark.getImage()).into(watermark);
                        } catch (Exception e){
                            watermark.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        // A missing watermark is blanked with the transparent drawable; its
                        // visibility is never changed, found or not.
                        watermark.setImageResource(R.drawable.transparent);
                    }

                    ADs foundTopRight = AppDatabase.getAppDatabase(context).adsDao().findByID(1);
                    ImageView adTopRight = ((PlayerActivity) context).findViewById(R.id.adTopRight);
                    // A found corner ad is also made VISIBLE; when it is absent or the load
                    // throws, only the image is blanked and the visibility stays as before.
                    if(foundTopRight != null){
                        try {
                            Glide.with(context).load(foundTopRight.getImage()).into(adTopRight);
                            adTopRight.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adTopRight.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adTopRight.setImageResource(R.drawable.transparent);
                    }

                    ADs foundTopLeft = AppDatabase.getAppDatabase(context).adsDao().findByID(2);
                    ImageView adTopLeft = ((PlayerActivity) context).findViewById(R.id.adTopLeft);
                    if(foundTopLeft != null){
                        try {
                            Glide.with(context).load(foundTopLeft.getImage()).into(adTopLeft);
                            adTopLeft.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adTopLeft.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adTopLeft.setImageResource(R.drawable.transparent);
                    }

                    ADs foundBottomRight = AppDatabase.getAppDatabase(context).adsDao().findByID(3);
                    ImageView adBottomRight = ((PlayerActivity) context).findViewById(R.id.adBottomRight);
                    if(foundBottomRight != null){
                        try {
                            Glide.with(context).load(foundBottomRight.getImage()).into(adBottomRight);
                            adBottomRight.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adBottomRight.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adBottomRight.setImageResource(R.drawable.transparent);
                    }

                    ADs foundBottomLeft = AppDatabase.getAppDatabase(context).adsDao().findByID(4);
                    ImageView adBottomLeft = ((PlayerActivity) context).findViewById(R.id.adBottomLeft);
                    if(foundBottomLeft != null){
                        try {
                            Glide.with(context).load(foundBottomLeft.getImage()).into(adBottomLeft);
                            adBottomLeft.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adBottomLeft.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adBottomLeft.setImageResource(R.drawable.transparent);
                    }

                    ADs foundUnderMenu = AppDatabase.getAppDatabase(context).adsDao().findByID(5);
                    ImageView adUnderMenu = ((PlayerActivity) context).findViewById(R.id.adUnderMenu);
                    // The two layout-sized slots are resized as well as filled: a found ad gets a
                    // fixed dp size converted by dpToPx, while a missing ad or a thrown exception
                    // shrinks the slot to 0 by 0 so it takes no layout space.
                    ViewGroup.LayoutParams layoutParamsMenu = adUnderMenu.getLayoutParams();
                    if(foundUnderMenu != null){
                        try {
                            Glide.with(context).load(foundUnderMenu.getImage()).into(adUnderMenu);
                            // 300 by 100 dp; at density 2.0 this becomes 600 by 200 px.
                            layoutParamsMenu.width = dpToPx(300,context);
                            layoutParamsMenu.height = dpToPx(100,context);
                            adUnderMenu.setLayoutParams(layoutParamsMenu);
                            adUnderMenu.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adUnderMenu.setImageResource(R.drawable.transparent);
                            // The catch path collapses the slot exactly as a missing ad does.
                            layoutParamsMenu.width = 0;
                            layoutParamsMenu.height = 0;
                            adUnderMenu.setLayoutParams(layoutParamsMenu);
                            e.printStackTrace();
                        }
                    } else {
                        adUnderMenu.setImageResource(R.drawable.transparent);
                        layoutParamsMenu.width = 0;
                        layoutParamsMenu.height = 0;
                        adUnderMenu.setLayoutParams(layoutParamsMenu);
                    }

                    ADs foundInsideChList = AppDatabase.getAppDatabase(context).adsDao().findByID(6);
                    ImageView adInsideChList = ((PlayerActivity) context).findViewById(R.id.adInsideChList);
                    ViewGroup.LayoutParams layoutParamsChList = adInsideChList.getLayoutParams();
                    if(foundInsideChList != null){
                        try {
                            Glide.with(context).load(foundInsideChList.getImage()).into(adInsideChList);
                            // 500 by 100 dp; at density 1.5 this becomes 750 by 150 px.
                            layoutParamsChList.width = dpToPx(500,context);
                            layoutParamsChList.height = dpToPx(100,context);
                            adInsideChList.setLayoutParams(layoutParamsChList);
                            adInsideChList.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adInsideChList.setImageResource(R.drawable.transparent);
                            layoutParamsChList.width = 0;
                            layoutParamsChList.height = 0;
                            adInsideChList.setLayoutParams(layoutParamsChList);
                            e.printStackTrace();
                        }
                    } else {
                        adInsideChList.setImageResource(R.drawable.transparent);
                        layoutParamsChList.width = 0;
                        layoutParamsChList.height = 0;
                        adInsideChList.setLayoutParams(layoutParamsChList);
                    }

                    // Slot 7 only swaps its image; neither its size nor its visibility is touched.
                    ADs foundAboveProgramInfo = AppDatabase.getAppDatabase(context).adsDao().findByID(7);
                    ImageView adAboveInfoBar = ((PlayerActivity) context).findViewById(R.id.adAboveInfoBar);
                    if(foundAboveProgramInfo != null){
                        try {
                            Glide.with(context).load(foundAboveProgramInfo.getImage()).into(adAboveInfoBar);
                        } catch (Exception e){
                            adAboveInfoBar.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adAboveInfoBar.setImageResource(R.drawable.transparent);
                    }

                } else {
                    // With no body, only the two sized slots are collapsed; the watermark, corner
                    // and info bar slots keep whatever they showed before. A failed request also
                    // ends here through onFailure.
                    ImageView adUnderMenu = ((PlayerActivity) context).findViewById(R.id.adUnderMenu);
                    ViewGroup.LayoutParams layoutParamsMenu = adUnderMenu.getLayoutParams();
                    adUnderMenu.setImageResource(R.drawable.transparent);
                    layoutParamsMenu.width = 0;
                    layoutParamsMenu.height = 0;
                    adUnderMenu.setLayoutParams(layoutParamsMenu);

                    ImageView adInsideChList = ((PlayerActivity) context).findViewById(R.id.adInsideChList);
                    ViewGroup.LayoutParams layoutParamsChList = adInsideChList.getLayoutParams();
                    adInsideChList.setImageResource(R.drawable.transparent);
                    layoutParamsChList.width = 0;
                    layoutParamsChList.height = 0;
                    adInsideChList.setLayoutParams(layoutParamsChList);
                }
            }
            @Override
            public void onFailure(Call<List<ADs>> call, Throwable throwable) {
                // A failed request collapses the sized slots as an empty body does.
                onResponse(call, Response.<List<ADs>>success(null));
            }
        });



    }

    /**
     * Same reload as updateADs for the VOD player: context must be a VodPlayerActivity, and ids 10
     * to 13 fill its four corner slots. A view is looked up only when its ad exists, so a missing
     * ad, a null body or a failed request leaves that slot untouched.
     */
    public static void updateVodPlayerADs (final AppDatabase database, final Context context) {
        //Clear the ads table:

        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash","0");
        ApiInterface apiService = ApiService.getClient(accountStored,PlayerActivity.clientapiURL).create(ApiInterface.class);
        adsList = new ArrayList<>();
        Call<List<ADs>> call = apiService.GetADs();

        call.enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {

                if(response.body()!=null){


                    adsList.addAll(response.body());
                    for (ADs ad : adsList) {
                        database.adsDao().insertAll(ad);
                    }


                    ADs foundTopRight = AppDatabase.getAppDatabase(context).adsDao().findByID(10);
                    if(foundTopRight != null){
                        ImageView adTopRight = ((VodPlayerActivity) context).findViewById(R.id.adTopRightVod);
                        try {
                            Glide.with(context).load(foundTopRight.getImage()).into(adTopRight);
                            // Visibility is set only after Glide accepts the request; if it
                            // throws, the slot is blanked but keeps its earlier visibility.
                            adTopRight.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adTopRight.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }

                    ADs foundTopLeft = AppDatabase.getAppDatabase(context).adsDao().findByID(11);
                    if(foundTopLeft != null){
                        ImageView adTopLeft = ((VodPlayerActivity) context).findViewById(R.id.adTopLeftVod);
                        try {
                            Glide.with(context).load(foundTopLeft.getImage()).into(adTopLeft);
                            adTopLeft.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adTopLeft.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }

                    ADs foundBottomRight = AppDatabase.getAppDatabase(context).adsDao().findByID(12);
                    if(foundBottomRight != null){
                        ImageView adBottomRight = ((VodPlayerActivity) context).findViewById(R.id.adBottomRightVod);
                        try {
                            Glide.with(context).load(foundBottomRight.getImage()).into(adBottomRight);
                            adBottomRight.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adBottomRight.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }

                    ADs foundBottomLeft = AppDatabase.getAppDatabase(context).adsDao().findByID(13);
                    if(foundBottomLeft != null){
                        ImageView adBottomLeft = ((VodPlayerActivity) context).findViewById(R.id.adBottomLeftVod);
                        try {
                            Glide.with(context).load(foundBottomLeft.getImage()).into(adBottomLeft);
                            adBottomLeft.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adBottomLeft.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }

                }
            }
            @Override
            public void onFailure(Call<List<ADs>> call, Throwable throwable) {

            }
        });



    }

    /**
     * Context must be a MainActivity; id 9 fills its VOD menu banner. A null body or a failed
     * request leaves the banner as it was.
     */
    public static void updateVodMenuADs (final AppDatabase database, final Context context) {
        //Clear the ads table:

        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash","0");
        ApiInterface apiService = ApiService.getClient(accountStored,PlayerActivity.clientapiURL).create(ApiInterface.class);
        adsList = new ArrayList<>();
        Call<List<ADs>> call = apiService.GetADs();

        call.enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {

                if(response.body()!=null){


                    adsList.addAll(response.body());
                    for (ADs ad : adsList) {
                        database.adsDao().insertAll(ad);
                    }


                    ADs foundVodMenu = AppDatabase.getAppDatabase(context).adsDao().findByID(9);
                    // Fetched before the null check because both branches resize it.
                    ImageView adVodMenu = ((MainActivity) context).findViewById(R.id.adVodMenu);
                    ViewGroup.LayoutParams layoutParamsVodMenu = adVodMenu.getLayoutParams();
                    if(foundVodMenu != null){
                        try {
                            Glide.with(context).load(foundVodMenu.getImage()).into(adVodMenu);
                            // 600 by 100 dp when found; a missing ad or a thrown exception
                            // collapses it to 0 by 0, as with the live-TV sized slots.
                            layoutParamsVodMenu.width = dpToPx(600,context);
                            layoutParamsVodMenu.height = dpToPx(100,context);
                            adVodMenu.setLayoutParams(layoutParamsVodMenu);
                            adVodMenu.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adVodMenu.setImageResource(R.drawable.transparent);
                            layoutParamsVodMenu.width = 0;
                            layoutParamsVodMenu.height = 0;
                            adVodMenu.setLayoutParams(layoutParamsVodMenu);
                            e.printStackTrace();
                        }
                    } else {
                        adVodMenu.setImageResource(R.drawable.transparent);
                        layoutParamsVodMenu.width = 0;
                        layoutParamsVodMenu.height = 0;
                        adVodMenu.setLayoutParams(layoutParamsVodMenu);
                    }


                }
            }
            // Ignored: the banner keeps its earlier size and image.
            @Override
            public void onFailure(Call<List<ADs>> call, Throwable throwable) {

            }
        });



    }

    /**
     * Context must be a CatchUpActivity; id 8 fills its menu slot. Unlike the sized slots, nothing
     * is blanked or collapsed when the ad is missing.
     */
    public static void updateCatchUpMenuADs (final AppDatabase database, final Context context) {
        //Clear the ads table:

        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash","0");
        ApiInterface apiService = ApiService.getClient(accountStored,PlayerActivity.clientapiURL).create(ApiInterface.class);
        adsList = new ArrayList<>();
        Call<List<ADs>> call = apiService.GetADs();

        call.enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {

                if(response.body()!=null){


                    adsList.addAll(response.body());
                    for (ADs ad : adsList) {
                        database.adsDao().insertAll(ad);
                    }


                    ADs foundCatchUpMenu = AppDatabase.getAppDatabase(context).adsDao().findByID(8);
                    if(foundCatchUpMenu != null){
                        // The view is fetched only after the ad is found, so a CatchUpActivity
                        // cast happens only when there is an image to show.
                        ImageView adCatchUpMenu = ((CatchUpActivity) context).findViewById(R.id.adCatchUpMenu);
                        try {
                            Glide.with(context).load(foundCatchUpMenu.getImage()).into(adCatchUpMenu);
                            adCatchUpMenu.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            adCatchUpMenu.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }

                }
            }
            @Override
            public void onFailure(Call<List<ADs>> call, Throwable throwable) {

            }
        });



    }
    /**
     * Context must be a SplashScreen; id 14 is loaded into its splash image view without changing
     * its visibility, and a missing ad, null body or failed request changes nothing.
     */
    public static void updateSplashADs (final AppDatabase database, final Context context) {
        //Clear the ads table:

        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash","0");
        ApiInterface apiService = ApiService.getClient(accountStored,PlayerActivity.clientapiURL).create(ApiInterface.class);
        adsList = new ArrayList<>();
        Call<List<ADs>> call = apiService.GetADs();

        call.enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {

                if(response.body()!=null){


                    adsList.addAll(response.body());
                    for (ADs ad : adsList) {
                        database.adsDao().insertAll(ad);
                    }


                    ADs foundSplash = AppDatabase.getAppDatabase(context).adsDao().findByID(14);
                    if(foundSplash != null){
                        ImageView adSplashScreen = ((SplashScreen) context).findViewById(R.id.adSplashScreen);
                        try {
                            Glide.with(context).load(foundSplash.getImage()).into(adSplashScreen);
                        } catch (Exception e){
                            adSplashScreen.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }

                }
            }
            // Ignored: the splash view keeps whatever it showed.
            @Override
            public void onFailure(Call<List<ADs>> call, Throwable throwable) {

            }
        });



    }
}
