/*
 * Shows a series' seasons as buttons labelled "S" plus the season id, e.g. id 2 gives "S 2". A
 * click opens the episode list for that season, passing the section, section logo, series id,
 * title and thumbnail. The button's background turns white with a black border on focus and falls
 * back to the card colour resource when focus leaves.
 */
package com.braralin.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.braralin.R;
import com.braralin.Series.EpisodesListActivity;
import com.braralin.objects.Season;

import java.util.List;

public class SeasonsAdapter extends RecyclerView.Adapter<SeasonsAdapter.MyViewHolder> {

    private List<Season> seasonList;
    /**
     * Series and section values are fixed at construction and forwarded unchanged to each season's
     * episode list.
     */
    private int serie_id;
    private String serie_title,serie_thumbnail;
    private Context mContext;
    private String seasonTitle;
    private String section,sectionLogo;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public Button title;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            thumbnail = view.findViewById(R.id.thumbnail);
        }
    }

    public SeasonsAdapter(Context mContext, List<Season> seasonList,int serie_id,String serie_title,String serie_thumbnail,String section,String sectionLogo) {
        this.mContext = mContext;
        this.seasonList = seasonList;
        this.serie_id = serie_id;
        this.serie_title=serie_title;
        this.serie_thumbnail=serie_thumbnail;
        this.section = section;
        this.sectionLogo=sectionLogo;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so season_card's root layout attributes
        // resolve against the RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.season_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Season season = seasonList.get(position);

        seasonTitle = mContext.getResources().getString(R.string.season) + " " +season.getID();
        holder.title.setText("S "+season.getID());
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The season id is sent as the "season" extra, so the same id both labels the
                // button and selects the episodes.
                mContext.startActivity(new Intent(mContext, EpisodesListActivity.class)
                        .putExtra("section",section)
                        .putExtra("sectionLogo",sectionLogo)
                        .putExtra("season",season.getID())
                        .putExtra("serieTitle",serie_title)
                        .putExtra("serieThumb",serie_thumbnail)
                        .putExtra("serieID",serie_id)
                );
            }
        });
        // Built anew on each bind and captured by this row's focus listener.
        final GradientDrawable boxVODFocused, boxVODUnFocused;
        boxVODFocused = new GradientDrawable();
        boxVODFocused.setColor(Color.WHITE); //background color
        boxVODFocused.setCornerRadius(5);
        boxVODFocused.setStroke(1, Color.BLACK);

        boxVODUnFocused = new GradientDrawable();
        boxVODUnFocused.setColor(Color.rgb(25,25,25)); //background color
        boxVODUnFocused.setCornerRadius(5);
        boxVODUnFocused.setStroke(1, Color.rgb(25,25,25));

        holder.title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On focus loss the background comes from the card colour resource rather than a
                // drawable built here.
                if (b)
                    view.setBackground(boxVODFocused);
                else
                    view.setBackgroundResource(R.color.card);
            }
        });
    }

    @Override
    public int getItemCount() {
        return seasonList.size();
    }
}
