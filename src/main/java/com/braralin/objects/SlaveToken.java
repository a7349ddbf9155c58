package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A token the server issues for the master/slave pairing.
 */
public class SlaveToken {
    @SerializedName("token")
    private String token;

    /**
     * Null when the answer has no token key.
     */
    public String getToken() {
        return token;
    }
}
