/*
 * Binds each Episode to a button card that shows its label and a watched marker, and opens the VOD
 * player when the button is clicked. The click handler wraps the player launch in a Runnable and
 * hands it to the adapter's single VodSignIn. It picks signIn or authenticate from the episode's
 * getAuthUP flag. The player gets the clicked episode's stream data, the whole episode list and
 * the clicked position, all as Intent extras.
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
import com.braralin.objects.Episode;
import com.braralin.player.VodPlayerActivity;

import java.io.Serializable;
import java.util.List;

/**
 * Lists the episodes of one season as buttons. A click starts playback, but when the episode needs
 * a login it first asks the server to check the VOD user name and password for this section
 * (VodSignIn).
 */
public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.MyViewHolder> {

    /**
     * Passed to the player with a cast to Serializable, so the runtime list must implement
     * Serializable or the click throws ClassCastException.
     */
    private List<Episode> EpisodeList;
    private Context mContext;
    private String serieTitle,seasonTitle;
    private final String section;
    /**
     * One instance per adapter, made in the constructor for this section and shared by every row's
     * click handler.
     */
    private final VodSignIn signIn;
    private String TYPE;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public Button title;
        public ImageView  watchedImgView;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            watchedImgView = view.findViewById(R.id.eyewatched);
        }
    }

    /**
     * The series and season titles are only used to build the player's title extras; section goes
     * both to VodSignIn and to the player.
     */
    public EpisodesAdapter(Context mContext, List<Episode> episodeList,String serieTitle,String seasonTitle,String section) {
        this.mContext = mContext;
        this.EpisodeList = episodeList;
        this.serieTitle=serieTitle;
        this.seasonTitle=seasonTitle;
        this.section = section;
        this.signIn = new VodSignIn(mContext, section);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so the card's root layout attributes resolve
        // against the RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_card, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
        final Episode episode = EpisodeList.get(position);

        TYPE=episode.getType();
        final GradientDrawable boxVODFocused, boxVODUnFocused;

        // Both backgrounds are built anew on each bind and captured by this row's focus listener,
        // which swaps them as the button gains or loses focus.
        boxVODFocused = new GradientDrawable();
        boxVODFocused.setColor(Color.WHITE); //background color
        boxVODFocused.setCornerRadius(5);
        boxVODFocused.setStroke(1, Color.BLACK);

        boxVODUnFocused = new GradientDrawable();
        boxVODUnFocused.setColor(Color.rgb(25,25,25)); //background color
        boxVODUnFocused.setCornerRadius(5);
        boxVODUnFocused.setStroke(1, Color.rgb(25,25,25));

        final String etitle;
        // An episode number of -1 marks the season trailer, which gets the fixed seasontrailer
        // string instead of a numbered label.
        if (episode.getNo()==-1)
        {
            etitle = mContext.getResources().getString(R.string.seasontrailer);
        }
        else
        {
            // A null title leaves the label empty; an empty title drops the suffix. For example,
            // number 3 with title "Pilot" gives the episode string, then " 3 : Pilot", and number
            // 3 with "" gives the episode string, then " 3".
            if (episode.getTitle()!=null)
            {
                etitle = mContext.getResources().getString(R.string.episode) + " " +episode.getNo()
                        + (episode.getTitle().equals("")?"":" : " + episode.getTitle());
            }
            else
                etitle="";
        }
        holder.title.setText(etitle);
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read when the click happens rather than taken from the bind's position, so it
                // follows items that moved since binding. It is RecyclerView.NO_POSITION (-1)
                // while the holder is not bound to an adapter item.
                final int position = holder.getAdapterPosition();
                Runnable play = new Runnable() {
                    @Override
                    public void run() {
                        startEpisode(episode, position, etitle);
                    }
                };
                // Episodes flagged by getAuthUP go through signIn; the others go through
                // authenticate with false. Both calls get the episode's auth message, the play
                // Runnable and the clicked view.
                if (episode.getAuthUP())
                    signIn.signIn(episode.getAuthMsg(), play, view);
                else
                    signIn.authenticate(episode.getAuthMsg(), false, play, view);
            }
        });
        holder.title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    view.setBackground(boxVODFocused);
                else
                    view.setBackground(boxVODUnFocused);
            }
        });
        // Set on every bind, as a recycled holder may come from a watched episode.
        if (episode.getWatched())
            holder.watchedImgView.setVisibility(View.VISIBLE);
        else
            holder.watchedImgView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return EpisodeList.size();
    }

    /**
     * clickedPosition and EpisodeList travel together, so the position indexes the same list the
     * player receives.
     */
    private void startEpisode(Episode episode, int clickedPosition, String etitle)
    {
        // The title extra joins the series, season and episode labels with " , ". The serieTitle
        // extra is the same text without the episode label, ending in " , ".
        mContext.startActivity(new Intent(mContext, VodPlayerActivity.class)
        .putExtra("stream",episode.getStream())
        .putExtra("title",serieTitle+" , "+seasonTitle+" , "+etitle)
        .putExtra("type","episode")
        .putExtra("section",section)
        .putExtra("id",episode.getID())
        .putExtra("streamType",episode.getStreamType())
        .putExtra("subtitles",episode.getSubtitle())
        .putExtra("episodesList",(Serializable)EpisodeList)
        .putExtra("episodePosition",clickedPosition)
        .putExtra("serieTitle",""+serieTitle+" , "+seasonTitle+" , ")
        );
    }
}
