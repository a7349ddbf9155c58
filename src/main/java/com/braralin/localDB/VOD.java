package com.braralin.localDB;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "vod")
public class VOD {
    /**
     * The key is id alone. A REPLACE insert of a VOD with an existing id overwrites that row
     * whatever its type or section.
     */
    @PrimaryKey
    @ColumnInfo(name = "id")
    private int id;
    @ColumnInfo(name = "type")
    private String type;
    @ColumnInfo(name = "section")
    private String section;
    @ColumnInfo(name = "title")
    private String title;
    @ColumnInfo(name = "thumbnail")
    private String thumbnail;
    @ColumnInfo(name = "resumeTime")
    private long resumeTime;
    /**
     * Room stores booleans as integer 0 or 1, which is why VodDAO filters with mylist = 1.
     */
    @ColumnInfo(name = "watched")
    private boolean watched;
    @ColumnInfo(name = "mylist")
    private boolean mylist;

    /**
     * Takes one argument per column, so Room can build rows through it when reading.
     */
    public VOD(int id, String type, String section, String title, String thumbnail, long resumeTime, boolean watched, boolean mylist) {
        this.id = id;
        this.type = type;
        this.section = section;
        this.title = title;
        this.thumbnail = thumbnail;
        this.resumeTime = resumeTime;
        this.watched = watched;
        this.mylist = mylist;
    }
    public int getId() {
        return id;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public String getSection() {
        return section;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isMylist() {
        return mylist;
    }

    public boolean isWatched() {
        return watched;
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

    public void setSection(String section) {
        this.section = section;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    /**
     * Gives a compact string of id, type, watched and resumeTime, leaving out the other fields.
     * For id 5, type "movie", unwatched, resume 0, the result is "I5/Tmovie/wfalse/R0;".
     */
    @Override
    public String toString() {
        return "I"+id+"/T"+type+"/w"+watched+"/R"+resumeTime+";";
    }
}
