/*
 * Shows a six-column grid of items for one genre and section taken from the fragment arguments. A
 * single server request fetches the items, and each non-series item is given its resume time and
 * watched flag from the local database before the adapter is refreshed. When the fragment is
 * registered as a SearchView listener, each change of query text is passed to the adapter's
 * filter.
 */
package com.braralin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.braralin.Adapters.CustomCardAdapter;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Genre;
import com.braralin.objects.Type;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListObjectFragment extends Fragment implements SearchView.OnQueryTextListener {
    private RecyclerView recyclerView;
    private CustomCardAdapter customCardAdapter;
    private List<Object> objectList;
    String type;
    int genreId;
    String section;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_collection_object, container, false);

        Bundle bundle = this.getArguments();
        // The genre argument is a Gson-serialised Genre, and only its ID is kept for the request.
        String genre = bundle.getString("genre");
        Gson gson = new Gson();
        genreId = gson.fromJson(genre, Genre.class).getID();
        recyclerView = v.findViewById(R.id.recycler_view);
        type = bundle.getString("Type");
        section = bundle.getString("section");
        RecyclerView.LayoutManager recyclerViewLayoutManager = new GridLayoutManager(getContext(), 6);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        objectList = new ArrayList<>();
        // The adapter wraps objectList itself, so items appended to it show up after
        // notifyDataSetChanged. The logo argument is an empty string here.
        customCardAdapter = new CustomCardAdapter(getContext(), objectList, "", section);
        recyclerView.setAdapter(customCardAdapter);
        recyclerView.setFocusable(true);


        prepareItems();
        return v;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling, because
        // filtering already happened on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke with no delay.
        customCardAdapter.getFilter().filter(newText);
        return true;
    }

    private void prepareItems(){
        SharedPreferences settings = getActivity().getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        // The token is null if no account hash was ever stored, and it is passed on unchanged.
        String token = settings.getString("account_hash", null);
        ApiInterface apiService =
                ApiService.getClient(token).create(ApiInterface.class);
        AppDatabase appDatabase = AppDatabase.getAppDatabase(getContext());
        // The server expects a list that holds one Genre carrying the genre ID, type and section.
        List<Genre> genreList = new ArrayList<>();
        Genre genre = new Genre();
        genre.setGenre(genreId);
        genre.setType(type);
        genre.setSection(section);
        genreList.add(genre);
        Call<List<Type>> call = apiService.GetItems(genreList);
        call.enqueue(new Callback<List<Type>>() {
            @Override
            public void onResponse(Call<List<Type>> call, Response<List<Type>> response) {
                // Runs on the callback thread and reads the local database here; an error response
                // (no body) adds nothing, as a failure does.
                if (response.body() == null) return;
                for (Type type: response.body()){
                    // Series keep the values the server sent and skip the local lookup.
                    if (!type.getType().equals("serie")) {
                        VOD vod = null;
                        try {
                            // The lookup is keyed by ID, type and section. If it throws, the stack
                            // trace is printed and the item is still added without local state.
                            vod = appDatabase.vodDao().select(type.getId(), type.getType(), section);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if (vod != null){
                            type.setResumeTime(vod.getResumeTime());
                            type.setWatched(vod.isWatched());
                        }
                    }
                    // Every item is appended, series included. The list starts empty because
                    // onCreateView creates a fresh one before calling prepareItems.
                    objectList.add(type);

                }
                // A single refresh runs after the whole batch is added.
                customCardAdapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(Call<List<Type>> call, Throwable t) {
                // A failure is only logged, so the grid stays empty.
                Log.d("VideoListRequest", t.toString());
            }
        });

    }


}
