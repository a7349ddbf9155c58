package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A genre of a section. Sent as the request body with type, section and genre; received with id
 * and title.
 */
public class Genre {
    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;
    @SerializedName("type")
    private String type;
    @SerializedName("section")
    private String section;
    /**
     * A request carries the genre here, while an answer's genre comes back in id through getID.
     */
    @SerializedName("genre")
    private int genre;

    /**
     * Needed by Gson, and for building a request body through the setters.
     */
    public Genre() {
    }

    public Genre(String title, int id) {
        this.title = title;
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setGenre(int genre) {
        this.genre = genre;
    }
}
