/*
 * Probes a remote media URL for subtitle samples with one ranged read of its first 64 KiB (64 ×
 * 1024 bytes), then picks a path from those bytes. If they decode as an M3U8 playlist, the HLS
 * sampler starts over from the URL and headers. If bytes 4 to 7 name a known top-level ISO box,
 * the MP4 sampler continues with the first response in hand. Otherwise every track gets an unknown
 * entry built here. fetch is public, so other classes can make the same ranged GET and get back
 * the body plus the response's range headers.
 */
package io.flutter.plugins.videoplayer;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * 远程字幕轨道探测入口。
 *
 * <p>先 Range 读取资源开头一次：HLS 播放列表交给 HlsSubtitleSampler，ISO BMFF(MP4/MOV) 交给
 * Mp4SubtitleSampler，其余类型每个目标返回 unknown。</p>
 */
final class RemoteSubtitleSampler {
    private static final String TAG = "VideoPlayerPlugin";
    /** The first range request: enough for the MP4 top-level box walk to start in. */
    private static final int FIRST_BYTES = 64 * 1024;
    /**
     * Both limits apply to each fetch, the read limit to each blocking read, so a stalled server
     * ends the call with a timeout IOException instead of hanging.
     */
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int READ_TIMEOUT_MS = 1500;
    /**
     * Box types accepted at offsets 4 to 7 of the first bytes, where an ISO BMFF file holds its
     * first box's four-character type after the four-byte size.
     */
    private static final String[] ISO_BOX_TYPES = {
            "ftyp", "styp", "moov", "moof", "mdat", "free", "skip", "wide", "pdin", "sidx"
    };

    private RemoteSubtitleSampler() {
    }

    /**
     * Fetch failures of the first request propagate to the caller; the samplers handle their own.
     */
    @NonNull
    public static List<Map<String, Object>> sample(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull List<Map<String, Object>> tracks
    ) throws IOException {
        // Taken before the first fetch so costMs on the unknown path includes that request's
        // network time.
        long started = SystemClock.elapsedRealtime();
        // Range 0 to 65535 inclusive asks for exactly FIRST_BYTES bytes. maxBytes caps the read at
        // the same count even when a server ignores Range and answers 200 with the whole body.
        FetchResult first = fetch(url, headers, 0, FIRST_BYTES - 1, FIRST_BYTES);
        // The playlist test runs first, and the HLS sampler gets only the URL and headers, so it
        // does not reuse these bytes.
        if (new HlsSubtitleSampler.Playlist(url, HlsSubtitleSampler.decodeBody(first.bytes)).isM3u8()) {
            Log.d(TAG, "[tracks] remote subtitle sampler type=hls status=" + first.statusCode);
            return HlsSubtitleSampler.sample(url, headers, tracks);
        }
        if (isIsoBmff(first.bytes)) {
            Log.d(TAG, "[tracks] remote subtitle sampler type=mp4 status=" + first.statusCode
                    + " range=" + first.contentRange + " length=" + first.contentLength);
            // The MP4 sampler receives the first response, so it can build on bytes already read
            // and on the Content-Range and Content-Length values.
            return Mp4SubtitleSampler.sample(url, headers, tracks, first);
        }
        int costMs = (int) (SystemClock.elapsedRealtime() - started);
        List<Map<String, Object>> out = VideoPlayerPlugin.buildUnknownTextSamples(tracks, "remote_unknown_type");
        // Each unknown entry reports the single request made here and its byte count, replacing
        // any value already under these keys.
        for (Map<String, Object> item : out) {
            item.put("type", "unknown");
            item.put("requests", 1);
            item.put("bytes", first.readBytes);
            item.put("costMs", costMs);
        }
        Log.d(TAG, "[tracks] remote subtitle sampler done type=unknown count=" + out.size()
                + " bytes=" + first.readBytes + " cost=" + costMs + "ms");
        return out;
    }

    /**
     * GET with {@code Range: bytes=start-end} (end inclusive) and the caller's headers, reading at
     * most maxBytes of the body. A final status outside 2xx throws.
     */
    @NonNull
    public static FetchResult fetch(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            long start,
            long end,
            int maxBytes
    ) throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, before any connection
        // exists, so there is nothing to disconnect.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Identity encoding keeps the range offsets and byte counts on the bytes as stored.
            conn.setRequestProperty("Accept-Encoding", "identity");
            // Caller headers are set after Accept-Encoding and may replace it. Range is set last,
            // so a caller's Range never changes the requested window. Entries with a null key or
            // value are skipped.
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            int code = conn.getResponseCode();
            // Both 206 and a plain 200 pass; a 416 for a range past the end throws like any other
            // non-2xx code.
            if (code < 200 || code >= 300) throw new IOException("http_" + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try (InputStream in = conn.getInputStream()) {
                // Each read asks for at most the room left, so the body never exceeds maxBytes.
                // For example, 65536 takes at least eight reads of up to 8192 bytes; with maxBytes
                // 0 nothing is read.
                while (out.size() < maxBytes) {
                    int read = in.read(chunk, 0, Math.min(chunk.length, maxBytes - out.size()));
                    if (read < 0) break;
                    out.write(chunk, 0, read);
                }
            }
            byte[] bytes = out.toByteArray();
            // readBytes always equals bytes.length here; getContentLengthLong yields -1 when the
            // header is missing.
            return new FetchResult(bytes, bytes.length, code, conn.getHeaderField("Content-Range"), conn.getContentLengthLong());
        } finally {
            // Runs on success and on the non-2xx throw, releasing the connection either way.
            conn.disconnect();
        }
    }

    @NonNull
    static String stringValue(@Nullable Object value) {
        // Null maps to the empty string, anything else to its toString.
        return value == null ? "" : value.toString();
    }

    private static boolean isIsoBmff(@NonNull byte[] bytes) {
        // Fewer than 8 bytes cannot hold a box's size and type, so short or empty bodies are not
        // treated as ISO BMFF.
        if (bytes.length < 8) return false;
        // Bytes 4 to 7 are read as ASCII, so a body starting with a four-byte size followed by
        // ftyp matches the first entry.
        String type = new String(bytes, 4, 4, StandardCharsets.US_ASCII);
        for (String known : ISO_BOX_TYPES) {
            if (known.equals(type)) return true;
        }
        return false;
    }

    /**
     * One range response: bytes holds exactly the readBytes bytes read from the range start;
     * contentRange is the Content-Range header (null when absent) and contentLength the
     * Content-Length header (-1 when absent).
     */
    public static final class FetchResult {
        final byte[] bytes;
        final int readBytes;
        final int statusCode;
        @Nullable
        final String contentRange;
        final long contentLength;

        FetchResult(@NonNull byte[] bytes, int readBytes, int statusCode, @Nullable String contentRange, long contentLength) {
            this.bytes = bytes;
            this.readBytes = readBytes;
            this.statusCode = statusCode;
            this.contentRange = contentRange;
            this.contentLength = contentLength;
        }
    }
}
