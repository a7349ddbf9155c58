/*
 * Full-screen browser for one section, made of a horizontal genre strip, a six-column item grid
 * and an image slider that serves as the home view. onCreate reads type, section, title and logo
 * from the intent. For any section other than "MyList", it fetches the genres, optionally prepends
 * a home entry (9998) and an all entry (9999), and loads items for the first genre through
 * prepareItems. prepareItems also implements GenresInterface, and the activity is handed to
 * GenresAdapter as that interface. "MyList" skips the network and fills the grid from the local
 * database. The search box filters the grid once typing has paused for one second.
 */
package com.braralin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.braralin.Adapters.CustomCardAdapter;
import com.braralin.Adapters.GenresAdapter;
import com.braralin.Adapters.GenresInterface;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Genre;
import com.braralin.objects.Type;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListPagerActivity extends AppCompatActivity implements GenresInterface {
    private CustomCardAdapter customCardAdapter;
    private List<Object> objectList;
    private GenresAdapter genresAdapter;
    /**
     * Being static, this value is shared by every instance of the activity and overwritten by each
     * onCreate.
     */
    static String type;
    private RecyclerView recyclerView, recyclerViewDetail;
    View contentPage;
    private EditText searchView;
    private String section;
    private String sectionTitle;
    private String sectionLogo;
    private SliderLayout mDemoSlider;
    /**
     * A value of 1 adds the home entry or the all entry to the genre strip; any other value,
     * including the default of 0, leaves it out.
     */
    int hasHome, hasAll;

    private ProgressBar loadingPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pager);

        contentPage = findViewById(R.id.content_page);

        // With the sticky immersive flag, bars revealed by a swipe hide again on their own instead
        // of clearing the fullscreen state.
        contentPage.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Let the content extend under the status bar.
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Hide navigation bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        searchView = findViewById(R.id.action_search);
        final Handler handler = new Handler();
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending filter run, which debounces the search. For
                // example, typing "abc" quickly filters once, on "abc", one second after the last
                // key. This handler posts nothing else, so clearing all its messages only drops
                // that pending run.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        customCardAdapter.getFilter().filter(s.toString());

                    }
                }, 1000);

            }
        });

        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        // Focused look for the back button: white fill with black border; boxUnfocused is the dark
        // unfocused look.
        final GradientDrawable boxFocused =  new GradientDrawable();
        boxFocused.setColor(Color.WHITE);
        boxFocused.setCornerRadius(5.0f);
        boxFocused.setStroke(1, Color.BLACK);

        final GradientDrawable boxUnfocused =  new GradientDrawable();
        boxUnfocused.setColor(0xFF191919);
        boxUnfocused.setCornerRadius(5.0f);
        boxUnfocused.setStroke(1, 0xFF191919);

        backButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b){
                    view.setBackground(boxFocused);
                }else{
                    view.setBackground(boxUnfocused);
                }
            }
        });

        Intent current = getIntent();
        type = current.getStringExtra("Type");
        section = current.getStringExtra("section");
        sectionTitle = current.getStringExtra("Title");
        TextView title = findViewById(R.id.sectionTitle);
        title.setText(sectionTitle);
        recyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager recyclerViewLayoutManager = new VODGridLayoutManager(getApplicationContext(), 1, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        objectList = new ArrayList();
        loadingPager = findViewById(R.id.loadingPager);
        recyclerViewDetail = findViewById(R.id.recycler_view_detail);
        RecyclerView.LayoutManager recyclerViewLayoutManagerDetail = new VODGridLayoutManager(getApplicationContext(), 6);
        recyclerViewDetail.setLayoutManager(recyclerViewLayoutManagerDetail);
        recyclerViewDetail.setItemAnimator(new DefaultItemAnimator());
        // Must run before any prepareItems call, because it assigns mDemoSlider synchronously and
        // both branches of prepareItems use it. It runs for "MyList" as well.
        loadHomeImages();
        // The logo is read before the adapter is built because the adapter takes it as an
        // argument.
        sectionLogo = current.getStringExtra("Logo");
        customCardAdapter = new CustomCardAdapter(getApplicationContext(), objectList, sectionLogo, section);
        recyclerViewDetail.setAdapter(customCardAdapter);
        // The section extra must be present, since it is compared directly.
        if (!section.equals("MyList")) {
            hasHome = current.getIntExtra("hasHome", 0);
            hasAll = current.getIntExtra("hasAll", 0);
            ImageView logo = findViewById(R.id.logo2);
            // The logo is loaded and shown only for a non-null, non-empty URL.
            if (sectionLogo != null && !sectionLogo.equals("")) {
                Glide.with(getApplicationContext()).load(sectionLogo).into(logo);
                logo.setVisibility(View.VISIBLE);
            }

            final List<Genre> genreList = new ArrayList<>();
            // genreList is shared by the adapter and the callback below, so the entries added
            // there appear in the strip after the notify.
            genresAdapter = new GenresAdapter(this, getApplicationContext(), genreList);
            recyclerView.setAdapter(genresAdapter);
            SharedPreferences settings = getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
            String token = settings.getString("account_hash", null);
            ApiInterface apiService =
                    ApiService.getClient(token).create(ApiInterface.class);
            List<Genre> movieGenreList = new ArrayList<>();
            Genre movieGenre = new Genre();
            movieGenre.setType(type);
            movieGenre.setSection(section);
            movieGenreList.add(movieGenre);
            Call<List<Genre>> call = apiService.GetGenres(movieGenreList);
            call.enqueue(new Callback<List<Genre>>() {
                @Override
                public void onResponse(Call<List<Genre>> call, Response<List<Genre>> response) {

                    // An error response (no body) shows no genres, as a failure does.
                    if (response.body() == null) return;
                    // Example: with hasHome and hasAll both 1 and a server reply of two genres,
                    // the list becomes home (9998), all (9999), then those two, and
                    // prepareItems(9998) shows the slider. With neither flag set, the first server
                    // genre is loaded.
                    if (hasHome == 1){
                        genreList.add(new Genre(getResources().getString(R.string.home), 9998));
                    }
                    if (hasAll == 1){
                        genreList.add(new Genre(getResources().getString(R.string.all), 9999));
                    }
                    genreList.addAll(response.body());
                    genresAdapter.notifyDataSetChanged();
                    // With no flags and an empty reply, no items are requested.
                    if (genreList.size() > 0){
                        prepareItems(genreList.get(0).getID());
                    }
                }

                @Override
                public void onFailure(Call<List<Genre>> call, Throwable t) {
                    Log.d("MovieGenreRequest", t.toString());
                }
            });
        }else{
            recyclerView.setVisibility(View.GONE);
            searchView.setVisibility(View.GONE);
            ImageView searchIcon = findViewById(R.id.searchIcon);
            searchIcon.setVisibility(View.GONE);
            final AppDatabase appDatabase = AppDatabase.getAppDatabase(getApplicationContext());
            objectList.clear();
            // Read synchronously while onCreate runs, and no server call is made for this section.
            List<VOD> myList = appDatabase.vodDao().selectALLinMyList();
            for (VOD vod :
                    myList) {
                // Each stored entry becomes a Type carrying its saved watched flag, resume time
                // and my-list state.
                Type elem = new Type(vod.getType(), vod.getSection(), vod.getId(), vod.getTitle(), vod.getThumbnail(), vod.isWatched(), vod.getResumeTime(), vod.isMylist());
                objectList.add(elem);
            }
            // onCreate already runs on the UI thread, so this action runs immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customCardAdapter.notifyDataSetChanged();
                    loadingPager.setVisibility(View.GONE);
                }
            });

        }

    }

    @Override
    public void prepareItems(int genreId){
        // 9998 is the "home" entry: show the slider instead of a list
        if (genreId != 9998) {
            // Each genre load shows the spinner, and every outcome of the request hides it again.
            loadingPager.setVisibility(View.VISIBLE);

            SharedPreferences settings = getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
            String token = settings.getString("account_hash", null);
            ApiInterface apiService =
                    ApiService.getClient(token).create(ApiInterface.class);
            final AppDatabase appDatabase = AppDatabase.getAppDatabase(getApplicationContext());
            List<Genre> movieGenreList = new ArrayList<>();
            Genre genre = new Genre();
            genre.setGenre(genreId);
            genre.setType(type);
            genre.setSection(section);
            movieGenreList.add(genre);
            Call<List<Type>> call = apiService.GetItems(movieGenreList);
            call.enqueue(new Callback<List<Type>>() {
                @Override
                public void onResponse(Call<List<Type>> call, final Response<List<Type>> response) {
                    // Clearing the text also fires the TextWatcher, which schedules one more
                    // empty-string filter a second later. The immediate filter call resets the
                    // adapter before the new items arrive.
                    searchView.setText("");
                    customCardAdapter.getFilter().filter("");
                    if (response.body() != null) {
                        // Database lookups run on a worker thread; objectList, which the adapter
                        // reads, is cleared and filled on the UI thread.
                        new Thread(new Runnable() {
                            // Every item is looked up, series included, but only non-series items
                            // take the stored resume time and watched flag. A failed lookup just
                            // leaves that item's server values.
                            public void run() {
                                for (Type type : response.body()) {
                                    VOD vod = null;
                                    try {
                                        vod = appDatabase.vodDao().select(type.getId(), type.getType(), section);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    if (!type.getType().equals("serie")) {
                                        if (vod != null) {
                                            type.setResumeTime(vod.getResumeTime());
                                            type.setWatched(vod.isWatched());
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The previous genre's items are replaced, not appended
                                        // to. The Type objects being added are the same ones
                                        // updated on the worker thread.
                                        objectList.clear();
                                        objectList.addAll(response.body());
                                        // Showing the list hides the slider and stops its cycling.
                                        // The 9998 branch below does the reverse.
                                        mDemoSlider.setVisibility(View.GONE);
                                        mDemoSlider.stopAutoCycle();
                                        customCardAdapter.notifyDataSetChanged();
                                        loadingPager.setVisibility(View.GONE);
                                        recyclerViewDetail.setVisibility(View.VISIBLE);
                                    }
                                });

                            }
                        }).start();
                    }

                }

                @Override
                public void onFailure(Call<List<Type>> call, Throwable t) {
                    // On failure the grid keeps the previous genre's items.
                    t.printStackTrace();
                    loadingPager.setVisibility(View.GONE);
                }
            });
        }else{
            // The home entry makes no request and only switches from the grid to the slider.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingPager.setVisibility(View.GONE);
                    recyclerViewDetail.setVisibility(View.GONE);
                    mDemoSlider.setVisibility(View.VISIBLE);
                    mDemoSlider.startAutoCycle();
                }
            });


        }

    }

    private void loadHomeImages(){
        // Assigned before the asynchronous call so that prepareItems can toggle the slider before
        // any images arrive.
        mDemoSlider = (SliderLayout)findViewById(R.id.image_slider);
        SharedPreferences settings = getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        String token = settings.getString("account_hash", null);
        ApiInterface apiService =
                ApiService.getClient(token).create(ApiInterface.class);
        // The request is a single Type with ID 0 that carries only the section.
        Type request = new Type();
        request.setId(0);
        request.setSection(section);
        List<Type> typeList = new ArrayList<>();
        typeList.add(request);
        Call<String[]> call = apiService.GetHomeImages(typeList);

        call.enqueue(new retrofit2.Callback<String[]>() {
            @Override
            public void onResponse(Call<String[]> call, Response<String[]> response) {
                // An error response (no body) adds no slides, as a failure does.
                String[] images = response.body();
                if (images == null) return;
                mDemoSlider.setCustomAnimation(new DescriptionAnimation());
                // Sets 4000 ms between automatic slide changes.
                mDemoSlider.setDuration(4000);
                for (String url :
                        images) {
                    // Each returned URL becomes one slide showing only that image, scaled with
                    // FitCenterCrop.
                    TextSliderView slider = new TextSliderView(getApplicationContext());
                    slider
                            .image(url)
                            .setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                    mDemoSlider.addSlider(slider);


                }
                mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
                mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);

            }

            @Override
            public void onFailure(Call<String[]> call, Throwable t) {
                // On failure the slider stays without slides.
                t.printStackTrace();
            }
        });

    }


    }
