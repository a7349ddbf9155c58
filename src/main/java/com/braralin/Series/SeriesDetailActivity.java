/*
 * Shows one series. It decodes the series from the intent's JSON extra and sets up the header and
 * My List button at once, then fires two independent requests: one for the full details and one
 * for the seasons. The replies can land in either order. The detail reply fills the header text
 * and the seasons reply attaches the horizontal season row, and each skips its step when the body
 * is null.
 */
package com.braralin.Series;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Button;

import com.braralin.Adapters.SeasonsAdapter;
import com.braralin.MainActivity;
import com.braralin.R;
import com.braralin.objects.Season;
import com.braralin.objects.Serie;
import com.braralin.objects.Type;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.braralin.ui.MovieDetailActivity.setDetailLayout;
import static com.braralin.ui.MovieDetailActivity.setMyList;
import static com.braralin.ui.MovieDetailActivity.showDetail;

/**
 * A series' details, its seasons (a tap opens the season's episodes) and My List.
 */
public class SeriesDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent current = getIntent();
        final String section = current.getStringExtra("section");
        final String sectionLogo = current.getStringExtra("Logo");
        // The whole item travels as JSON in the "serie" extra and is rebuilt with Gson; it is
        // final because both callbacks and the adapter read it later.
        final Type item = new Gson().fromJson(current.getStringExtra("serie"), Type.class);
        setDetailLayout(this, sectionLogo);
        // My List is set from the intent item before any reply arrives, so it does not wait on the
        // network.
        setMyList((Button) findViewById(R.id.myList), item, section);
        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        Call<Serie> call = MainActivity.api(this).GetSerie(Collections.singletonList(item));
        call.enqueue(new Callback<Serie>() {
            @Override
            public void onResponse(Call<Serie> call, Response<Serie> response) {
                Serie serie = response.body();
                if (serie != null) {
                    // The detailinfo string is formatted with six values in this order: year,
                    // genres, rating, runtime, actors, director.
                    showDetail(SeriesDetailActivity.this, serie.getTitle(), getResources().getString(R.string.detailinfo,
                            serie.getYear(), serie.getGenres(), serie.getRating(), serie.getRuntime(), serie.getActors(),
                            serie.getDirector()), serie.getPlot(), serie.getThumbnail());
                }
            }

            @Override
            public void onFailure(Call<Serie> call, Throwable t) {
                Log.d("SerieRequest", t.toString());
            }
        });

        // This second call runs alongside the first; neither waits for the other.
        Call<List<Season>> seasonsCall = MainActivity.api(this).GetSeasons(Collections.singletonList(item));
        seasonsCall.enqueue(new Callback<List<Season>>() {
            @Override
            public void onResponse(Call<List<Season>> call, Response<List<Season>> response) {
                if (response.body() != null) {
                    // The season tiles take the series id, title and thumbnail from the intent
                    // item rather than the detail reply, so they can appear before the header text
                    // does.
                    recyclerView.setAdapter(new SeasonsAdapter(SeriesDetailActivity.this, response.body(), item.getId(),
                            item.getTitle(), item.getThumbnail(), section, sectionLogo));
                }
            }

            @Override
            public void onFailure(Call<List<Season>> call, Throwable t) {
                Log.d("SeasonsRequest", t.toString());
            }
        });
    }
}
