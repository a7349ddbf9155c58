/*
 * Holds one series' details as Gson maps them from JSON. The metadata strings start empty, but
 * title and thumbnail have no initializer and stay null unless the JSON or a constructor supplies
 * them. The three constructors build an empty object, a short form with only id, title and
 * thumbnail, or a full form with every field.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Serie {
    @SerializedName("Year")
    private String year = "";
    @SerializedName("Genres")
    private String genres = "";
    @SerializedName("Rated")
    private String rated = "";
    @SerializedName("Rating")
    private String rating = "";
    @SerializedName("Released")
    private String released = "";
    @SerializedName("Runtime")
    private String runtime = "";
    @SerializedName("Actors")
    private String actors = "";
    @SerializedName("Writer")
    private String writer = "";
    @SerializedName("Director")
    private String director = "";
    @SerializedName("Producer")
    private String producer = "";
    @SerializedName("Plot")
    private String plot = "";
    @SerializedName("Title")
    private String title;
    @SerializedName("id")
    private int id;
    @SerializedName("Poster")
    private String thumbnail;

    /**
     * Gson can call this no-argument constructor, so the field initializers run and any missing
     * keys keep their empty-string defaults.
     */
    public Serie() {
    }

    /**
     * Sets only id, title and thumbnail, leaving every metadata string empty; id comes before
     * title here, the reverse of the full constructor below.
     */
    public Serie(int id, String title, String thumbnail) {
        this.title = title;
        this.id = id;
        this.thumbnail = thumbnail;
    }

    /**
     * Takes title first and id second, unlike the short constructor; the remaining twelve String
     * values follow in a fixed order that the compiler cannot check.
     */
    public Serie(String title, int id, String year, String genres, String rated, String rating, String released, String runtime, String actors, String writer, String director, String producer, String plot, String thumbnail) {
        this.title = title;
        this.id = id;
        this.year = year;
        this.genres = genres;
        this.rated = rated;
        this.rating = rating;
        this.released = released;
        this.runtime = runtime;
        this.actors = actors;
        this.writer = writer;
        this.director = director;
        this.producer = producer;
        this.plot = plot;
        this.thumbnail = thumbnail;
    }

    public String getActors() {
        return actors;
    }

    public String getDirector() {
        return director;
    }

    public String getGenres() {
        return genres;
    }

    /**
     * Returns the value of the JSON key id under the same capitalised name as Movie.getID.
     */
    public int getID() {
        return id;
    }

    public String getPlot() {
        return plot;
    }

    public String getProducer() {
        return producer;
    }

    public String getRated() {
        return rated;
    }

    public String getRating() {
        return rating;
    }

    public String getReleased() {
        return released;
    }

    public String getRuntime() {
        return runtime;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getWriter() {
        return writer;
    }

    public String getYear() {
        return year;
    }


    public void setActors(String actors) {
        this.actors = actors;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    /**
     * Sets the field that getID returns and that Gson writes under the key id.
     */
    public void setID(int ID) {
        this.id = ID;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void setRated(String rated) {
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setReleased(String released) {
        this.released = released;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
