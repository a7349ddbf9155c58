/*
 * Represents one entry in a section's item list, with display and playback details that Gson reads
 * from JSON. Most string fields start empty, focusable starts as true, and authUP, watched and
 * mylist start as false. When Gson uses the no-argument constructor, these values stay in place
 * for keys the JSON omits. The eight-argument constructor builds an item from its type, section,
 * id, title, thumbnail, watched state, resume time and list flag, and leaves every other field at
 * its default.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Type {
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
    @SerializedName("Producer")
    private String producer = "";
    @SerializedName("Director")
    private String director = "";
    @SerializedName("Plot")
    private String plot = "";
    @SerializedName("Poster")
    private String thumbnail = "";
    @SerializedName("Subtitle")
    private String subtitle = "";
    @SerializedName("stream")
    private String stream = "";
    @SerializedName("trailer")
    private String trailer = "";
    @SerializedName("streamType")
    private String streamType = "";
    @SerializedName("focusable")
    private boolean focusable = true;
    @SerializedName("authUP")
    private boolean authUP = false;
    @SerializedName("authmsg")
    private String authMsg = "";
    private boolean watched = false;
    /**
     * Stored as a long, unlike Movie, which keeps its resume time as an int.
     */
    private long resumeTime = 0L;
    private boolean mylist = false;
    /**
     * type and section have no initializer, so they stay null unless a constructor, Gson or a
     * setter sets them; the one-argument constructor sets only type.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("section")
    private String section;
    @SerializedName("id")
    private int id;

    public Type() {
    }

    public Type(String type) {
        this.type = type;
    }

    public Type(String type, String section, int id, String title, String thumbnail, boolean watched, long resumeTime, boolean mylist) {
        this.type = type;
        this.section = section;
        this.id = id;
        this.title = title;
        this.thumbnail = thumbnail;
        this.watched = watched;
        this.resumeTime = resumeTime;
        this.mylist = mylist;
    }

    public int getId() {
        return id;
    }
    public long getResumeTime(){
        return resumeTime;
    }
    public String getSection() {
        return section;
    }
    public String getThumbnail(){
        return thumbnail;
    }
    public String getTitle(){
        return title;
    }
    public String getType() {
        return type;
    }
    public boolean getWatched(){
        return watched;
    }
    /**
     * Returns true unless the JSON key focusable or setFocusable has changed it.
     */
    public boolean isFocusable(){
        return focusable;
    }
    public boolean isMylist(){
        return mylist;
    }
    public void setFocusable(boolean focusable){
        this.focusable=focusable;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setMylist(boolean mylist) {
        this.mylist = mylist;
    }
    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }
    public void  setSection(String section) {
        this.section = section;
    }
    public void setThumbnail(String thumbnail){
        this.thumbnail=thumbnail;
    }
    public void setTitle(String title){
        this.title=title;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setWatched(boolean watched){
        this.watched=watched;
    }
}
