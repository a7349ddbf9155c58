/*
 * Fetches the artist list from the middleware and, when a body arrives, hands it to a card adapter
 * on a six-column grid built by setGridLayout. setGridLayout is shared with SongsListActivity, so
 * both screens get the same title bar, back button and grid. It runs before the request so that
 * the RecyclerView already exists when the callback sets its adapter.
 */
package com.braralin.Clips;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;

import com.braralin.Adapters.CustomCardAdapter;
import com.braralin.MainActivity;
import com.braralin.R;
import com.braralin.objects.Artist;
import com.braralin.ui.VODGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The artists in a grid of cards; a tap opens the artist's clips (CustomCardAdapter).
 */
public class ArtistsListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView recyclerView = setGridLayout(this, getResources().getString(R.string.artists));

        Call<List<Artist>> call = MainActivity.api(this).GetArtists(new ArrayList());
        call.enqueue(new Callback<List<Artist>>() {
            @Override
            public void onResponse(Call<List<Artist>> call, Response<List<Artist>> response) {
                // The adapter is set only here, so until the response arrives, or if it fails or
                // has no body, the grid stays empty and nothing retries.
                if (response.body() != null) {
                    // The artists are copied into a List<Object> because that is the list type the
                    // card adapter's constructor takes; the two empty strings are passed as they
                    // stand.
                    recyclerView.setAdapter(new CustomCardAdapter(ArtistsListActivity.this, new ArrayList<Object>(response.body()), "", ""));
                }
            }

            @Override
            public void onFailure(Call<List<Artist>> call, Throwable t) {
                Log.d("ArtistsRequest", t.toString());
            }
        });
    }

    /**
     * Sets the grid layout under a title, as the other item grids have it (six columns).
     */
    static RecyclerView setGridLayout(Activity activity, String title) {
        // setScreen sets the content view first, so the findViewById calls below find the grid
        // layout's views; it also makes the back button close this screen.
        MainActivity.setScreen(activity, R.layout.activity_grid);
        ((TextView) activity.findViewById(R.id.sectionTitle)).setText(title);
        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new VODGridLayoutManager(activity, 6));
        return recyclerView;
    }
}
