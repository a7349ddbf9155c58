/*
 * Describes one channel as Gson reads it from JSON, with each key mapped by its annotation to a
 * field of a different name, for example CatchUp to channelTimeshift and AvailableHD to
 * channelAvailablehd. The constructor fills all fourteen fields in one call, and afterwards only
 * the number and the watermark can be changed through setters. The watermark is stored as one
 * slash-separated string and is split into parts each time it is read.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Channel {
    @SerializedName("Number")
    private int channelNumber;
    @SerializedName("ID")
    private int channelId;
    @SerializedName("LCN")
    private int channelLcn;
    @SerializedName("Name")
    private String channelName;
    @SerializedName("Logo")
    private String channelIcon;
    @SerializedName("Bouquet")
    private String channelBouquet;
    @SerializedName("Stream")
    private String channelStream;
    @SerializedName("Type")
    private String channelStreamtype;
    @SerializedName("CatchUp")
    private boolean channelTimeshift;
    @SerializedName("ExtendedCatchUp")
    private boolean channelTimeshiftExtended;
    @SerializedName("AvailableHD")
    private boolean channelAvailablehd;
    @SerializedName("EPG")
    private boolean channelEpg;
    @SerializedName("Watermark")
    private String channelWatermark;
    @SerializedName("Locked")
    private boolean channelLocked;

    /**
     * Arguments follow the field order, and several neighbours share a type, so swapping
     * channelNumber and channelId, or two of the booleans, compiles without error.
     */
    public Channel(int channelNumber, int channelId, int channelLcn, String channelName, String channelIcon, String channelBouquet, String channelStream, String channelStreamType, boolean channelTimeshift, boolean channelTimeshiftExtended, boolean channelAvailablehd, boolean channelEpg, String channelWatermark, boolean channelLocked) {
        this.channelNumber = channelNumber;
        this.channelId = channelId;
        this.channelLcn = channelLcn;
        this.channelName = channelName;
        this.channelIcon = channelIcon;
        this.channelBouquet = channelBouquet;
        this.channelStream = channelStream;
        this.channelStreamtype = channelStreamType;
        this.channelTimeshift = channelTimeshift;
        this.channelTimeshiftExtended = channelTimeshiftExtended;
        this.channelAvailablehd = channelAvailablehd;
        this.channelEpg = channelEpg;
        this.channelWatermark = channelWatermark;
        this.channelLocked = channelLocked;
    }

    public String getChannelBouquet() {
        return channelBouquet;
    }

    public String getChannelIcon() {
        return channelIcon;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getChannelLcn() {
        return channelLcn;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public String getChannelStream() {
        return channelStream;
    }

    public String getChannelStreamtype() {
        return channelStreamtype;
    }

    /**
     * Splits on every slash at each call, so "a/b" gives {"a", "b"} and a value without a slash
     * gives a one-element array. String.split drops trailing empty parts, so "a/b/" also gives two
     * elements. The field must be non-null here, because split is called on it directly.
     */
    public String[] getChannelWatermark() {
        return channelWatermark.split("/");
    }

    public boolean isChannelAvailablehd() {
        return channelAvailablehd;
    }

    public boolean isChannelEpg() {
        return channelEpg;
    }

    public boolean isChannelLocked() {
        return channelLocked;
    }

    public boolean isChannelTimeshift() {
        return channelTimeshift;
    }

    public boolean isChannelTimeshiftExtended() {
        return channelTimeshiftExtended;
    }

    /**
     * Changes only the local number; channelId and channelLcn keep the values read from JSON.
     */
    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setChannelWatermark(String channelWatermark) {
        this.channelWatermark = channelWatermark;
    }
}
