package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for ExoPlayer 2.5's DefaultHttpDataSourceFactory (ExoPlayer, a media renderer, is not
 * served here): makes data sources that fetch over HTTP with the given User-Agent, with 8 s
 * connect and read timeouts.
 */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private static final int TIMEOUT_MILLIS = 8000;

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode > 299) {
                    connection.disconnect();
                    // This is a plain IOException, while ExoPlayer's throws
                    // InvalidResponseCodeException, which carries the response code.
                    throw new IOException("Response code " + responseCode + " for " + uri);
                }
                return connection.getInputStream();
            }
        };
    }
}
