/*
 * Builds the VOD menu: it sets the layout through setScreen, refreshes the menu's ads into the
 * local database, wires My List to the list pager, and fills a vertical list with one
 * SectionCardAdapter row per section fetched from the middleware. Its two static helpers are used
 * by the other VOD screens: setScreen gives each of them a working back button, and api builds a
 * middleware client authorised with the stored account token.
 */
package com.braralin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.braralin.Adapters.SectionCardAdapter;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.SectionDataModel;
import com.braralin.ui.ListPagerActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The video-on-demand menu: one row of cards per section, My List and the menu's ad.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(this, R.layout.activity_main);
        DatabaseInitializer.updateVodMenuADs(AppDatabase.getAppDatabase(getApplicationContext()), this);

        findViewById(R.id.myList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ListPagerActivity receives the literal section name MyList and the localized
                // title through extras.
                startActivity(new Intent(MainActivity.this, ListPagerActivity.class)
                        .putExtra("section", "MyList")
                        .putExtra("Title", getResources().getString(R.string.mylist)));
            }
        });

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        Call<List<SectionDataModel>> call = api(this).GetSections();
        call.enqueue(new Callback<List<SectionDataModel>>() {
            @Override
            public void onResponse(Call<List<SectionDataModel>> call, Response<List<SectionDataModel>> response) {
                // With no body, or on failure, the menu stays empty and nothing retries.
                if (response.body() != null) {
                    recyclerView.setAdapter(new SectionCardAdapter(MainActivity.this, new ArrayList<>(response.body())));
                }
            }

            @Override
            public void onFailure(Call<List<SectionDataModel>> call, Throwable t) {
                Log.d("SectionsRequest", t.toString());
            }
        });
    }

    /**
     * Sets the layout of a video-on-demand screen; its back button closes the screen.
     */
    public static void setScreen(final Activity activity, int layout) {
        activity.setContentView(layout);
        // Every layout passed here must contain a view with the id back; otherwise findViewById
        // returns null and setting the listener throws.
        activity.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * The middleware client with the account's token.
     */
    public static ApiInterface api(Context context) {
        // The token is read afresh on every call, so a newly stored account_hash takes effect on
        // the next request; when none is stored, null is passed to getClient.
        String token = context.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE).getString("account_hash", null);
        return ApiService.getClient(token).create(ApiInterface.class);
    }
}
