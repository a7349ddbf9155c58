/*
 * Room entity for the ads table that is also the Gson form of one ad: an integer key plus
 * position, image and text strings. The annotations keep each column name and JSON name identical,
 * so both map to the same field.
 */
package com.braralin.localDB;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity(tableName = "ads")
public class ADs {

    /**
     * With autoGenerate, an adID of 0 on insert lets SQLite assign the key, because the insert
     * statement turns 0 into NULL.
     */
    @ColumnInfo(name = "adID")
    @SerializedName("adID")
    @PrimaryKey(autoGenerate = true)
    private int adID;
    @ColumnInfo(name = "adPosition")
    @SerializedName("adPosition")
    private String position;
    @ColumnInfo(name = "adImage")
    @SerializedName("adImage")
    private String image;
    @ColumnInfo(name = "adText")
    @SerializedName("adText")
    private String text;

    public ADs(int adID, String position, String image, String text) {
        this.adID = adID;
        this.position = position;
        this.image = image;
        this.text = text;
    }

    public int getAdID() {
        return adID;
    }

    public String getImage() {
        return image;
    }

    public String getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public void setAdID(int adID) {
        this.adID = adID;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Compact debug form, e.g. ID3/Ptop/Ix.png/Thello; null fields print as null.
        return "ID"+adID+"/P"+position+"/I"+image+"/T"+text+";";
    }
}
