/*
 * Each public overload funnels into one private builder, passing null for whatever it lacks, and a
 * null value simply drops its header. Every call makes a fresh OkHttpClient and Retrofit, with
 * nothing cached. One interceptor copies each outgoing request with the headers added.
 */
package com.braralin.network;

import com.braralin.PlayerActivity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of the middleware. The account token, the device uid and mac go
 * with every request as headers; the user agent, when given, as User-Agent.
 */
public class ApiService {

    /**
     * Uses the player's client API address as the base URL.
     */
    public static Retrofit getClient(String token) {
        return getClient(token, PlayerActivity.clientapiURL);
    }

    public static Retrofit getClient(String token, String baseUrl) {
        return getClient(token, baseUrl, null, null, null);
    }

    public static Retrofit getClient(String token, String baseUrl, String userAgent) {
        return getClient(token, baseUrl, null, null, userAgent);
    }

    public static Retrofit getClient(String token, String baseUrl, String uid, String mac) {
        return getClient(token, baseUrl, uid, mac, null);
    }

    /**
     * For example, getClient(t, url, "ua") sends the token and User-Agent headers but neither uid
     * nor mac.
     */
    private static Retrofit getClient(final String token, String baseUrl, final String uid, final String mac, final String userAgent) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();
                // header() replaces any existing value of that name instead of adding a second
                // one.
                if (token != null) request.header("token", token);
                if (uid != null) request.header("uid", uid);
                if (mac != null) request.header("mac", mac);
                if (userAgent != null) request.header("User-Agent", userAgent);
                return chain.proceed(request.build());
            }
        }).build();
        // Retrofit rejects a base URL whose path does not end in "/"; Gson decodes the JSON
        // bodies.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
