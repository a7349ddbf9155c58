/*
 * Fetches each playlist only once per load and reads only the tags named below, while ExoPlayer's
 * HlsMediaSource keeps reloading the media playlist of a live stream as it plays.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for ExoPlayer 2.5's HlsMediaSource (ExoPlayer, a media renderer, is not served
 * here): an HLS stream. Loading fetches the playlist with the data source factory. In a master
 * playlist each #EXT-X-STREAM-INF variant is a video track (BANDWIDTH, RESOLUTION), each
 * #EXT-X-MEDIA TYPE=AUDIO rendition an audio track and each TYPE=SUBTITLES rendition a text track
 * (NAME as id, LANGUAGE); the first variant's media playlist is fetched for the duration. A
 * media playlist is one video track. The duration is the sum of the #EXTINF segment lengths when
 * the playlist has #EXT-X-ENDLIST, otherwise the stream is live and has none (C.TIME_UNSET).
 */
public final class HlsMediaSource implements MediaSource {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory,
            Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long load(List<List<Format>> rendererFormats) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        String playlistUrl = manifestUri.toString();
        List<String> lines = readLines(dataSource, playlistUrl);
        int variantCount = 0;
        String firstVariantUrl = null;
        boolean variantUrlNext = false;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> attributes = parseAttributes(line);
                int width = Format.NO_VALUE;
                int height = Format.NO_VALUE;
                String resolution = attributes.get("RESOLUTION");
                if (resolution != null) {
                    String[] widthAndHeight = resolution.split("x");
                    width = Integer.parseInt(widthAndHeight[0]);
                    height = Integer.parseInt(widthAndHeight[1]);
                }
                String bandwidth = attributes.get("BANDWIDTH");
                int bitrate = bandwidth == null ? Format.NO_VALUE : Integer.parseInt(bandwidth);
                rendererFormats.get(0).add(new Format(String.valueOf(variantCount),
                        MimeTypes.APPLICATION_M3U8, null, bitrate, width, height, 0, null));
                variantCount++;
                variantUrlNext = true;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attributes = parseAttributes(line);
                String type = attributes.get("TYPE");
                if ("AUDIO".equals(type)) {
                    rendererFormats.get(1).add(new Format(attributes.get("NAME"),
                            MimeTypes.APPLICATION_M3U8, null, Format.NO_VALUE, Format.NO_VALUE,
                            Format.NO_VALUE, 0, attributes.get("LANGUAGE")));
                } else if ("SUBTITLES".equals(type)) {
                    rendererFormats.get(2).add(new Format(attributes.get("NAME"),
                            MimeTypes.APPLICATION_M3U8, MimeTypes.TEXT_VTT, Format.NO_VALUE,
                            Format.NO_VALUE, Format.NO_VALUE, 0, attributes.get("LANGUAGE")));
                }
            } else if (variantUrlNext && !line.isEmpty() && !line.startsWith("#")) {
                if (firstVariantUrl == null) {
                    firstVariantUrl = new URL(new URL(playlistUrl), line).toString();
                }
                variantUrlNext = false;
            }
        }
        if (variantCount == 0) {
            rendererFormats.get(0).add(new Format("0", MimeTypes.APPLICATION_M3U8, null,
                    Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, 0, null));
            return durationUs(lines);
        }
        return firstVariantUrl == null
                ? C.TIME_UNSET : durationUs(readLines(dataSource, firstVariantUrl));
    }

    private static List<String> readLines(DataSource dataSource, String url) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(dataSource.open(Uri.parse(url)), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    private static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    private static long durationUs(List<String> mediaPlaylist) {
        double seconds = 0;
        boolean ended = false;
        for (String line : mediaPlaylist) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        return ended ? Math.round(seconds * 1000000) : C.TIME_UNSET;
    }
}
