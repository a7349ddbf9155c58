package com.braralin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.braralin.Adapters.VodSignIn;
import com.braralin.MainActivity;
import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.localDB.VodDAO;
import com.braralin.objects.Movie;
import com.braralin.objects.Type;
import com.braralin.player.VodPlayerActivity;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A movie's details, with Play, Trailer and My List. Its helpers also serve the series and
 * episodes screens (same layout) and the clips screen (the player's Intent).
 */
public class MovieDetailActivity extends AppCompatActivity {

    private VodSignIn signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent current = getIntent();
        final String section = current.getStringExtra("section");
        signIn = new VodSignIn(this, section);
        // The item from the list screen is the request body for GetMovie and the key of its My
        // List row.
        Type item = new Gson().fromJson(current.getStringExtra("movie"), Type.class);
        setDetailLayout(this, current.getStringExtra("Logo"));
        // Set before the request so My List works even when the details never arrive.
        setMyList((Button) findViewById(R.id.myList), item, section);

        // GetMovie takes a list, here holding just this item.
        Call<Movie> call = MainActivity.api(this).GetMovie(Collections.singletonList(item));
        call.enqueue(new Callback<Movie>() {
            @Override
            public void onResponse(Call<Movie> call, Response<Movie> response) {
                final Movie movie = response.body();
                // Retrofit gives a null body on an error status, so then only My List is shown.
                if (movie == null) {
                    return;
                }
                showDetail(MovieDetailActivity.this, movie.getTitle(), getResources().getString(R.string.detailinfo,
                        movie.getYear(), movie.getGenres(), movie.getRating(), movie.getRuntime(), movie.getActors(),
                        movie.getDirector()), movie.getPlot(), movie.getThumbnail());
                // Only a movie with authUP passes its message, which puts Play behind the section
                // sign-in.
                showPlay((Button) findViewById(R.id.play), player(MovieDetailActivity.this, movie.getStream(), movie.getTitle(),
                        "movie", section, movie.getId(), movie.getStreamType(), movie.getSubtitle()), movie.getAuthUP() ? movie.getAuthMsg() : null);
                // The trailer plays with no subtitles and no sign-in; an empty trailer gets no
                // button.
                if (!movie.getTrailer().equals("")) {
                    // A trailer has no id of its own; the movie's would share its vod row.
                    showPlay((Button) findViewById(R.id.trailer), player(MovieDetailActivity.this, movie.getTrailer(),
                            movie.getTitle(), "trailer", section, 0, movie.getStreamType(), ""), null);
                }
            }

            @Override
            public void onFailure(Call<Movie> call, Throwable t) {
                // A failed request is only logged, and the screen keeps just the layout and My
                // List.
                Log.d("MovieRequest", t.toString());
            }
        });
    }

    /**
     * Shows a play button; with an auth message (a movie of a section with users) it plays after
     * the section's sign-in.
     */
    private void showPlay(Button button, final Intent intent, final String authMsg) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wrapped so the same start can run at once or be handed to the sign-in.
                Runnable play = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                    }
                };
                if (authMsg == null) {
                    play.run();
                } else {
                    // play is not started here; it is left to the sign-in.
                    signIn.signIn(authMsg, play, v);
                }
            }
        });
    }

    /**
     * Sets the detail layout with its back button and the section's logo.
     */
    public static void setDetailLayout(Activity activity, String logo) {
        MainActivity.setScreen(activity, R.layout.activity_detail);
        // A null or empty logo leaves the logo view as the layout has it.
        if (logo != null && !logo.equals("")) {
            // The application context ties Glide's request to the app rather than to this
            // activity.
            Glide.with(activity.getApplicationContext()).load(logo).into((ImageView) activity.findViewById(R.id.logo2));
        }
    }

    /**
     * Shows an item's title, details, plot and poster in the detail layout.
     */
    public static void showDetail(Activity activity, String title, String info, String plot, String poster) {
        ((TextView) activity.findViewById(R.id.title)).setText(title);
        ((TextView) activity.findViewById(R.id.info)).setText(info);
        ((TextView) activity.findViewById(R.id.plot)).setText(plot);
        Glide.with(activity.getApplicationContext()).load(poster).into((ImageView) activity.findViewById(R.id.poster));
    }

    /**
     * The My List button: adds the item to the vod table's list or takes it out. A row that
     * exists keeps its resume time and watched flag; a new one only has mylist set.
     */
    public static void setMyList(final Button button, final Type item, final String section) {
        final VodDAO vodDao = AppDatabase.getAppDatabase(button.getContext()).vodDao();
        // The label reflects the row as it was when the screen opened.
        VOD vod = vodDao.select(item.getId(), item.getType(), section);
        button.setText(vod != null && vod.isMylist() ? R.string.inmylist : R.string.addtomylist);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts true so that a failure before the row is read reports a failed add.
                boolean add = true;
                try {
                    // The row is read again on every click, so toggles and writes from the player
                    // since opening are seen.
                    if (vodDao.exists(item.getId(), item.getType(), section)) {
                        VOD old = vodDao.select(item.getId(), item.getType(), section);
                        add = !old.isMylist();
                        // Toggles the flag and keeps the resume time and watched flag.
                        vodDao.updateFail(new VOD(item.getId(), item.getType(), section, item.getTitle(), item.getThumbnail(), old.getResumeTime(), old.isWatched(), add));
                    } else {
                        // A new row starts at 0, not watched, and in My List.
                        vodDao.insertFail(new VOD(item.getId(), item.getType(), section, item.getTitle(), item.getThumbnail(), 0, false, true));
                    }
                    Toast.makeText(v.getContext(), add ? R.string.addedtomylist : R.string.removedfrommylistsuccessfully, Toast.LENGTH_SHORT).show();
                    button.setText(add ? R.string.inmylist : R.string.addtomylist);
                } catch (Exception e) {
                    // insertFail refuses an id that another type or section already holds
                    Toast.makeText(v.getContext(), add ? R.string.failedtoaddtomylist : R.string.faiedtoremovefrommylist, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The Intent that plays a movie, a trailer or a clip, with the extras VodPlayerActivity reads.
     */
    public static Intent player(Context context, String stream, String title, String type, String section, int id, String streamType, String subtitles) {
        // VodPlayerActivity reads id with a default of 0, and a type of "trailer" saves no resume
        // point.
        return new Intent(context, VodPlayerActivity.class)
                .putExtra("stream", stream)
                .putExtra("title", title)
                .putExtra("type", type)
                .putExtra("section", section)
                .putExtra("id", id)
                .putExtra("streamType", streamType)
                .putExtra("subtitles", subtitles);
    }
}
