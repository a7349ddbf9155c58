/*
 * Reads the chosen artist from the "artist" intent extra as JSON, fetches that artist's clips and
 * shows them as cards on the shared grid. Two lists are kept side by side: clips holds the Episode
 * objects used for playback, and cards holds the Type objects the adapter draws. Both are filled
 * in the same order, so a grid position indexes both. A tap looks up the clip by position and
 * starts the player through MovieDetailActivity.player.
 */
package com.braralin.Clips;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.braralin.Adapters.CustomCardAdapter;
import com.braralin.Adapters.RecyclerTouchListener;
import com.braralin.MainActivity;
import com.braralin.objects.Episode;
import com.braralin.objects.Type;
import com.braralin.ui.MovieDetailActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An artist's clips in a grid of cards; a tap plays the clip.
 */
public class SongsListActivity extends AppCompatActivity {
    private final List<Episode> clips = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Type artist = new Gson().fromJson(getIntent().getStringExtra("artist"), Type.class);
        RecyclerView recyclerView = ArtistsListActivity.setGridLayout(this, artist.getTitle());
        final List<Object> cards = new ArrayList<>();
        // The adapter is attached to the still-empty cards list at once and that same list object
        // is filled later, so notifyDataSetChanged in the callback is what makes the cards appear.
        final CustomCardAdapter customCardAdapter = new CustomCardAdapter(this, cards, "", "");
        recyclerView.setAdapter(customCardAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A negative position, such as RecyclerView's NO_POSITION of -1, means the touch
                // hit no card, so nothing plays.
                if (position >= 0) {
                    Episode clip = clips.get(position);
                    // The section comes from the artist; everything else passed to the player
                    // comes from the clip at the tapped position.
                    startActivity(MovieDetailActivity.player(SongsListActivity.this, clip.getStream(), clip.getTitle(),
                            clip.getType(), artist.getSection(), clip.getID(), clip.getStreamType(), clip.getSubtitle()));
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // The artist is sent as a one-element list, the argument shape GetClips takes.
        Call<List<Episode>> call = MainActivity.api(this).GetClips(Collections.singletonList(artist));
        call.enqueue(new Callback<List<Episode>>() {
            @Override
            public void onResponse(Call<List<Episode>> call, Response<List<Episode>> response) {
                if (response.body() == null) {
                    return;
                }
                clips.addAll(response.body());
                // The cards read a clip as a Type; CustomCardAdapter opens nothing for one
                for (Episode clip : clips) {
                    // Each card carries the clip's type, ID, title, thumbnail and watched flag
                    // along with the artist's section; the last two arguments are passed as 0 and
                    // false.
                    cards.add(new Type(clip.getType(), artist.getSection(), clip.getID(), clip.getTitle(), clip.getThumbnail(), clip.getWatched(), 0, false));
                }
                customCardAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<Episode>> call, Throwable t) {
                Log.d("ClipsRequest", t.toString());
            }
        });
    }
}
