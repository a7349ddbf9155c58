/*
 * Describes one content section as Gson maps it from JSON: a header title, a type, a list of Type
 * items under the key result, a logo, and three int values under more, hasHome and hasAll. The
 * constructor fills every field. After that, setters change only section, type, hasAll and
 * hasHome, while the item list, title, logo and hasMore can only be read.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SectionDataModel {
    /**
     * Gson skips static fields under its default settings, so these names never appear in the JSON
     * that is read or written.
     */
    public static String MOVIES = "Movies";
    public static String SERIES = "Series";
    public static String ARTISTS = "Artists";

    @SerializedName("section")
    private String section;
    @SerializedName("type")
    private String Type;
    @SerializedName("title")
    private String headerTitle;
    @SerializedName("result")
    private List<Type> objectList;
    @SerializedName("more")
    private int hasMore;
    @SerializedName("hasHome")
    private int hasHome;
    @SerializedName("hasAll")
    private int hasAll;
    @SerializedName("logo")
    private String Logo;

    /**
     * The title parameter comes before type, which is the reverse of the field order, so callers
     * pass headerTitle second and type third.
     */
    public SectionDataModel(String section, String headerTitle, String type, List<Type> objectList, int hasMore, int hasHome, int hasAll, String logo) {
        this.section = section;
        this.Type = type;
        this.headerTitle = headerTitle;
        this.objectList = objectList;
        this.hasMore = hasMore;
        this.hasHome = hasHome;
        this.hasAll = hasAll;
        this.Logo = logo;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this model.
     */
    public List<Type> getAllItemsInSection() {
        return objectList;
    }

    public int getHasAll() {
        return hasAll;
    }

    public int getHasHome() {
        return hasHome;
    }

    public int getHasMore() {
        return hasMore;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public String getLogo() {
        return Logo;
    }

    public String getSection() {
        return section;
    }

    public String getType() {
        return Type;
    }

    public void setHasAll(int hasAll) {
        this.hasAll = hasAll;
    }

    public void setHasHome(int hasHome) {
        this.hasHome = hasHome;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setType(String type) {
        this.Type = type;
    }

}
