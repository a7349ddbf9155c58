/*
 * One programme-guide row of the Room epg table, and also the Gson model for the API's guide list:
 * each field's JSON key equals its column name, so responses insert without mapping. Start and end
 * are stored as strings, while the queries in EpgDAO compare them with numeric timestamps.
 */
package com.braralin.localDB;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity(tableName = "epg")
public class EPG {


    /**
     * Objects built by the constructor keep id 0, which Room treats as unset and replaces with a
     * generated key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    @SerializedName("epgProgram")
    @ColumnInfo(name = "epgProgram")
    private String program;

    @SerializedName("epgChannelID")
    @ColumnInfo(name = "epgChannelID")
    private int channelID;

    @SerializedName("epgStart")
    @ColumnInfo(name = "epgStart")
    private String start;

    @SerializedName("epgEnd")
    @ColumnInfo(name = "epgEnd")
    private String end;

    public EPG(String program, int channelID, String start, String end) {
        this.program = program;
        this.channelID = channelID;
        this.start = start;
        this.end = end;
    }


    public int getChannelID() {
        return channelID;
    }

    public String getEnd() {
        return end;
    }

    public int getId() {
        return id;
    }



    public String getProgram() {
        return program;
    }

    public String getStart() {
        return start;
    }

    public void setChannelID(int channelID) {

        this.channelID = channelID;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public void setStart(String start) {
        this.start = start;
    }

    @Override
    public String toString() {
        // Channel 5, program News, start 100 and end 200 give C5/PNews/S100/E200; as the result.
        return "C"+channelID+"/P"+program+"/S"+start+"/E"+end+";";
    }
}
