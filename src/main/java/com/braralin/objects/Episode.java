package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An episode of a season, or a music clip. A number of -1 marks the season's trailer. Serializable
 * so that the list of a season can travel in an Intent to the player.
 */
public class Episode implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("no")
    private int no;
    @SerializedName("title")
    private String title;
    @SerializedName("stream")
    private String stream;
    /**
     * In VodPlayerActivity, "HLS" (exact case) picks the HLS source; null or any other value picks
     * the extractor source.
     */
    @SerializedName("streamType")
    private String streamType;
    /**
     * This is a WebVTT file for the player; null or "" plays without side-loaded subtitles.
     */
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("type")
    private String type;
    @SerializedName("authUP")
    private boolean authUP;
    @SerializedName("authmsg")
    private String authMsg;
    @SerializedName("thumbnail")
    private String thumbnail;
    private boolean watched;

    public int getID() {
        return id;
    }

    public int getNo() {
        return no;
    }

    public String getTitle() {
        return title;
    }

    public String getStream() {
        return stream;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getType() {
        return type;
    }

    public boolean getAuthUP() {
        return authUP;
    }

    public String getAuthMsg() {
        return authMsg;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean getWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }
}
