package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A row of a channel's programme guide. A type of 1 marks a day header row; start and end are
 * epoch seconds as strings.
 */
public class ChannelEPG {
    /**
     * When the JSON has no type key it stays 0, so the row is not taken as a day header.
     */
    @SerializedName("type")
    private int type;
    @SerializedName("day")
    private String day;
    @SerializedName("start")
    private String start;
    @SerializedName("end")
    private String end;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;

    public int getType() {
        return type;
    }

    public String getDay() {
        return day;
    }

    /**
     * These are epoch seconds as text, so multiply by 1000 for Java milliseconds. They are null
     * when the JSON lacks the key.
     */
    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
