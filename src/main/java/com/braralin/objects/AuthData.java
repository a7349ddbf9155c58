/*
 * Holds the four login values that Gson writes as JSON under the keys accountcode, section,
 * username and password; the class has no getters, so only reflection can read the fields.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class AuthData {
    @SerializedName("accountcode")
    private String accountcode;
    @SerializedName("section")
    private String section;
    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;

    public AuthData(String accountcode, String section, String username, String password) {
        this.accountcode = accountcode;
        this.section = section;
        this.username = username;
        this.password = password;
    }

}
