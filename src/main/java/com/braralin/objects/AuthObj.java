package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a VOD sign-in. A response of 1 means the credentials were accepted.
 */
public class AuthObj {
    @SerializedName("response")
    private int response;
    @SerializedName("message")
    private String message;

    /**
     * When the JSON has no response key this reads 0, which is not an acceptance.
     */
    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
