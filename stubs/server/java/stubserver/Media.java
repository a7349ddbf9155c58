/*
 * Part of the stand-in for the app's middleware server (see MiddlewareServer): the media it
 * serves. HLS playlists for live channels, catch-up archives, movies, trailers, episodes and clips,
 * their tiny segments and WebVTT subtitles, and plain solid-colour PNG placeholders for every
 * poster, logo and ad. Nothing here plays: the bytes only have the right form.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Media {

    static final double VOD_SECONDS = 12.0;
    private static final int SEGMENTS = 3;
    private static final int LIVE_SEGMENT = 6;
    private static final Pattern PLAYLIST = Pattern.compile("(video-\\d+|audio-\\w+|subs-\\w+)\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("(video-\\d+|audio-\\w+|subs-\\w+)-(\\d+)\\.(ts|aac|vtt)");
    private static final Pattern SIDE_SUBS = Pattern.compile("subs-\\w+\\.vtt");

    private Media() {
    }

    /** A live channel's media playlist: the last three segments before now, no end tag. */
    static MiddlewareServer.Reply livePlaylist(String prefix, long nowSeconds) {
        long seq = nowSeconds / LIVE_SEGMENT - SEGMENTS;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + LIVE_SEGMENT
                + "\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (long i = seq; i < seq + SEGMENTS; i++) {
            sb.append("#EXTINF:").append(LIVE_SEGMENT).append(".0,\n").append(prefix).append("seg-").append(i).append(".ts\n");
        }
        return playlist(sb);
    }

    /** A master playlist: two video variants, one audio rendition per language, English subtitles. */
    static MiddlewareServer.Reply master(String prefix, List<String> audioLanguages) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:4\n");
        for (String lang : audioLanguages) {
            sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"").append(lang)
                    .append("\",NAME=\"").append(languageName(lang)).append("\",DEFAULT=")
                    .append(lang.equals(audioLanguages.get(0)) ? "YES" : "NO")
                    .append(",AUTOSELECT=YES,URI=\"").append(prefix).append("audio-").append(lang).append(".m3u8\"\n");
        }
        sb.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=NO,AUTOSELECT=YES,URI=\"")
                .append(prefix).append("subs-en.m3u8\"\n");
        for (int height : new int[]{360, 720}) {
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(height * 2500).append(",RESOLUTION=").append(height * 16 / 9)
                    .append('x').append(height).append(",CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"audio\",SUBTITLES=\"subs\"\n")
                    .append(prefix).append("video-").append(height).append(".m3u8\n");
        }
        return playlist(sb);
    }

    /**
     * What lies under a master playlist's prefix: media playlists (three segments over the given
     * duration, with an end tag), their segments, and the side-loaded subtitle file subs-en.vtt.
     */
    static MiddlewareServer.Reply file(String prefix, String name, double seconds) {
        double segment = seconds / SEGMENTS;
        Matcher m = PLAYLIST.matcher(name);
        if (m.matches()) {
            String stem = m.group(1);
            String ext = stem.startsWith("video") ? "ts" : stem.startsWith("audio") ? "aac" : "vtt";
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + (long) Math.ceil(segment) + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int i = 0; i < SEGMENTS; i++) {
                sb.append(String.format(Locale.US, "#EXTINF:%.3f,\n", segment))
                        .append(prefix).append(stem).append('-').append(i).append('.').append(ext).append('\n');
            }
            return playlist(sb.append("#EXT-X-ENDLIST\n"));
        }
        m = SEGMENT.matcher(name);
        if (m.matches()) {
            int i = Integer.parseInt(m.group(2));
            if (i >= SEGMENTS) {
                return MiddlewareServer.Reply.notFound();
            }
            if (m.group(3).equals("vtt")) {
                return vtt(i, i + 1, segment);
            }
            return m.group(3).equals("ts") ? tsSegment() : new MiddlewareServer.Reply(200, "audio/aac",
                    new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x01, 0x7F, (byte) 0xFC});
        }
        if (SIDE_SUBS.matcher(name).matches()) {
            return vtt(0, SEGMENTS, segment);
        }
        return MiddlewareServer.Reply.notFound();
    }

    /** One MPEG-TS packet (sync byte, then stuffing). */
    static MiddlewareServer.Reply tsSegment() {
        byte[] packet = new byte[188];
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        return new MiddlewareServer.Reply(200, "video/mp2t", packet);
    }

    /** The head of an MP4 file: its ftyp box. */
    static MiddlewareServer.Reply mp4() {
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        return new MiddlewareServer.Reply(200, "video/mp4", ftyp);
    }

    /** A small PNG of one colour, picked from the name, so that different images look different. */
    static MiddlewareServer.Reply png(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.8f);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new MiddlewareServer.Reply(200, "image/png", out.toByteArray());
    }

    private static MiddlewareServer.Reply vtt(int from, int to, double segment) {
        StringBuilder sb = new StringBuilder("WEBVTT\n\n");
        for (int i = from; i < to; i++) {
            sb.append(vttTime(i * segment)).append(" --> ").append(vttTime((i + 1) * segment))
                    .append("\nSubtitle line ").append(i + 1).append("\n\n");
        }
        return new MiddlewareServer.Reply(200, "text/vtt", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String vttTime(double seconds) {
        long ms = Math.round(seconds * 1000);
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    private static String languageName(String lang) {
        switch (lang) {
            case "en":
                return "English";
            case "fr":
                return "French";
            case "ar":
                return "Arabic";
            default:
                return lang;
        }
    }

    private static MiddlewareServer.Reply playlist(StringBuilder sb) {
        return new MiddlewareServer.Reply(200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
