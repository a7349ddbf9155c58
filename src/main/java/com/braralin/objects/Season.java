/*
 * Holds a season number that Gson reads from the JSON key season and that getID returns, plus a
 * series id and a title set through setters; serieID has no getter in this class.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Season {
    @SerializedName("season")
    private int season;
    private int serieID;
    private String title;

    public int getID() {
        return season;
    }

    public String getTitle() {
        return title;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public void setSerieID(int serieID) {
        this.serieID = serieID;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
