/*
 * Shows one season's episode list. It reads the series and season from the launching intent, fills
 * the shared detail header, then asks the API for that season's episodes. When they arrive, each
 * episode is matched against the local vod table by id, type and section, so the adapter receives
 * the watched flags already set.
 */
package com.braralin.Series;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.braralin.Adapters.EpisodesAdapter;
import com.braralin.MainActivity;
import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.objects.Episode;
import com.braralin.objects.Season;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.braralin.ui.MovieDetailActivity.setDetailLayout;
import static com.braralin.ui.MovieDetailActivity.showDetail;

/**
 * The episodes of one season; those watched (vod table) show the watched icon.
 */
public class EpisodesListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent current = getIntent();
        final String section = current.getStringExtra("section");
        final String serieTitle = current.getStringExtra("serieTitle");
        // The label is the localized season word followed by the number, so season 3 becomes that
        // word plus " 3"; a missing extra gives 0.
        final String seasonTitle = getResources().getString(R.string.season) + " " + current.getIntExtra("season", 0);
        setDetailLayout(this, current.getStringExtra("sectionLogo"));
        showDetail(this, serieTitle, seasonTitle, "", current.getStringExtra("serieThumb"));
        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The API takes a list of seasons; only serieID and season are filled, and both default to
        // 0 when the intent lacks them.
        Season season = new Season();
        season.setSerieID(current.getIntExtra("serieID", 0));
        season.setSeason(current.getIntExtra("season", 0));
        Call<List<Episode>> call = MainActivity.api(this).GetEpisodes(Collections.singletonList(season));
        call.enqueue(new Callback<List<Episode>>() {
            @Override
            public void onResponse(Call<List<Episode>> call, Response<List<Episode>> response) {
                // Retrofit leaves the body null on a non-2xx reply; then no adapter is set and the
                // list stays blank.
                if (response.body() == null) {
                    return;
                }
                // The lookup runs synchronously inside the callback on the main thread, which the
                // database permits through allowMainThreadQueries.
                AppDatabase appDatabase = AppDatabase.getAppDatabase(getApplicationContext());
                for (Episode episode : response.body()) {
                    // VodPlayerActivity keeps an episode's row under the type "episode"
                    VOD vod = appDatabase.vodDao().select(episode.getID(), "episode", section);
                    if (vod != null) {
                        // Episodes with no stored row keep the watched value they already had from
                        // the response.
                        episode.setWatched(vod.isWatched());
                    }
                }
                recyclerView.setAdapter(new EpisodesAdapter(EpisodesListActivity.this, response.body(), serieTitle, seasonTitle, section));
            }

            @Override
            public void onFailure(Call<List<Episode>> call, Throwable t) {
                // Failure only logs, so the screen keeps its header with no episode list.
                Log.d("EpisodesRequest", t.toString());
            }
        });
    }
}
