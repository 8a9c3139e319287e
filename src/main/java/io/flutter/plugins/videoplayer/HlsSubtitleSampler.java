/*
 * Samples subtitle text from an HLS stream and scores it with ChineseScriptClassifier, returning
 * one result map per caller-supplied subtitle item. `sample` fetches the master playlist and picks
 * one of four paths. The first is metadata from `EXT-X-MEDIA` attributes. The second fetches
 * external subtitle playlists. The third reads a text media playlist. The fourth parses text
 * tracks out of fMP4 init and media segments with a small ISO BMFF box reader. Every network read
 * goes through `fetchBytes` and is charged to one shared `Budget` that caps request count and
 * total bytes. Samples are matched back to items by numeric id against track id, else by position,
 * and any failure yields "unknown" entries.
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
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class HlsSubtitleSampler {
    private static final String TAG = "VideoPlayerPlugin";
    /**
     * Counts calls to fetchBytes; redirects followed inside one call do not add to it.
     */
    private static final int MAX_REQUESTS = 8;
    /**
     * Total body bytes across all fetches of one sample call, charged as they are read.
     */
    private static final int MAX_TOTAL_BYTES = 768 * 1024;
    private static final int MAX_PLAYLIST_BYTES = 256 * 1024;
    private static final int MAX_SEGMENT_BYTES = 192 * 1024;
    /**
     * Caps both the text collected per builder by appendText and the cleaned text handed to the
     * classifier in score.
     */
    private static final int MAX_TEXT_CHARS = 1200;
    private static final int CONNECT_TIMEOUT_MS = 500;
    private static final int READ_TIMEOUT_MS = 700;
    /**
     * Redirect hops allowed per fetch after the first response; the fourth hop throws
     * too_many_redirects.
     */
    private static final int MAX_REDIRECTS = 3;

    private HlsSubtitleSampler() {}

    @NonNull
    public static List<Map<String, Object>> sample(@NonNull String url, @Nullable Map<String, String> headers, @NonNull List<Map<String, Object>> subtitleItems) {
        Budget budget = new Budget();
        String mode = "unknown";
        try {
            Playlist master = Playlist.fetch(url, headers, budget);
            // Checks run on the master before any further request, so a non-HLS or keyed stream
            // costs exactly one request.
            if (!master.isM3u8()) return unknown(subtitleItems, "remote_not_hls", budget, "not_hls");
            if (master.hasUnsupportedEncryption()) return unknown(subtitleItems, "hls_encrypted", budget, "encrypted");
            List<String> renditionUris = master.subtitleRenditionUris();
            List<SampleResult> samples;
            if (!renditionUris.isEmpty()) {
                List<SampleResult> metadataSamples = master.subtitleRenditionMetadataSamples();
                // Metadata is used only if every subtitle rendition scored to a concrete script;
                // one unresolved rendition sends all of them through the external fetch path
                // instead.
                if (hasResolvedMetadata(metadataSamples)) {
                    mode = "metadata";
                    samples = metadataSamples;
                    List<Map<String, Object>> result = mapToTargets(subtitleItems, samples, budget, mode);
                    logDone(mode, budget, result);
                    return result;
                }
                mode = "external";
                samples = sampleExternalSubtitles(master.url, renditionUris, headers, budget);
            } else {
                // Without subtitle renditions, the first variant's media playlist is sampled. If
                // the master has no `EXT-X-STREAM-INF` line, it is treated as the media playlist
                // itself.
                Playlist playlist = master;
                String nestedUri = playlist.firstVariantUri();
                if (nestedUri != null) {
                    playlist = Playlist.fetch(resolve(master.url, nestedUri), headers, budget);
                    if (!playlist.isM3u8()) return unknown(subtitleItems, "remote_not_hls", budget, "not_hls");
                }
                if (playlist.hasUnsupportedEncryption()) return unknown(subtitleItems, "hls_encrypted", budget, "encrypted");
                // Text-looking playlists yield a single sample. All others are parsed as fMP4,
                // which may yield one sample per text track.
                if (playlist.looksLikeTextPlaylist()) {
                    mode = "text_media";
                    samples = new ArrayList<>();
                    samples.add(sampleTextPlaylist(playlist, headers, budget));
                } else {
                    mode = "fmp4";
                    samples = sampleFmp4Embedded(playlist, headers, budget);
                }
            }
            List<Map<String, Object>> result = mapToTargets(subtitleItems, samples, budget, mode);
            logDone(mode, budget, result);
            return result;
        } catch (Throwable t) {
            Log.d(TAG, "[tracks] hls subtitle sampler fail mode=" + mode + " reason=" + t.getClass().getSimpleName() + " msg=" + t.getMessage() + " requests=" + budget.requests + " bytes=" + budget.bytes + " cost=" + budget.elapsedMs() + "ms");
            return unknown(subtitleItems, "hls_sampler_failed", budget, mode);
        }
    }

    @NonNull
    private static List<SampleResult> sampleExternalSubtitles(@NonNull String playlistUrl, @NonNull List<String> renditionUris, @Nullable Map<String, String> headers, @NonNull Budget budget) throws IOException {
        // Each rendition costs one playlist request plus up to three segment requests, and at most
        // four samples are kept. Example with eight requests: master 1, first rendition 2 to 5,
        // second rendition playlist 6 with segments 7 and 8. The third segment is then skipped
        // because canContinue is false, and the loop stops with two samples.
        List<SampleResult> samples = new ArrayList<>();
        for (String uri : renditionUris) {
            if (!budget.canContinue()) break;
            Playlist sub = Playlist.fetch(resolve(playlistUrl, uri), headers, budget);
            samples.add(sampleTextPlaylist(sub, headers, budget));
            if (samples.size() >= 4) break;
        }
        return samples;
    }

    @NonNull
    private static List<SampleResult> sampleFmp4Embedded(@NonNull Playlist playlist, @Nullable Map<String, String> headers, @NonNull Budget budget) throws IOException {
        List<SampleResult> samples = new ArrayList<>();
        String mapUri = playlist.mapUri();
        List<TrackInfo> tracks = new ArrayList<>();
        if (mapUri != null) {
            byte[] init = fetchBytes(resolve(playlist.url, mapUri), headers, MAX_SEGMENT_BYTES, budget);
            tracks = parseInitTextTracks(init);
        }
        Set<Integer> trackIds = new HashSet<>();
        for (TrackInfo track : tracks) trackIds.add(track.trackId);
        Map<Integer, StringBuilder> builders = new HashMap<>();
        for (TrackInfo track : tracks) builders.put(track.trackId, new StringBuilder());
        StringBuilder fallback = new StringBuilder();
        List<String> segmentUris = playlist.firstSegmentUris(3);
        for (String uri : segmentUris) {
            if (!budget.canContinue()) break;
            byte[] segment = fetchBytes(resolve(playlist.url, uri), headers, MAX_SEGMENT_BYTES, budget);
            extractFmp4Text(segment, trackIds, builders, fallback);
            // Stops early once every track has at least 80 characters or the fallback is full,
            // which saves requests for later segments.
            if (hasEnoughText(builders, fallback)) break;
        }
        // One sample per text track, even when its text stayed empty; the classifier then sees an
        // empty string.
        for (TrackInfo track : tracks) {
            samples.add(score(builders.get(track.trackId).toString(), track.trackId, "fmp4_tx3g"));
        }
        // Fallback text becomes a sample only when the init segment produced no text track.
        if (samples.isEmpty() && fallback.length() > 0) {
            samples.add(score(fallback.toString(), -1, "fmp4_fallback"));
        }
        return samples;
    }

    @NonNull
    private static SampleResult sampleTextPlaylist(@NonNull Playlist playlist, @Nullable Map<String, String> headers, @NonNull Budget budget) throws IOException {
        StringBuilder builder = new StringBuilder();
        List<String> segments = playlist.segmentUris();
        if (!segments.isEmpty()) {
            for (String uri : playlist.firstSegmentUris(3)) {
                if (!budget.canContinue() || builder.length() >= MAX_TEXT_CHARS) break;
                byte[] body = fetchBytes(resolve(playlist.url, uri), headers, MAX_SEGMENT_BYTES, budget);
                appendText(builder, decodeText(body));
            }
        } else {
            appendText(builder, playlist.body);
        }
        return score(builder.toString(), -1, "external_text");
    }

    @NonNull
    private static List<Map<String, Object>> mapToTargets(
            @NonNull List<Map<String, Object>> items,
            @NonNull List<SampleResult> samples,
            @NonNull Budget budget,
            @NonNull String sampleMode
    ) {
        // Each output map starts from baseItem. Entries with a sample get the classifier fields,
        // and entries without one get the "unknown" defaults, which carry no status or trackId
        // key. Budget counters are read per item, so costMs can differ slightly between items.
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            SampleResult sample = pickSample(item, i, samples);
            Map<String, Object> target = baseItem(item);
            if (sample == null) {
                fillUnknown(target, sampleMode + "_no_sample");
            } else {
                target.put("script", sample.score.script);
                target.put("status", sample.score.status);
                // Joins the sampler path reason and the classifier reason, for example
                // "fmp4_tx3g/" followed by score.reason.
                target.put("reason", sample.reason + "/" + sample.score.reason);
                // Prefers the classifier's own character count and falls back to the cleaned text
                // length when that count is zero.
                target.put("sampleChars", sample.score.sampleChars > 0 ? sample.score.sampleChars : sample.sampleChars);
                target.put("evidenceChars", sample.score.evidenceChars);
                target.put("confidence", sample.score.confidence);
                target.put("simplifiedScore", sample.score.simplified);
                target.put("traditionalScore", sample.score.traditional);
                target.put("trackId", sample.trackId);
            }
            target.put("requests", budget.requests);
            target.put("bytes", budget.bytes);
            target.put("costMs", budget.elapsedMs());
            out.add(target);
        }
        return out;
    }

    @Nullable
    private static SampleResult pickSample(@NonNull Map<String, Object> item, int index, @NonNull List<SampleResult> samples) {
        String id = stringValue(item.get("id"));
        if (!id.isEmpty()) {
            try {
                int wanted = Integer.parseInt(id);
                for (SampleResult sample : samples) {
                    if (sample.trackId == wanted) return sample;
                }
            } catch (NumberFormatException ignored) {}
        }
        if (index >= 0 && index < samples.size()) return samples.get(index);
        return null;
    }

    private static void extractFmp4Text(
            @NonNull byte[] data,
            @NonNull Set<Integer> trackIds,
            @NonNull Map<Integer, StringBuilder> buildersByTrack,
            @NonNull StringBuilder fallback
    ) {
        // Runs exist only for tracks whose ids came from the init segment. Without any run, the
        // whole segment is scanned heuristically into the fallback builder instead.
        List<RunInfo> runs = parseRuns(data, trackIds);
        if (runs.isEmpty()) {
            extractTx3gLikePayloads(data, fallback);
            return;
        }
        for (RunInfo run : runs) {
            StringBuilder builder = buildersByTrack.get(run.trackId);
            if (builder == null) continue;
            // A trun without a data offset is read from the start of the first top-level mdat
            // payload.
            int pos = run.dataOffset >= 0 ? run.dataOffset : findMdatDataStart(data);
            if (pos < 0) continue;
            for (int size : run.sampleSizes) {
                // Samples are consumed back to back from pos. A size that would pass the end of
                // the fetched bytes, which are capped at MAX_SEGMENT_BYTES, stops this run.
                if (size <= 0 || pos + size > data.length) break;
                String text = VideoPlayerPlugin.decodeSubtitleSample(slice(data, pos, size));
                appendText(builder, text);
                pos += size;
                if (builder.length() >= MAX_TEXT_CHARS) break;
            }
        }
    }

    // Scans the mdat payload for 16-bit length-prefixed text samples that contain Chinese characters.
    private static void extractTx3gLikePayloads(@NonNull byte[] data, @NonNull StringBuilder out) {
        int start = findMdatDataStart(data);
        if (start < 0) return;
        // Every byte offset is tried as a big-endian 16-bit length. Candidate lengths must lie
        // between 2 and 240 and fit inside the data.
        for (int i = start; i + 4 < data.length && out.length() < MAX_TEXT_CHARS; i++) {
            int len = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
            if (len <= 1 || len > 240 || i + 2 + len > data.length) continue;
            // The slice keeps the two length bytes, so the decoder receives the whole
            // length-prefixed sample.
            String text = VideoPlayerPlugin.decodeSubtitleSample(slice(data, i, 2 + len));
            if (looksUsefulChinese(text)) {
                appendText(out, text);
                // Jumps past the accepted sample: together with the loop's i++, i advances by 2 +
                // len. For example, len 20 at i = 100 resumes at 122.
                i += 1 + len;
            }
        }
    }

    /**
     * Counts characters in the CJK Unified Ideographs range U+4E00 to U+9FFF, and requires at
     * least two.
     */
    private static boolean looksUsefulChinese(@NonNull String text) {
        int cjk = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fff') cjk++;
        }
        return cjk >= 2;
    }

    @NonNull
    private static List<TrackInfo> parseInitTextTracks(@NonNull byte[] data) {
        List<TrackInfo> out = new ArrayList<>();
        parseInitBoxes(data, 0, data.length, out);
        return out;
    }

    /**
     * Walks sibling boxes between start and end. Each trak is parsed and kept only if it is text,
     * and the container types listed in isContainer are recursed into. A malformed box or an
     * empty-payload box ends the walk at that level.
     */
    private static void parseInitBoxes(@NonNull byte[] data, int start, int end, @NonNull List<TrackInfo> out) {
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            if ("trak".equals(box.type)) {
                TrackInfo track = parseTrak(data, box.dataStart, box.end);
                if (track != null && track.isText) out.add(track);
            } else if (isContainer(box.type)) {
                parseInitBoxes(data, box.dataStart, box.end, out);
            }
            pos = box.end;
        }
    }

    @Nullable
    private static TrackInfo parseTrak(@NonNull byte[] data, int start, int end) {
        int trackId = -1;
        boolean text = false;
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            if ("tkhd".equals(box.type)) {
                trackId = parseTkhdTrackId(data, box.dataStart, box.end);
            } else if ("mdia".equals(box.type)) {
                text = mdiaIsText(data, box.dataStart, box.end);
            }
            pos = box.end;
        }
        return trackId >= 0 ? new TrackInfo(trackId, text) : null;
    }

    /**
     * Per ISO BMFF, the hdlr payload is 4 bytes of version and flags plus 4 bytes of pre_defined
     * before the handler type, hence the +8. A handler of text, sbtl or subt marks the track as
     * text. Otherwise minf, stbl or stsd children are searched for a text sample entry.
     */
    private static boolean mdiaIsText(@NonNull byte[] data, int start, int end) {
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            if ("hdlr".equals(box.type)) {
                int handlerStart = box.dataStart + 8;
                String handler = readAscii(data, handlerStart, 4);
                if ("text".equals(handler) || "sbtl".equals(handler) || "subt".equals(handler)) return true;
            } else if ("minf".equals(box.type) || "stbl".equals(box.type) || "stsd".equals(box.type)) {
                if (containsTextSampleEntry(data, box.dataStart, box.end)) return true;
            }
            pos = box.end;
        }
        return false;
    }

    /**
     * Matches the box types tx3g, text, wvtt or stpp, and recurses only into the box types
     * isContainer lists.
     */
    private static boolean containsTextSampleEntry(@NonNull byte[] data, int start, int end) {
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            String t = box.type;
            if ("tx3g".equals(t) || "text".equals(t) || "wvtt".equals(t) || "stpp".equals(t)) return true;
            if (isContainer(t) && containsTextSampleEntry(data, box.dataStart, box.end)) return true;
            pos = box.end;
        }
        return false;
    }

    /**
     * tkhd is a full box: after 4 bytes of version and flags come the creation and modification
     * times, 4 bytes each in version 0 and 8 bytes each in version 1. That puts track_ID at offset
     * 12 or 20.
     */
    private static int parseTkhdTrackId(@NonNull byte[] data, int start, int end) {
        if (start + 24 > end) return -1;
        int version = data[start] & 0xff;
        int p = start + (version == 1 ? 20 : 12);
        if (p + 4 > end) return -1;
        return readInt(data, p);
    }

    @NonNull
    private static List<RunInfo> parseRuns(@NonNull byte[] data, @NonNull Set<Integer> trackIds) {
        List<RunInfo> out = new ArrayList<>();
        int pos = 0;
        while (pos + 8 <= data.length) {
            Box box = readBox(data, pos, data.length);
            if (box == null || box.end <= box.dataStart) break;
            if ("moof".equals(box.type)) parseMoof(data, box.dataStart, box.end, trackIds, out);
            pos = box.end;
        }
        return out;
    }

    private static void parseMoof(@NonNull byte[] data, int start, int end, @NonNull Set<Integer> trackIds, @NonNull List<RunInfo> out) {
        // trun data offsets count from the first byte of the enclosing moof, recovered here as
        // eight bytes before its payload.
        int moofStart = start - 8;
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            if ("traf".equals(box.type)) parseTraf(data, box.dataStart, box.end, moofStart, trackIds, out);
            pos = box.end;
        }
    }

    /**
     * A trun is accepted only after a tfhd in the same traf has named a wanted track. The default
     * sample size from that tfhd applies to samples without an explicit size.
     */
    private static void parseTraf(@NonNull byte[] data, int start, int end, int moofStart, @NonNull Set<Integer> trackIds, @NonNull List<RunInfo> out) {
        int trackId = -1;
        int defaultSampleSize = 0;
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            if ("tfhd".equals(box.type)) {
                // The flags are the 24 bits after the one-byte version.
                int flags = read24(data, box.dataStart + 1);
                int p = box.dataStart + 4;
                if (p + 4 <= box.end) {
                    trackId = readInt(data, p);
                    p += 4;
                }
                // Base data offset (8 bytes), sample description index (4 bytes) and default
                // sample duration (4 bytes) come before the default sample size and are skipped by
                // size only.
                if ((flags & 0x01) != 0) p += 8;
                if ((flags & 0x02) != 0) p += 4;
                if ((flags & 0x08) != 0) p += 4;
                // Flag 0x10 marks default_sample_size as present.
                if ((flags & 0x10) != 0 && p + 4 <= box.end) defaultSampleSize = readInt(data, p);
            } else if ("trun".equals(box.type) && trackId >= 0 && trackIds.contains(trackId)) {
                RunInfo run = parseTrun(data, box.dataStart, box.end, moofStart, trackId, defaultSampleSize);
                if (run != null) out.add(run);
            }
            pos = box.end;
        }
    }

    @Nullable
    private static RunInfo parseTrun(@NonNull byte[] data, int start, int end, int moofStart, int trackId, int defaultSampleSize) {
        if (start + 8 > end) return null;
        int flags = read24(data, start + 1);
        int sampleCount = readInt(data, start + 4);
        int p = start + 8;
        int dataOffset = -1;
        if ((flags & 0x01) != 0 && p + 4 <= end) {
            dataOffset = moofStart + readInt(data, p);
            p += 4;
        }
        if ((flags & 0x04) != 0) p += 4;
        boolean hasDuration = (flags & 0x100) != 0;
        boolean hasSize = (flags & 0x200) != 0;
        boolean hasFlags = (flags & 0x400) != 0;
        boolean hasCto = (flags & 0x800) != 0;
        List<Integer> sizes = new ArrayList<>();
        // Only the first 32 samples of a run are inspected.
        for (int i = 0; i < Math.min(sampleCount, 32) && p <= end; i++) {
            if (hasDuration) p += 4;
            int size = defaultSampleSize;
            if (hasSize && p + 4 <= end) {
                size = readInt(data, p);
                p += 4;
            }
            if (hasFlags) p += 4;
            if (hasCto) p += 4;
            // Only sizes from 1 to 65535 are recorded.
            if (size > 0 && size < 0x10000) sizes.add(size);
        }
        return new RunInfo(trackId, dataOffset, sizes);
    }

    // A size of 1 means a 64-bit size follows the type; 0 means the box runs to the end.
    @Nullable
    private static Box readBox(@NonNull byte[] data, int pos, int end) {
        if (pos + 8 > end) return null;
        long size32 = readUint32(data, pos);
        String type = readAscii(data, pos + 4, 4);
        int header = 8;
        long size = size32;
        if (size32 == 1) {
            if (pos + 16 > end) return null;
            size = readLong(data, pos + 8);
            header = 16;
        } else if (size32 == 0) {
            size = end - pos;
        }
        // Rejects boxes smaller than their own header or running past end. Returns the payload
        // start and the exclusive end, which fit in int because pos + size <= end.
        if (size < header || pos + size > end) return null;
        return new Box(type, pos + header, (int) (pos + size));
    }

    /**
     * stsd and mdat are not in this list, so the walkers never descend into them.
     */
    private static boolean isContainer(@NonNull String type) {
        return "moov".equals(type) || "trak".equals(type) || "mdia".equals(type)
            || "minf".equals(type) || "stbl".equals(type) || "moof".equals(type) || "traf".equals(type);
    }

    @NonNull
    private static SampleResult score(@NonNull String text, int trackId, @NonNull String reason) {
        String cleaned = stripSubtitleMarkup(text);
        if (cleaned.length() > MAX_TEXT_CHARS) cleaned = cleaned.substring(0, MAX_TEXT_CHARS);
        VideoPlayerPlugin.ScriptScore score = ChineseScriptClassifier.classifyText(cleaned);
        Log.d(TAG, "[tracks] hls subtitle sample reason=" + reason + " trackId=" + trackId
            + " chars=" + cleaned.length() + " cjk=" + ChineseScriptClassifier.countCjkChars(cleaned)
            + " evidence=" + score.evidenceChars
            + " confidence=" + score.confidence
            + " script=" + score.script + "/" + score.reason
            + " rawSnippet=" + ChineseScriptClassifier.rawSnippet(cleaned)
            + " snippet=" + ChineseScriptClassifier.debugSnippet(cleaned));
        return new SampleResult(trackId, cleaned.length(), reason, score);
    }

    @NonNull
    private static VideoPlayerPlugin.ScriptScore scoreChineseMetadata(@NonNull String text) {
        return ChineseScriptClassifier.classifyMetadata(text);
    }

    /**
     * An empty list is unresolved, so a master that has subtitle URIs still goes to the external
     * fetch path.
     */
    private static boolean hasResolvedMetadata(@NonNull List<SampleResult> samples) {
        if (samples.isEmpty()) return false;
        for (SampleResult sample : samples) {
            if ("unknown".equals(sample.score.script)) return false;
        }
        return true;
    }

    /**
     * Trims the text, separates entries with a newline and cuts the text to the remaining room.
     * Example: at 1195 characters, the newline makes 1196, so only 4 more characters fit.
     */
    private static void appendText(@NonNull StringBuilder out, @Nullable String text) {
        if (text == null) return;
        String t = text.trim();
        if (t.isEmpty()) return;
        if (out.length() > 0) out.append('\n');
        int room = MAX_TEXT_CHARS - out.length();
        if (room > 0) out.append(t, 0, Math.min(t.length(), room));
    }

    @NonNull
    private static String stripSubtitleMarkup(@NonNull String text) {
        return text
            .replaceAll("(?m)^WEBVTT.*$", "")
            .replaceAll("(?m)^\\d+$", "")
            .replaceAll("(?m)^\\d\\d:.*-->.*$", "")
            .replaceAll("<[^>]+>", "")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .trim();
    }

    /**
     * Sets the classifier fields to their "unknown" defaults.
     */
    private static void fillUnknown(@NonNull Map<String, Object> out, @NonNull String reason) {
        out.put("script", "unknown");
        out.put("reason", reason);
        out.put("sampleChars", 0);
        out.put("evidenceChars", 0);
        out.put("confidence", 0);
        out.put("simplifiedScore", 0);
        out.put("traditionalScore", 0);
    }

    @NonNull
    private static Map<String, Object> baseItem(@NonNull Map<String, Object> item) {
        Map<String, Object> out = new HashMap<>();
        out.put("groupIndex", intValue(item.get("groupIndex"), -1));
        out.put("trackIndex", intValue(item.get("trackIndex"), -1));
        out.put("id", stringValue(item.get("id")));
        return out;
    }

    private static int intValue(@Nullable Object value, int fallback) {
        // Only Number instances convert, so a string "2" yields the fallback.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    @NonNull
    private static List<Map<String, Object>> unknown(@NonNull List<Map<String, Object>> items, @NonNull String reason, @NonNull Budget budget, @NonNull String sampleMode) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> target = baseItem(item);
            fillUnknown(target, reason);
            target.put("requests", budget.requests);
            target.put("bytes", budget.bytes);
            target.put("costMs", budget.elapsedMs());
            out.add(target);
        }
        logDone(sampleMode, budget, out);
        return out;
    }

    @NonNull
    public static byte[] fetchLimited(@NonNull String url, @Nullable Map<String, String> headers, int maxBytes, @NonNull Budget budget) throws IOException {
        return fetchBytes(url, headers, maxBytes, budget);
    }

    @NonNull
    public static String decodeBody(@NonNull byte[] body) {
        return decodeText(body);
    }

    @NonNull
    public static VideoPlayerPlugin.ScriptScore scoreMetadataText(@NonNull String text) {
        return scoreChineseMetadata(text);
    }

    @NonNull
    private static byte[] fetchBytes(@NonNull String u, @Nullable Map<String, String> headers, int maxBytes, @NonNull Budget budget) throws IOException {
        budget.check();
        if (budget.requests >= MAX_REQUESTS || budget.bytes >= MAX_TOTAL_BYTES) throw new IllegalStateException("budget_exhausted");
        budget.requests++;
        String current = u;
        HttpURLConnection conn = openConnection(current, headers);
        try {
            int code = conn.getResponseCode();
            int redirects = 0;
            while (isRedirect(code)) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null || location.isEmpty()) throw new IllegalStateException("redirect_without_location");
                if (++redirects > MAX_REDIRECTS) throw new IllegalStateException("too_many_redirects");
                current = resolve(current, location);
                conn = openConnection(current, headers);
                code = conn.getResponseCode();
            }
            // Any non-2xx status after redirects throws, and sample turns that into
            // hls_sampler_failed.
            if (code < 200 || code >= 300) throw new IllegalStateException("http_" + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try (InputStream in = conn.getInputStream()) {
                while (out.size() < maxBytes) {
                    int read = in.read(chunk, 0, Math.min(chunk.length, maxBytes - out.size()));
                    if (read < 0) break;
                    out.write(chunk, 0, read);
                    budget.bytes += read;
                    if (budget.bytes >= MAX_TOTAL_BYTES) break;
                }
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    @NonNull
    private static HttpURLConnection openConnection(@NonNull String u, @Nullable Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return conn;
    }

    /**
     * Covers 301, 302, 303, 307 and 308.
     */
    private static boolean isRedirect(int code) {
        return code == HttpURLConnection.HTTP_MOVED_PERM
            || code == HttpURLConnection.HTTP_MOVED_TEMP
            || code == HttpURLConnection.HTTP_SEE_OTHER
            || code == 307
            || code == 308;
    }

    // Falls back to UTF-16BE when the bytes do not decode cleanly as UTF-8.
    @NonNull
    private static String decodeText(@NonNull byte[] body) {
        String utf8 = new String(body, java.nio.charset.StandardCharsets.UTF_8);
        // Any replacement character triggers the fallback, including one that occurs in a valid
        // UTF-8 body.
        if (utf8.indexOf('\uFFFD') >= 0) {
            return new String(body, java.nio.charset.Charset.forName("UTF-16BE"));
        }
        return utf8;
    }

    /**
     * Returns the payload start of the first top-level mdat, or -1 when there is none or the walk
     * stops on a malformed box.
     */
    private static int findMdatDataStart(@NonNull byte[] data) {
        int pos = 0;
        while (pos + 8 <= data.length) {
            Box box = readBox(data, pos, data.length);
            if (box == null || box.end <= box.dataStart) break;
            if ("mdat".equals(box.type)) return box.dataStart;
            pos = box.end;
        }
        return -1;
    }

    /**
     * Out-of-range reads return 0 instead of throwing, so fields cut off by truncation read as
     * zero.
     */
    private static int readInt(@NonNull byte[] data, int pos) {
        if (pos < 0 || pos + 4 > data.length) return 0;
        return ByteBuffer.wrap(data, pos, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    private static int read24(@NonNull byte[] data, int pos) {
        if (pos < 0 || pos + 3 > data.length) return 0;
        return ((data[pos] & 0xff) << 16) | ((data[pos + 1] & 0xff) << 8) | (data[pos + 2] & 0xff);
    }

    /**
     * Masks to an unsigned value so that box sizes of 2^31 or more stay positive.
     */
    private static long readUint32(@NonNull byte[] data, int pos) {
        return readInt(data, pos) & 0xffffffffL;
    }

    private static long readLong(@NonNull byte[] data, int pos) {
        if (pos < 0 || pos + 8 > data.length) return 0;
        return ByteBuffer.wrap(data, pos, 8).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    @NonNull
    private static String readAscii(@NonNull byte[] data, int pos, int len) {
        if (pos < 0 || pos + len > data.length) return "";
        return new String(data, pos, len, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static byte[] slice(@NonNull byte[] data, int pos, int len) {
        // Clamps the length to the bytes left after pos.
        int safeLen = Math.max(0, Math.min(len, data.length - pos));
        byte[] out = new byte[safeLen];
        System.arraycopy(data, pos, out, 0, safeLen);
        return out;
    }

    @NonNull
    private static String resolve(@NonNull String baseUrl, @NonNull String uri) {
        try {
            return URI.create(baseUrl).resolve(uri).toString();
        } catch (Throwable t) {
            return uri;
        }
    }

    @NonNull
    private static String stringValue(@Nullable Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * One instance per sample call, shared and mutated by every fetch. The clock starts at
     * construction, so costMs covers the whole call.
     */
    public static final class Budget {
        final long started = SystemClock.elapsedRealtime();
        int requests = 0;
        int bytes = 0;

        private Budget() {}

        public boolean canContinue() {
            return requests < MAX_REQUESTS && bytes < MAX_TOTAL_BYTES;
        }

        public void check() {
            if (!canContinue()) throw new IllegalStateException("budget_exhausted");
        }

        public int elapsedMs() {
            return (int) (SystemClock.elapsedRealtime() - started);
        }
    }

    /**
     * Holds a fetched playlist with its URL, which serves as the base for relative URIs, and its
     * body split into trimmed lines.
     */
    public static final class Playlist {
        final String url;
        final String body;
        final List<String> lines;

        public Playlist(String url, String body) {
            this.url = url;
            this.body = body;
            this.lines = new ArrayList<>();
            for (String line : body.split("\\r?\\n")) lines.add(line.trim());
        }

        public static Playlist fetch(String url, Map<String, String> headers, Budget budget) throws IOException {
            byte[] bytes = fetchLimited(url, headers, MAX_PLAYLIST_BYTES, budget);
            return new Playlist(url, decodeBody(bytes));
        }

        public boolean isM3u8() {
            return body.trim().startsWith("#EXTM3U");
        }

        /**
         * Any EXT-X-KEY with a method other than NONE counts, including AES-128.
         */
        public boolean hasUnsupportedEncryption() {
            for (String line : lines) {
                if (line.startsWith("#EXT-X-KEY") && !line.toUpperCase(Locale.US).contains("METHOD=NONE")) return true;
            }
            return false;
        }

        /**
         * Returns the first non-blank, non-tag line after the first EXT-X-STREAM-INF, or null for
         * a media playlist.
         */
        public String firstVariantUri() {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
                for (int j = i + 1; j < lines.size(); j++) {
                    String next = lines.get(j);
                    if (!next.isEmpty() && !next.startsWith("#")) return next;
                }
            }
            return null;
        }

        /**
         * TYPE is matched case-insensitively, but attribute names are matched as written.
         * Renditions without a URI are skipped here yet still scored in
         * subtitleRenditionMetadataSamples, so the two lists can differ in length.
         */
        public List<String> subtitleRenditionUris() {
            List<String> out = new ArrayList<>();
            for (String line : lines) {
                if (!line.startsWith("#EXT-X-MEDIA")) continue;
                if (!line.toUpperCase(Locale.US).contains("TYPE=SUBTITLES")) continue;
                String uri = attr(line, "URI");
                if (uri != null && !uri.isEmpty()) out.add(uri);
            }
            return out;
        }

        public List<SampleResult> subtitleRenditionMetadataSamples() {
            List<SampleResult> out = new ArrayList<>();
            for (String line : lines) {
                if (!line.startsWith("#EXT-X-MEDIA")) continue;
                if (!line.toUpperCase(Locale.US).contains("TYPE=SUBTITLES")) continue;
                String language = attr(line, "LANGUAGE");
                String name = attr(line, "NAME");
                String characteristics = attr(line, "CHARACTERISTICS");
                // Joins the attributes into one lowercase string: LANGUAGE="zh-Hant" and
                // NAME="Chinese" give "zh-hant chinese " with a trailing space for the missing
                // characteristics.
                String text = ((language == null ? "" : language) + " "
                    + (name == null ? "" : name) + " "
                    + (characteristics == null ? "" : characteristics)).toLowerCase(Locale.US);
                VideoPlayerPlugin.ScriptScore score = scoreMetadataText(text);
                out.add(new SampleResult(-1, text.length(), "hls_metadata", score));
            }
            return out;
        }

        /**
         * Only the first EXT-X-MAP counts; the result is null when there is none or it lacks a
         * URI.
         */
        public String mapUri() {
            for (String line : lines) {
                if (!line.startsWith("#EXT-X-MAP")) continue;
                return attr(line, "URI");
            }
            return null;
        }

        /**
         * Takes the first non-tag line after each EXTINF, and a blank line ends the search for
         * that entry. If no EXTINF yields a URI, any non-tag line containing a known media
         * extension is taken instead.
         */
        public List<String> segmentUris() {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (!line.startsWith("#EXTINF")) continue;
                for (int j = i + 1; j < lines.size(); j++) {
                    String next = lines.get(j);
                    if (next.isEmpty()) break;
                    if (!next.startsWith("#")) {
                        out.add(next);
                        break;
                    }
                }
            }
            if (out.isEmpty()) {
                for (String line : lines) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String lower = line.toLowerCase(Locale.US);
                    if (lower.contains(".ts") || lower.contains(".m4s") || lower.contains(".mp4")
                        || lower.contains(".vtt") || lower.contains(".ttml")) out.add(line);
                }
            }
            return out;
        }

        public List<String> firstSegmentUris(int max) {
            List<String> all = segmentUris();
            // Returns a view of the freshly built list, with at most max entries.
            return all.subList(0, Math.min(max, all.size()));
        }

        /**
         * A "webvtt", ".vtt" or ".ttml" anywhere in the body, or in a segment URI, makes the
         * playlist text. Everything else is treated as fMP4.
         */
        public boolean looksLikeTextPlaylist() {
            String b = body.toLowerCase(Locale.US);
            if (b.contains("webvtt") || b.contains(".vtt") || b.contains(".ttml")) return true;
            for (String uri : segmentUris()) {
                String lower = uri.toLowerCase(Locale.US);
                if (lower.contains(".vtt") || lower.contains(".ttml")) return true;
            }
            return false;
        }

        /**
         * A quoted value runs to the next quote, so commas inside it are kept, and an unterminated
         * quote yields null. An unquoted value runs to the next comma or to the end of the line.
         */
        private static String attr(String line, String name) {
            String key = name + "=";
            int idx = line.indexOf(key);
            if (idx < 0) return null;
            int start = idx + key.length();
            if (start < line.length() && line.charAt(start) == '"') {
                int end = line.indexOf('"', start + 1);
                return end > start ? line.substring(start + 1, end) : null;
            }
            int end = line.indexOf(',', start);
            return end >= 0 ? line.substring(start, end) : line.substring(start);
        }
    }

    /**
     * trackId is the fMP4 track id, or -1 for text, fallback and metadata samples. sampleChars is
     * the length of the cleaned text or metadata string.
     */
    public static final class SampleResult {
        final int trackId;
        final int sampleChars;
        final String reason;
        final VideoPlayerPlugin.ScriptScore score;

        public SampleResult(int trackId, int sampleChars, String reason, VideoPlayerPlugin.ScriptScore score) {
            this.trackId = trackId;
            this.sampleChars = sampleChars;
            this.reason = reason;
            this.score = score;
        }
    }

    public static final class TrackInfo {
        final int trackId;
        final boolean isText;

        public TrackInfo(int trackId, boolean isText) {
            this.trackId = trackId;
            this.isText = isText;
        }
    }

    /**
     * dataOffset is absolute within the segment, or -1 when the trun carried none.
     */
    public static final class RunInfo {
        final int trackId;
        final int dataOffset;
        final List<Integer> sampleSizes;

        public RunInfo(int trackId, int dataOffset, List<Integer> sampleSizes) {
            this.trackId = trackId;
            this.dataOffset = dataOffset;
            this.sampleSizes = sampleSizes;
        }
    }

    /**
     * dataStart is where the payload begins after the 8- or 16-byte header; end is exclusive.
     */
    public static final class Box {
        final String type;
        final int dataStart;
        final int end;

        public Box(String type, int dataStart, int end) {
            this.type = type;
            this.dataStart = dataStart;
            this.end = end;
        }
    }

    /**
     * The fallback builder alone is enough once it is full. Otherwise every track needs 80
     * characters and there must be at least one track, so empty maps never end the loop early.
     */
    private static boolean hasEnoughText(@NonNull Map<Integer, StringBuilder> builders, @NonNull StringBuilder fallback) {
        if (fallback.length() >= MAX_TEXT_CHARS) return true;
        for (StringBuilder builder : builders.values()) {
            if (builder.length() < 80) return false;
        }
        return !builders.isEmpty();
    }

    /**
     * Logs one "script/reason" pair per result entry, together with the budget totals for the
     * call.
     */
    private static void logDone(@NonNull String mode, @NonNull Budget budget, @NonNull List<Map<String, Object>> result) {
        StringBuilder detail = new StringBuilder();
        for (Map<String, Object> item : result) {
            if (detail.length() > 0) detail.append(',');
            detail.append(item.get("script")).append('/').append(item.get("reason"));
        }
        Log.d(TAG, "[tracks] hls subtitle sampler done mode=" + mode
            + " count=" + result.size()
            + " requests=" + budget.requests
            + " bytes=" + budget.bytes
            + " cost=" + budget.elapsedMs() + "ms"
            + " result=" + detail);
    }
}
