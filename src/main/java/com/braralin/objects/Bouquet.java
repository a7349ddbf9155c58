/*
 * An immutable bouquet record that Gson maps from JSON: the key ID goes to bouquetId, Name to
 * bouquetName and Sort to bouquetSort, with the constructor setting all three and the getters only
 * reading them.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Bouquet {
    @SerializedName("ID")
    private int bouquetId;
    @SerializedName("Name")
    private String bouquetName;
    @SerializedName("Sort")
    private int bouquetSort;

    public Bouquet(int bouquetId, String bouquetName, int bouquetSort) {
        this.bouquetId = bouquetId;
        this.bouquetName = bouquetName;
        this.bouquetSort = bouquetSort;
    }

    public int getBouquetId() {
        return bouquetId;
    }

    public String getBouquetName() {
        return bouquetName;
    }

    public int getBouquetSort() {
        return bouquetSort;
    }
}
