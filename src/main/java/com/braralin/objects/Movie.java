/*
 * Holds one film's details as Gson maps them from JSON, with every string field starting as an
 * empty string and type starting as "movie". A public no-argument constructor exists, so Gson
 * calls it and those defaults remain for any key missing from the JSON. The full constructor sets
 * the metadata and stream fields but leaves type, the two auth fields, watched and resumeTime at
 * their defaults. Of those, only watched and resumeTime have setters; the others change only
 * through JSON.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Movie {
    @SerializedName("Title")
    private String title = "";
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
    @SerializedName("Poster")
    private String thumbnail = "";
    @SerializedName("Subtitle")
    private String subtitle = "";
    /**
     * The keys from stream onward are lowercase, unlike the capitalised metadata keys above, and
     * Gson matches names by exact case, so the JSON must use these exact spellings.
     */
    @SerializedName("stream")
    private String stream = "";
    @SerializedName("trailer")
    private String trailer = "";
    @SerializedName("streamType")
    private String streamType = "";
    /**
     * Has no getter or setter, so only the initializer or Gson, through the JSON key type, sets
     * it.
     */
    @SerializedName("type")
    private String type = "movie";
    @SerializedName("authUP")
    private boolean authUP = false;
    @SerializedName("authmsg")
    private String authMsg = "";
    private boolean watched = false;
    private int resumeTime = 0;
    @SerializedName("id")
    private int id;

    public Movie() {}

    /**
     * Positional arguments run id, title, then the metadata, then thumbnail, subtitle, stream,
     * trailer and streamType; almost all are String, so a swapped pair compiles without warning.
     */
    public Movie(int id, String title, String year, String genres, String rated, String rating, String released, String runtime, String actors, String writer, String director, String producer, String plot, String thumbnail,  String subtitle, String stream, String trailer, String streamType) {
        this.id = id;
        this.title = title;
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
        this.subtitle = subtitle;
        this.stream = stream;
        this.trailer = trailer;
        this.streamType = streamType;
    }

    public String getActors() {
        return actors;
    }

    public String getAuthMsg() {
        return authMsg;
    }

    /**
     * authUP has no setter, so it stays false unless the JSON carries authUP.
     */
    public boolean getAuthUP() {
        return authUP;
    }

    public String getDirector() {
        return director;
    }

    public String getGenres() {
        return genres;
    }

    /**
     * Reads the same field as getId below, so both names return the same value.
     */
    public int getID() {
        return id;
    }

    public int getId() {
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

    public int getResumeTime() {
        return resumeTime;
    }

    public String getRuntime() {
        return runtime;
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

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getTrailer() {
        return trailer;
    }

    public boolean getWatched() {
        return watched;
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

    public void setID(int id) {
        this.id = id;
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

    /**
     * Takes an int, while Type keeps its resume time as a long, so a value copied from Type into
     * Movie must fit in an int.
     */
    public void setResumeTime(int resumeTime) {
        this.resumeTime = resumeTime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrailer(String trailer) {
        this.trailer = trailer;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
