/*
 * Works out whether each requested subtitle target in a remote MP4/MOV file holds simplified or
 * traditional Chinese text, using only HTTP Range reads. sample() first walks the top-level box
 * headers to find moov. A moov of up to 512 KiB is fetched and parsed whole; a larger one is read
 * sparsely, trak by trak. The chunk tables of each text track (stsc, stsz, stco/co64) are expanded
 * into absolute SampleRefs. The tracks picked by targets then fetch windows of nearby samples in
 * turn, and the decoded text is scored. One Budget is passed through every fetch and caps the
 * whole call at 40 requests and 1.5 MiB, the first read included; any failure turns every target
 * into an "unknown" item.
 */
package io.flutter.plugins.videoplayer;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 轻量 MP4(MOV) 远程 Range 探测器。
 *
 * <p>通过 Range 请求定位 moov 并解析文本轨道样本；box 解析失败、请求预算耗尽或未找到文本轨道时回退为 unknown。</p>
 */
final class Mp4SubtitleSampler {
    /**
     * Log tag shared with the rest of the plugin, so these lines can be filtered together with its
     * other "[tracks]" output.
     */
    private static final String TAG = "VideoPlayerPlugin";
    /**
     * Number of bytes read from the start of each trak in sparse mode; tkhd, hdlr and the location
     * of minf are taken from this prefix when they fall inside it.
     */
    private static final int TRAK_PREFIX_BYTES = 16 * 1024;
    /**
     * A moov at or below this size is read in one request and parsed in memory; anything larger
     * takes the sparse path.
     */
    private static final int MAX_MOOV_BYTES = 512 * 1024;
    /**
     * Limit on top-level boxes visited while searching for moov, so a file with many boxes before
     * moov ends with moov_not_found.
     */
    private static final int MAX_BOX_WALK_STEPS = 24;
    /**
     * Sparse mode reads only this many leading entries of stsc, stsz, stco and co64, so at most 64
     * chunks or sizes feed buildSamples there.
     */
    private static final int MAX_SPARSE_TABLE_ENTRIES = 64;
    /**
     * A text trak at or below this size is fetched whole in sparse mode and parsed like a trak
     * from a fully loaded moov.
     */
    private static final int MAX_TEXT_TRAK_BYTES = 128 * 1024;
    /**
     * Upper bound for tkhd, hdlr and stsd reads in sparse mode; a larger box aborts the whole call
     * with box_too_large.
     */
    private static final int MAX_SMALL_BOX_BYTES = 64 * 1024;
    /**
     * Request cap for the whole call; Budget starts at 1 because the caller's first fetch counts.
     */
    private static final int MAX_REQUESTS = 40;
    /**
     * Byte cap for the whole call, checked before each fetch, so the last fetch can push the total
     * above it.
     */
    private static final int MAX_TOTAL_BYTES = 1536 * 1024;
    /**
     * Caps both the SampleRefs built per track and the refs a track may consume while sampling.
     */
    private static final int MAX_SAMPLE_REFS_PER_TRACK = 96;
    /**
     * A track stops sampling after this many samples that decoded to non-empty text.
     */
    private static final int MAX_SAMPLES_PER_TRACK = 8;
    /**
     * Largest single sample accepted, and also the largest span one merged sample window may
     * cover.
     */
    private static final int MAX_SAMPLE_BYTES = 64 * 1024;
    /**
     * Collected text per track is cut at this length before it is scored.
     */
    private static final int MAX_TEXT_CHARS = 1200;
    /**
     * Two samples share one Range request only when the gap between them is at most this many
     * bytes; the gap bytes are downloaded and dropped.
     */
    private static final int MERGE_SAMPLE_GAP_BYTES = 2 * 1024;
    /**
     * Header read size; 32 bytes covers a 16-byte large-size header with room to spare.
     */
    private static final int BOX_HEADER_BYTES = 32;

    private Mp4SubtitleSampler() {
    }

    /**
     * Entry point; returns one result map per target, in target order. The bytes of first are
     * treated as starting at file offset 0, because header lookups slice them by absolute offset.
     * Every failure path still returns a full list, with reason set to a short code.
     */
    @NonNull
    public static List<Map<String, Object>> sample(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull List<Map<String, Object>> targets,
            @NonNull RemoteSubtitleSampler.FetchResult first
    ) {
        // Seeds the budget with the bytes already read by the caller; requests starts at 1 for
        // that read.
        Budget budget = new Budget(first.readBytes);
        try {
            List<TextTrack> tracks = loadTextTracks(url, headers, targets, first, budget);
            // No text trak was found (or none survived parsing), so every target is answered with
            // the same unknown reason.
            if (tracks.isEmpty()) {
                return unknown(targets, "mp4_no_text_tracks", budget);
            }
            // Only tracks that some target resolves to are sampled, so unmatched text tracks cost
            // no requests.
            sampleTracksRoundRobin(url, headers, pickTargetTracks(targets, tracks), budget);
            // pickTrack runs again here with the same inputs, so each target maps to the track
            // that was sampled for it.
            List<Map<String, Object>> out = mapToTargets(targets, tracks, budget);
            logDone("mp4", out, budget);
            return out;
        } catch (MoovLocateException e) {
            Log.d(TAG, "[tracks] remote subtitle sampler mp4 fail reason=" + e.reason
                    + " msg=" + e.getMessage()
                    + " requests=" + budget.requests
                    + " bytes=" + budget.bytes
                    + " cost=" + budget.elapsedMs() + "ms");
            return unknown(targets, e.reason, budget);
        } catch (Throwable e) {
            Log.d(TAG, "[tracks] remote subtitle sampler mp4 fail reason=" + e.getClass().getSimpleName()
                    + " msg=" + e.getMessage()
                    + " requests=" + budget.requests
                    + " bytes=" + budget.bytes
                    + " cost=" + budget.elapsedMs() + "ms", e);
            return unknown(targets, "mp4_sampler_failed", budget);
        }
    }

    /**
     * Builds the result maps. Request, byte and time figures are totals for the whole call, so
     * every item carries the same values.
     */
    @NonNull
    private static List<Map<String, Object>> mapToTargets(
            @NonNull List<Map<String, Object>> targets,
            @NonNull List<TextTrack> tracks,
            @NonNull Budget budget
    ) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            Map<String, Object> target = targets.get(i);
            TextTrack track = pickTrack(target, i, tracks);
            Map<String, Object> item = baseItem(target);
            if (track == null) {
                // The target did not resolve to any text track by id, ordinal or index.
                fillUnknown(item, "mp4_track_not_found");
            } else {
                item.put("script", track.score.script);
                // The prefix records that the verdict came from MP4 text samples, followed by the
                // classifier's own reason.
                item.put("reason", "mp4_tx3g/" + track.score.reason);
                item.put("status", track.score.status);
                // When the score reports no sample characters, the length of the text collected
                // for the track is reported instead.
                item.put("sampleChars", track.score.sampleChars > 0 ? track.score.sampleChars : track.sampleChars);
                item.put("evidenceChars", track.score.evidenceChars);
                item.put("confidence", track.score.confidence);
                item.put("simplifiedScore", track.score.simplified);
                item.put("traditionalScore", track.score.traditional);
                item.put("trackId", track.trackId);
            }
            item.put("type", "mp4");
            item.put("requests", budget.requests);
            item.put("bytes", budget.bytes);
            item.put("costMs", budget.elapsedMs());
            out.add(item);
        }
        return out;
    }

    /**
     * Collects the distinct tracks named by targets, in the order they are first picked; contains
     * compares references, since TextTrack does not override equals.
     */
    @NonNull
    private static List<TextTrack> pickTargetTracks(
            @NonNull List<Map<String, Object>> targets,
            @NonNull List<TextTrack> tracks
    ) {
        List<TextTrack> out = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            TextTrack track = pickTrack(targets.get(i), i, tracks);
            if (track != null && !out.contains(track)) out.add(track);
        }
        return out;
    }

    /**
     * Resolves a target to a track. First a numeric "id" is matched against trackId. Next the
     * "ordinal" (defaulting to the target's index) is used as a position among text tracks only.
     * Last, the raw index is tried. Example: text tracks with IDs 2 and 5, target {id:"5"} gives
     * the second; target {ordinal:1} gives the second; a third target with neither gives null.
     */
    @Nullable
    private static TextTrack pickTrack(
            @NonNull Map<String, Object> target,
            int index,
            @NonNull List<TextTrack> tracks
    ) {
        String id = RemoteSubtitleSampler.stringValue(target.get("id"));
        if (!id.isEmpty()) {
            try {
                int trackId = Integer.parseInt(id);
                for (TextTrack track : tracks) {
                    if (track.trackId == trackId) return track;
                }
            } catch (NumberFormatException ignored) { }
        }
        // Ordinals count text tracks in moov order, not every trak in the file.
        int ordinal = intValue(target.get("ordinal"), index);
        if (ordinal >= 0 && ordinal < tracks.size()) return tracks.get(ordinal);
        if (index >= 0 && index < tracks.size()) return tracks.get(index);
        return null;
    }

    private static void sampleTrack(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull TextTrack track,
            @NonNull Budget budget
    ) throws IOException {
        StringBuilder text = new StringBuilder();
        int checked = 0;
        int nonEmpty = 0;
        for (SampleRef ref : track.samples) {
            if (!budget.canContinue()) break;
            if (checked >= MAX_SAMPLE_REFS_PER_TRACK) break;
            if (nonEmpty >= MAX_SAMPLES_PER_TRACK) break;
            if (text.length() >= MAX_TEXT_CHARS) break;
            if (ref.size <= 0 || ref.size > MAX_SAMPLE_BYTES) continue;
            checked++;
            byte[] bytes = fetch(url, headers, ref.offset, ref.offset + ref.size - 1, ref.size, budget);
            String decoded = VideoPlayerPlugin.decodeSubtitleSample(bytes);
            if (!decoded.isEmpty()) {
                appendText(text, decoded);
                nonEmpty++;
            }
        }
        track.sampleChars = text.length();
        track.score = VideoPlayerPlugin.detectChineseScript(text.toString());
        if (track.sampleChars == 0) {
            track.score = new VideoPlayerPlugin.ScriptScore("unknown",
                    "empty_sample_checked_" + checked, 0, 0);
        }
    }

    /**
     * 让所有 text track 轮流消费自己的样本窗口；某一轨已判定简/繁或已采足样本后不再为其请求，
     * 避免第一轨先吃满预算。
     */
    private static void sampleTracksRoundRobin(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull List<TextTrack> tracks,
            @NonNull Budget budget
    ) throws IOException {
        // With nothing to sample, the tracks keep their default unknown/empty_sample score.
        if (tracks.isEmpty()) return;
        // Per-track state is kept in parallel lists and arrays, indexed like tracks.
        List<List<SampleRef>> sampleRefs = new ArrayList<>();
        int[] nextIndex = new int[tracks.size()];
        int[] nonEmpty = new int[tracks.size()];
        StringBuilder[] texts = new StringBuilder[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            // Samples are reordered to spread across the track rather than starting at its first
            // cue.
            sampleRefs.add(distributedSamples(tracks.get(i).samples));
            texts[i] = new StringBuilder();
        }
        boolean progressed = true;
        // Each outer pass gives every unfinished track at most one fetched window, so one track
        // cannot use up the budget before the others start. The loop ends when the budget runs
        // out, a pass fetches nothing, or every track is finished.
        while (budget.canContinue() && progressed) {
            progressed = false;
            boolean allDone = true;
            for (int i = 0; i < tracks.size(); i++) {
                TextTrack track = tracks.get(i);
                // A track is finished once it has enough non-empty samples, has used its ref
                // allowance, has full text, or already yields a resolved verdict.
                if (nonEmpty[i] >= MAX_SAMPLES_PER_TRACK) continue;
                if (nextIndex[i] >= MAX_SAMPLE_REFS_PER_TRACK) continue;
                if (texts[i].length() >= MAX_TEXT_CHARS) continue;
                // isDecisive runs the classifier on the text so far; it is cheap next to a network
                // request.
                if (isDecisive(texts[i])) continue;
                // Any track that is still unfinished keeps allDone false, even if no window is
                // left for it.
                allDone = false;
                List<SampleRef> refs = sampleRefs.get(i);
                // Windows with no usable samples cost no request and are skipped here; the first
                // window that is fetched ends this track's turn.
                while (nextIndex[i] < refs.size() && nextIndex[i] < MAX_SAMPLE_REFS_PER_TRACK) {
                    SampleWindow window = nextSampleWindow(refs, nextIndex[i]);
                    nextIndex[i] = window.nextIndex;
                    if (window.samples.isEmpty()) continue;
                    // Clearing progressed makes the outer loop stop after this pass, because
                    // further fetches would fail.
                    if (!budget.canContinue()) {
                        progressed = false;
                        break;
                    }
                    byte[] block;
                    try {
                        // One Range request covers the whole window, gaps between its samples
                        // included.
                        block = fetch(
                                url,
                                headers,
                                window.start,
                                window.end,
                                (int) (window.end - window.start + 1),
                                budget
                        );
                    } catch (IllegalStateException e) {
                        // Only budget exhaustion is absorbed here; any other IllegalStateException
                        // reaches sample() and fails the call.
                        if (!"budget_exhausted".equals(e.getMessage())) throw e;
                        progressed = false;
                        break;
                    }
                    for (SampleRef ref : window.samples) {
                        // Position of the sample inside the downloaded block. Example: window
                        // start 1000, sample at 1500 with size 40 gives local 500, and the block
                        // must hold at least 540 bytes; a shorter response skips the sample.
                        int local = (int) (ref.offset - window.start);
                        if (local < 0 || local + ref.size > block.length) continue;
                        byte[] bytes = new byte[ref.size];
                        System.arraycopy(block, local, bytes, 0, ref.size);
                        String decoded = VideoPlayerPlugin.decodeSubtitleSample(bytes);
                        if (decoded.isEmpty()) continue;
                        appendText(texts[i], decoded);
                        nonEmpty[i]++;
                        // Once the track is done, the rest of this window is dropped; nextIndex is
                        // already past it, so those samples are never fetched again.
                        if (nonEmpty[i] >= MAX_SAMPLES_PER_TRACK
                                || texts[i].length() >= MAX_TEXT_CHARS
                                || isDecisive(texts[i])) {
                            break;
                        }
                    }
                    // A fetched window counts as progress even if none of its samples decoded to
                    // text.
                    progressed = true;
                    break;
                }
            }
            // Every track was skipped this pass, so nothing is left to fetch.
            if (allDone) break;
        }
        for (int i = 0; i < tracks.size(); i++) {
            TextTrack track = tracks.get(i);
            // Scores are finalized for every track, including those cut short by the budget.
            track.sampleChars = texts[i].length();
            track.score = VideoPlayerPlugin.detectChineseScript(texts[i].toString());
            // No text was collected; the reason records how many distributed refs were consumed,
            // skipped ones included.
            if (track.sampleChars == 0) {
                track.score = new VideoPlayerPlugin.ScriptScore("unknown",
                        "empty_sample_checked_" + nextIndex[i], 0, 0);
            }
            String raw = texts[i].toString();
            Log.d(TAG, "[tracks] mp4 sample trackId=" + track.trackId
                    + " checked=" + nextIndex[i]
                    + " nonEmpty=" + nonEmpty[i]
                    + " chars=" + track.sampleChars
                    + " script=" + track.score.script + "/" + track.score.reason
                    + " evidence=" + track.score.evidenceChars
                    + " confidence=" + track.score.confidence
                    + " cjk=" + ChineseScriptClassifier.countCjkChars(raw)
                    + " rawSnippet=" + ChineseScriptClassifier.rawSnippet(raw)
                    + " snippet=" + ChineseScriptClassifier.debugSnippet(raw));
        }
    }

    /**
     * 按 25%/50%/75%/12.5%/87.5%/末尾/开头 的顺序，从每个位置起各取最多 6 个连续 sample，
     * 去重后最多 96 个。
     */
    @NonNull
    private static List<SampleRef> distributedSamples(@NonNull List<SampleRef> all) {
        // Example with 20 refs: starts are 5, 10, 15, 2, 17, 19, 0, and after de-duplication the
        // order is 5 to 19, then 2, 3, 4, then 0, 1. With 3 refs every start clamps into 0 to 2,
        // giving 0, 1, 2. Indexes past the end clamp to the last ref, and contains drops repeats
        // by reference.
        List<SampleRef> out = new ArrayList<>();
        if (all.isEmpty()) return out;
        int[] starts = {
                Math.max(0, all.size() / 4),
                Math.max(0, all.size() / 2),
                Math.max(0, all.size() * 3 / 4),
                Math.max(0, all.size() / 8),
                Math.max(0, all.size() * 7 / 8),
                Math.max(0, all.size() - 1),
                0,
        };
        for (int start : starts) {
            for (int i = 0; i < 6 && out.size() < MAX_SAMPLE_REFS_PER_TRACK; i++) {
                int idx = Math.min(all.size() - 1, start + i);
                SampleRef ref = all.get(idx);
                if (!out.contains(ref)) out.add(ref);
            }
        }
        return out;
    }

    /**
     * Groups up to four refs, starting at startIndex, into one byte range. Refs with bad sizes are
     * skipped but still consumed. A ref that goes backwards, overlaps, leaves a gap over 2 KiB, or
     * would stretch the span past 64 KiB ends the window; that ref is not consumed and opens the
     * next window. Example: A(1000,100), B(1150,50), C(5000,10) gives window 1000 to 1199 with A
     * and B, and nextIndex points at C.
     */
    @NonNull
    private static SampleWindow nextSampleWindow(@NonNull List<SampleRef> refs, int startIndex) {
        List<SampleRef> selected = new ArrayList<>();
        int i = startIndex;
        for (; i < refs.size() && i < MAX_SAMPLE_REFS_PER_TRACK && selected.size() < 4; i++) {
            SampleRef ref = refs.get(i);
            if (ref.size <= 0 || ref.size > MAX_SAMPLE_BYTES) continue;
            if (selected.isEmpty()) {
                selected.add(ref);
                continue;
            }
            SampleRef last = selected.get(selected.size() - 1);
            long lastEnd = last.offset + last.size;
            long currentEnd = ref.offset + ref.size;
            // Because distributedSamples jumps around the track, a backward step such as from the
            // last ref to an early one always starts a new window.
            if (ref.offset < lastEnd || ref.offset - lastEnd > MERGE_SAMPLE_GAP_BYTES
                    || currentEnd - selected.get(0).offset > MAX_SAMPLE_BYTES) {
                break;
            }
            selected.add(ref);
        }
        if (selected.isEmpty()) {
            // Every ref examined was unusable; the window is empty, but nextIndex still moves past
            // them, so the caller cannot loop on them.
            return new SampleWindow(new ArrayList<>(), startIndex, startIndex, i);
        }
        long start = selected.get(0).offset;
        SampleRef last = selected.get(selected.size() - 1);
        // end is inclusive, as the Range header expects.
        long end = last.offset + last.size - 1;
        return new SampleWindow(selected, start, end, i);
    }

    /**
     * Scores the text with the shared classifier; only a "resolved" status counts as decisive.
     */
    private static boolean isDecisive(@NonNull CharSequence text) {
        return "resolved".equals(VideoPlayerPlugin.detectChineseScript(text.toString()).status);
    }

    /**
     * Every network read in this class goes through here, so all of them share the budget. The
     * counters are updated only after a successful read; a read that throws leaves them unchanged.
     * The byte count is what the server actually returned, which can differ from what was asked.
     */
    @NonNull
    private static byte[] fetch(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            long start,
            long end,
            int maxBytes,
            @NonNull Budget budget
    ) throws IOException {
        budget.check();
        if (budget.requests >= MAX_REQUESTS || budget.bytes >= MAX_TOTAL_BYTES) {
            // The message "budget_exhausted" is matched by sampleTracksRoundRobin, so it must stay
            // the same in both places.
            throw new IllegalStateException("budget_exhausted");
        }
        RemoteSubtitleSampler.FetchResult result = RemoteSubtitleSampler.fetch(
                url,
                headers,
                start,
                end,
                maxBytes
        );
        budget.requests++;
        budget.bytes += result.readBytes;
        return result.bytes;
    }

    /**
     * Trims the text, joins pieces with a newline and cuts it to MAX_TEXT_CHARS. Example: builder
     * at 1190 chars plus a 30-char cue gives a newline (1191), then 9 chars, for 1200 in total.
     * Null or blank input adds nothing.
     */
    private static void appendText(@NonNull StringBuilder out, @Nullable String text) {
        if (text == null) return;
        String clean = text.trim();
        if (clean.isEmpty()) return;
        if (out.length() > 0) out.append('\n');
        int left = MAX_TEXT_CHARS - out.length();
        if (left <= 0) return;
        out.append(clean, 0, Math.min(clean.length(), left));
    }

    /**
     * Zero values keep the same keys as a scored item, so consumers can read every field without
     * checking the kind of item.
     */
    private static void fillUnknown(@NonNull Map<String, Object> item, @NonNull String reason) {
        item.put("script", "unknown");
        item.put("reason", reason);
        item.put("sampleChars", 0);
        item.put("evidenceChars", 0);
        item.put("confidence", 0);
        item.put("simplifiedScore", 0);
        item.put("traditionalScore", 0);
    }

    @NonNull
    private static Map<String, Object> baseItem(@NonNull Map<String, Object> target) {
        Map<String, Object> item = new HashMap<>();
        item.put("groupIndex", intValue(target.get("groupIndex"), -1));
        item.put("trackIndex", intValue(target.get("trackIndex"), -1));
        item.put("id", RemoteSubtitleSampler.stringValue(target.get("id")));
        return item;
    }

    /**
     * Any Number is accepted and truncated to int; strings, including numeric ones such as "2",
     * fall back.
     */
    private static int intValue(@Nullable Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Answers every target with the same reason and the budget totals so far, and logs the summary
     * as the success path does.
     */
    @NonNull
    private static List<Map<String, Object>> unknown(
            @NonNull List<Map<String, Object>> targets,
            @NonNull String reason,
            @NonNull Budget budget
    ) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> target : targets) {
            Map<String, Object> item = baseItem(target);
            fillUnknown(item, reason);
            item.put("type", "mp4");
            item.put("requests", budget.requests);
            item.put("bytes", budget.bytes);
            item.put("costMs", budget.elapsedMs());
            out.add(item);
        }
        logDone("mp4", out, budget);
        return out;
    }

    /**
     * Logs one comma-separated script/reason pair per item, in target order.
     */
    private static void logDone(@NonNull String type, @NonNull List<Map<String, Object>> items, @NonNull Budget budget) {
        StringBuilder summary = new StringBuilder();
        for (Map<String, Object> item : items) {
            if (summary.length() > 0) summary.append(',');
            summary.append(item.get("script")).append('/').append(item.get("reason"));
        }
        Log.d(TAG, "[tracks] remote subtitle sampler done type=" + type
                + " count=" + items.size()
                + " requests=" + budget.requests
                + " bytes=" + budget.bytes
                + " cost=" + budget.elapsedMs() + "ms"
                + " result=" + summary);
    }

    /**
     * Mutable counters shared by every fetch of one sample() call. They are not synchronized, so
     * one instance serves one call on one thread.
     */
    public static final class Budget {
        /**
         * Starts at 1 to count the caller's first fetch.
         */
        int requests = 1;
        int bytes;
        /**
         * elapsedRealtime is monotonic, so costMs is not affected by wall-clock changes.
         */
        final long started = SystemClock.elapsedRealtime();

        public Budget(int bytes) {
            this.bytes = bytes;
        }

        /**
         * True while both the request count and the byte count are below their caps.
         */
        public boolean canContinue() {
            return requests < MAX_REQUESTS && bytes < MAX_TOTAL_BYTES;
        }

        /**
         * Throws the same message that fetch uses, so callers can treat both alike.
         */
        public void check() {
            if (!canContinue()) throw new IllegalStateException("budget_exhausted");
        }

        public int elapsedMs() {
            // Milliseconds since the budget was created.
            return (int) (SystemClock.elapsedRealtime() - started);
        }
    }

    /**
     * Total file size, or -1 if unknown. Content-Range is used first. Content-Length is used only
     * on a 200 response, because on a 206 it is the length of the part, not of the file.
     */
    private static long contentLength(@NonNull RemoteSubtitleSampler.FetchResult result) {
        long fromRange = parseTotalFromContentRange(result.contentRange);
        if (fromRange > 0) return fromRange;
        if (result.contentLength > 0 && result.statusCode == 200) return result.contentLength;
        return -1;
    }

    private static long parseTotalFromContentRange(@Nullable String contentRange) {
        if (contentRange == null) return -1;
        int slash = contentRange.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < contentRange.length()) {
            try {
                return Long.parseLong(contentRange.substring(slash + 1).trim());
            } catch (NumberFormatException ignored) { }
        }
        return -1;
    }

    /**
     * Finds moov, then picks the full or the sparse parse by size. The full path always issues a
     * fresh request for the whole moov, even when part of it is already in the first buffer.
     */
    @NonNull
    private static List<TextTrack> loadTextTracks(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull List<Map<String, Object>> targets,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            @NonNull Budget budget
    ) throws MoovLocateException, IOException {
        Mp4TopBox moov = locateMoov(url, headers, first, budget);
        if (moov.size <= MAX_MOOV_BYTES) {
            byte[] moovBytes = fetch(url, headers, moov.offset, moov.offset + moov.size - 1, (int) moov.size, budget);
            return parseMoov(moovBytes, moov.offset);
        }
        Log.d(TAG, "[tracks] mp4 large moov sparse size=" + moov.size + " offset=" + moov.offset);
        return parseLargeMoov(url, headers, targets, first, budget, moov);
    }

    /**
     * Walks top-level boxes from offset 0, reading each header from the first buffer when it fits
     * there and otherwise with a 32-byte Range request. The walk ends at moov, at a box that runs
     * to end of file, at the known file end, or after MAX_BOX_WALK_STEPS boxes. Example: ftyp(32)
     * at 0, mdat(1e9) at 32, moov at 1000000032 takes three steps, and the mdat payload is never
     * read.
     */
    @NonNull
    private static Mp4TopBox locateMoov(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            @NonNull Budget budget
    ) throws MoovLocateException, IOException {
        // -1 when unknown; then a size-0 box is treated as running to end of file.
        long totalSize = contentLength(first);
        long offset = 0;
        for (int step = 0; step < MAX_BOX_WALK_STEPS; step++) {
            if (!budget.canContinue()) throw new MoovLocateException("box_walk_budget_exhausted", "offset=" + offset);
            byte[] headerBytes = fetchBoxHeader(url, headers, first, offset, budget);
            Mp4TopBox box = parseTopBoxHeader(headerBytes, offset, totalSize);
            Log.d(TAG, "[tracks] mp4 box type=" + box.type
                    + " offset=" + box.offset
                    + " size=" + box.size
                    + " header=" + box.headerSize);
            // Also rejects sizes 2 to 7, which are smaller than any box header and would stop the
            // offset from moving forward.
            if (box.size < box.headerSize || box.size <= 0) {
                throw new MoovLocateException("invalid_box_size", box.type + "@" + offset + "/" + box.size);
            }
            if ("moov".equals(box.type)) return box;
            // A box that runs to end of file with no known total leaves nothing after it to
            // search.
            if (box.size == Long.MAX_VALUE) {
                throw new MoovLocateException("moov_not_found", "eof_box=" + box.type);
            }
            offset += box.size;
            // Reached the end of the file without meeting moov.
            if (totalSize > 0 && offset >= totalSize) break;
        }
        throw new MoovLocateException("moov_not_found", "offset=" + offset + " total=" + totalSize);
    }

    @Nullable
    private static BoxInBuffer findTopLevelBox(@NonNull byte[] bytes, int start, int end, @NonNull String wantedType) {
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(bytes, pos, end);
            if (box == null || box.end <= box.dataStart) return null;
            if (wantedType.equals(box.type)) return new BoxInBuffer(pos, box.end);
            pos = box.end;
        }
        return null;
    }

    /**
     * Slices the header from the first buffer when all 32 bytes are inside it; otherwise it is
     * fetched. A fetch near the end of the file may return fewer bytes; parseTopBoxHeader needs at
     * least 8, or 16 for a large size.
     */
    @NonNull
    private static byte[] fetchBoxHeader(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            long offset,
            @NonNull Budget budget
    ) throws IOException {
        if (offset >= 0 && offset + BOX_HEADER_BYTES <= first.bytes.length) {
            return slice(first.bytes, (int) offset, BOX_HEADER_BYTES);
        }
        return fetch(url, headers, offset, offset + BOX_HEADER_BYTES - 1, BOX_HEADER_BYTES, budget);
    }

    /**
     * Same first-buffer reuse as fetchBoxHeader, for any length. The int check keeps the casts
     * below from overflowing.
     */
    @NonNull
    private static byte[] fetchOrSlice(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            long offset,
            long length,
            int maxBytes,
            @NonNull Budget budget
    ) throws IOException {
        if (offset >= 0 && offset + length <= first.bytes.length && length <= Integer.MAX_VALUE) {
            return slice(first.bytes, (int) offset, (int) length);
        }
        return fetch(url, headers, offset, offset + length - 1, maxBytes, budget);
    }

    /**
     * Reads a whole child box, capped at maxBytes. A larger box throws box_too_large, which fails
     * the whole call with that reason.
     */
    @NonNull
    private static byte[] fetchBoxBytes(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            @NonNull Mp4TopBox box,
            int maxBytes,
            @NonNull Budget budget
    ) throws MoovLocateException, IOException {
        if (box.size <= 0 || box.size > maxBytes) {
            throw new MoovLocateException("box_too_large", box.type + " size=" + box.size);
        }
        return fetchOrSlice(url, headers, first, box.offset, box.size, (int) box.size, budget);
    }

    /**
     * Reads only the box header, the fixed payload fields and up to 64 entries. Example for stsz:
     * 8 + 12 + 4*64 = 276 bytes; for stsc: 8 + 8 + 12*64 = 784 bytes; a smaller box is read whole.
     * The sparse parsers then stop at the end of the buffer.
     */
    @NonNull
    private static byte[] fetchSparseTable(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            @NonNull Mp4TopBox box,
            int payloadHeaderBytes,
            int entryBytes,
            @NonNull Budget budget
    ) throws IOException {
        long wanted = Math.min(box.size, Integer.MAX_VALUE);
        int fetchBytes = Math.min((int) wanted, box.headerSize + payloadHeaderBytes + entryBytes * MAX_SPARSE_TABLE_ENTRIES);
        return fetchOrSlice(url, headers, first, box.offset, fetchBytes, fetchBytes, budget);
    }

    /**
     * Reads a fixed-size window at an offset, from the first buffer when possible. The window can
     * reach past the box it is meant for, and near end of file the response may be shorter.
     */
    @NonNull
    private static byte[] fetchWindowForPrefix(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            long offset,
            int bytes,
            @NonNull Budget budget
    ) throws IOException {
        if (offset >= 0 && offset + bytes <= first.bytes.length) {
            return slice(first.bytes, (int) offset, bytes);
        }
        return fetch(url, headers, offset, offset + bytes - 1, bytes, budget);
    }

    /**
     * Decodes an 8-byte or 16-byte box header at an absolute offset. Size 1 means a 64-bit size
     * follows the type. Size 0 means the box runs to totalSize, which in sparse mode is the end of
     * the parent box; if totalSize is unknown, the size becomes Long.MAX_VALUE.
     */
    @NonNull
    private static Mp4TopBox parseTopBoxHeader(
            @NonNull byte[] bytes,
            long offset,
            long totalSize
    ) throws MoovLocateException {
        if (bytes.length < 8) throw new MoovLocateException("box_header_short", "offset=" + offset + " len=" + bytes.length);
        long size = readUint32(bytes, 0);
        String type = readAscii(bytes, 4, 4);
        int headerSize = 8;
        long boxSize = size;
        if (size == 1) {
            if (bytes.length < 16) throw new MoovLocateException("box_header_short", "large offset=" + offset);
            boxSize = readLong(bytes, 8);
            headerSize = 16;
        } else if (size == 0) {
            boxSize = totalSize > 0 ? totalSize - offset : Long.MAX_VALUE;
        }
        // A type that is not four printable ASCII characters shows that the walk has landed in the
        // middle of payload data, so it is reported as invalid_box_type instead of followed.
        if (!isLikelyBoxType(type)) {
            throw new MoovLocateException("invalid_box_type", type + "@" + offset);
        }
        return new Mp4TopBox(offset, boxSize, headerSize, type);
    }

    /**
     * Walks moov children one at a time, reading a 16 KiB prefix of each, and parses only trak
     * boxes. The walk stops once enough text tracks exist to cover the highest target ordinal,
     * after 96 children, on a bad size, or when the budget runs out. Example: targets with
     * ordinals 0 and 1 stop the walk after the second text track.
     */
    @NonNull
    private static List<TextTrack> parseLargeMoov(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull List<Map<String, Object>> targets,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            @NonNull Budget budget,
            @NonNull Mp4TopBox moov
    ) throws MoovLocateException, IOException {
        List<TextTrack> tracks = new ArrayList<>();
        int neededOrdinal = maxTargetOrdinal(targets) + 1;
        long pos = moov.offset + moov.headerSize;
        long end = moov.offset + moov.size;
        int trakChecked = 0;
        while (pos + 8 <= end && trakChecked < 96 && budget.canContinue()) {
            byte[] head = fetchWindowForPrefix(url, headers, first, pos, TRAK_PREFIX_BYTES, budget);
            Mp4TopBox trak = parseTopBoxHeader(head, pos, end);
            // A nonsense child size ends the walk quietly; the tracks found so far are still
            // returned.
            if (trak.size < trak.headerSize || trak.size <= 0) break;
            if ("trak".equals(trak.type)) {
                TextTrack track = parseLargeTrak(url, headers, first, budget, trak, head);
                Log.d(TAG, "[tracks] mp4 sparse trak offset=" + trak.offset
                        + " size=" + trak.size
                        + " trackId=" + (track == null ? -1 : track.trackId)
                        + " text=" + (track != null && track.isText)
                        + " samples=" + (track == null ? 0 : track.samples.size())
                        + " sizes=" + (track == null ? 0 : track.sampleSizes.size())
                        + " stsc=" + (track == null ? 0 : track.stsc.size())
                        + " chunks=" + (track == null ? 0 : track.chunkOffsets.size()));
                if (track != null && track.isText) {
                    tracks.add(track);
                    if (tracks.size() >= neededOrdinal) {
                        Log.d(TAG, "[tracks] mp4 sparse stop textTracks=" + tracks.size()
                                + " needed=" + neededOrdinal);
                        break;
                    }
                }
            }
            // Moves to the next sibling by the declared size, so the rest of a large trak is never
            // downloaded.
            pos = trak.offset + trak.size;
            trakChecked++;
        }
        return tracks;
    }

    /**
     * Parses one trak in sparse mode. A trak that the prefix's hdlr does not mark as text is
     * returned as it is and dropped by the caller. A text trak of up to 128 KiB is read whole and
     * parsed fully, and that result is used if it is text and has an id. Otherwise the prefix
     * result is completed: tkhd is fetched if its id was not in the prefix, and minf is walked
     * header by header.
     */
    @Nullable
    private static TextTrack parseLargeTrak(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            @NonNull Budget budget,
            @NonNull Mp4TopBox trak,
            @NonNull byte[] prefix
    ) throws MoovLocateException, IOException {
        TextTrack track = parseTrakPrefix(prefix, trak);
        if (!track.isText) return track;
        if (trak.size <= MAX_TEXT_TRAK_BYTES && budget.canContinue()) {
            // A prefix at least as long as the trak already holds all of it; readBox below limits
            // parsing to the trak's declared size.
            byte[] trakBytes = prefix.length >= trak.size
                    ? prefix
                    : fetch(url, headers, trak.offset, trak.offset + trak.size - 1, (int) trak.size, budget);
            Box trakBox = readBox(trakBytes, 0, trakBytes.length);
            if (trakBox != null) {
                TextTrack parsed = parseTrak(trakBytes, trakBox.dataStart, trakBox.end);
                if (parsed != null && parsed.isText) {
                    buildSamples(parsed);
                    return parsed;
                }
            }
        }
        // The tkhd box started in the prefix but ended past it, so only the box itself is fetched.
        if (track.trackId < 0 && track.tkhdBox != null && budget.canContinue()) {
            byte[] tkhd = fetchBoxBytes(url, headers, first, track.tkhdBox, MAX_SMALL_BOX_BYTES, budget);
            Box tkhdBox = readBox(tkhd, 0, tkhd.length);
            if (tkhdBox != null) track.trackId = parseTkhdTrackId(tkhd, tkhdBox.dataStart, tkhdBox.end);
        }
        if (track.minfBox != null && budget.canContinue()) {
            parseLargeMinf(url, headers, first, budget, track.minfBox, track);
            // The chunk tables here hold at most 64 entries each, so only samples from the first
            // chunks can be produced.
            buildSamples(track);
        }
        return track;
    }

    private static void parseLargeMdia(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            @NonNull Budget budget,
            @NonNull Mp4TopBox mdia,
            @NonNull TextTrack track
    ) throws MoovLocateException, IOException {
        long pos = mdia.offset + mdia.headerSize;
        long end = mdia.offset + mdia.size;
        Mp4TopBox minf = null;
        while (pos + 8 <= end && budget.canContinue()) {
            byte[] head = fetchBoxHeader(url, headers, first, pos, budget);
            Mp4TopBox child = parseTopBoxHeader(head, pos, end);
            if ("hdlr".equals(child.type)) {
                byte[] hdlrBytes = fetchBoxBytes(url, headers, first, child, MAX_SMALL_BOX_BYTES, budget);
                Box hdlrBox = readBox(hdlrBytes, 0, hdlrBytes.length);
                if (hdlrBox != null) {
                    String handler = readAscii(hdlrBytes, hdlrBox.dataStart + 8, 4);
                    track.isText = "text".equals(handler) || "sbtl".equals(handler) || "subt".equals(handler);
                    Log.d(TAG, "[tracks] mp4 sparse mdia handler=" + handler
                            + " text=" + track.isText
                            + " offset=" + mdia.offset);
                }
            } else if ("minf".equals(child.type)) {
                minf = child;
            }
            pos = child.offset + child.size;
        }
        if (track.isText && minf != null && budget.canContinue()) {
            parseLargeMinf(url, headers, first, budget, minf, track);
        }
    }

    /**
     * Reads each minf child's header and descends only into stbl; other children are skipped by
     * their declared size.
     */
    private static void parseLargeMinf(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            @NonNull Budget budget,
            @NonNull Mp4TopBox minf,
            @NonNull TextTrack track
    ) throws MoovLocateException, IOException {
        long pos = minf.offset + minf.headerSize;
        long end = minf.offset + minf.size;
        while (pos + 8 <= end && budget.canContinue()) {
            byte[] head = fetchBoxHeader(url, headers, first, pos, budget);
            Mp4TopBox child = parseTopBoxHeader(head, pos, end);
            if ("stbl".equals(child.type)) {
                parseLargeStbl(url, headers, first, budget, child, track);
            }
            pos = child.offset + child.size;
        }
    }

    /**
     * Walks the stbl children. Each header is a slice or a 32-byte request. stsd is read whole to
     * check its sample entry types, and the four chunk tables are read only in part.
     */
    private static void parseLargeStbl(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull RemoteSubtitleSampler.FetchResult first,
            @NonNull Budget budget,
            @NonNull Mp4TopBox stbl,
            @NonNull TextTrack track
    ) throws MoovLocateException, IOException {
        long pos = stbl.offset + stbl.headerSize;
        long end = stbl.offset + stbl.size;
        while (pos + 8 <= end && budget.canContinue()) {
            byte[] head = fetchBoxHeader(url, headers, first, pos, budget);
            Mp4TopBox child = parseTopBoxHeader(head, pos, end);
            Log.d(TAG, "[tracks] mp4 sparse stbl box type=" + child.type
                    + " offset=" + child.offset
                    + " size=" + child.size);
            switch (child.type) {
                case "stsd": {
                    byte[] body = fetchBoxBytes(url, headers, first, child, MAX_SMALL_BOX_BYTES, budget);
                    Box stsdBox = readBox(body, 0, body.length);
                    if (stsdBox != null) {
                        // An OR, so a text verdict from hdlr is never cleared by stsd.
                        track.isText = track.isText || stsdHasTextEntry(body, stsdBox.dataStart, stsdBox.end);
                    }
                    break;
                }
                case "stsc":
                    // Payload header sizes passed here: stsc has version/flags plus entry count
                    // (8) and 12-byte entries; stsz adds a sample size field (12) and has 4-byte
                    // entries; stco and co64 have 4-byte and 8-byte offsets.
                    parseStscSparse(fetchSparseTable(url, headers, first, child, 8, 12, budget), track.stsc);
                    break;
                case "stsz":
                    parseStszSparse(fetchSparseTable(url, headers, first, child, 12, 4, budget), track.sampleSizes);
                    break;
                case "stco":
                    parseStcoSparse(fetchSparseTable(url, headers, first, child, 8, 4, budget), false, track.chunkOffsets);
                    break;
                case "co64":
                    parseStcoSparse(fetchSparseTable(url, headers, first, child, 8, 8, budget), true, track.chunkOffsets);
                    break;
                default:
                    break;
            }
            pos = child.offset + child.size;
        }
    }

    /**
     * Highest ordinal any target asks for, and never less than the last target index. Example:
     * three targets without ordinals give 2; one with ordinal 5 gives 5. An empty list gives -1,
     * so the sparse walk stops at the first text track.
     */
    private static int maxTargetOrdinal(@NonNull List<Map<String, Object>> targets) {
        int max = -1;
        for (int i = 0; i < targets.size(); i++) {
            max = Math.max(max, intValue(targets.get(i).get("ordinal"), i));
        }
        return Math.max(max, targets.size() - 1);
    }

    /**
     * Accepts exactly four characters in the printable ASCII range 0x20 to 0x7e, which rejects
     * random binary data in most cases.
     */
    private static boolean isLikelyBoxType(@NonNull String type) {
        if (type.length() != 4) return false;
        for (int i = 0; i < type.length(); i++) {
            char c = type.charAt(i);
            if (c < 0x20 || c > 0x7e) return false;
        }
        return true;
    }

    /**
     * Parses a moov held fully in memory. Only traks with a readable id that are marked text are
     * kept, in file order, which sets the ordinals pickTrack uses. A child that fails readBox, or
     * one with an empty payload, ends the walk.
     */
    @NonNull
    private static List<TextTrack> parseMoov(@NonNull byte[] moov, long moovOffset) {
        List<TextTrack> out = new ArrayList<>();
        Box root = readBox(moov, 0, moov.length);
        if (root == null || !"moov".equals(root.type)) return out;
        int pos = root.dataStart;
        while (pos + 8 <= root.end) {
            Box box = readBox(moov, pos, root.end);
            if (box == null || box.end <= box.dataStart) break;
            if ("trak".equals(box.type)) {
                TextTrack track = parseTrak(moov, box.dataStart, box.end);
                if (track != null && track.isText) {
                    buildSamples(track);
                    out.add(track);
                }
            }
            pos = box.end;
        }
        return out;
    }

    /**
     * Returns null when tkhd is missing or too short to hold a track ID, so such traks never reach
     * pickTrack.
     */
    @Nullable
    private static TextTrack parseTrak(@NonNull byte[] data, int start, int end) {
        TextTrack track = new TextTrack();
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            if ("tkhd".equals(box.type)) {
                track.trackId = parseTkhdTrackId(data, box.dataStart, box.end);
            } else if ("mdia".equals(box.type)) {
                parseMdia(data, box.dataStart, box.end, track);
            }
            pos = box.end;
        }
        return track.trackId >= 0 ? track : null;
    }

    /**
     * Parses as much of a trak as the prefix holds. readPartialBox keeps boxes that run past the
     * buffer, and loop ends are cut to the buffer length. The positions of tkhd and minf are
     * recorded as absolute file offsets, with their declared sizes, so they can be fetched later.
     */
    @NonNull
    private static TextTrack parseTrakPrefix(@NonNull byte[] data, @NonNull Mp4TopBox trak) {
        TextTrack track = new TextTrack();
        Box root = readPartialBox(data, 0, data.length);
        if (root == null || !"trak".equals(root.type)) {
            Log.d(TAG, "[tracks] mp4 sparse trak prefix invalid offset=" + trak.offset
                    + " prefix=" + data.length
                    + " size=" + trak.size);
            return track;
        }
        int pos = root.dataStart;
        int end = Math.min(root.end, data.length);
        while (pos + 8 <= end) {
            Box box = readPartialBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            long absoluteOffset = trak.offset + pos;
            if ("tkhd".equals(box.type)) {
                // A tkhd cut off by the prefix may yield -1 here; parseLargeTrak then fetches the
                // whole box.
                track.trackId = parseTkhdTrackId(data, box.dataStart, Math.min(box.end, data.length));
                track.tkhdBox = new Mp4TopBox(absoluteOffset, box.end - pos, box.dataStart - pos, box.type);
            } else if ("mdia".equals(box.type)) {
                parseMdiaPrefix(data, box, trak.offset, track);
            }
            pos = box.end;
        }
        Log.d(TAG, "[tracks] mp4 sparse trak prefix offset=" + trak.offset
                + " trackId=" + track.trackId
                + " text=" + track.isText
                + " minf=" + (track.minfBox == null ? -1 : track.minfBox.offset));
        return track;
    }

    /**
     * Reads hdlr and locates minf inside an mdia held in the prefix. The handler type sits 8 bytes
     * into the hdlr payload, after version/flags and a reserved field; a handler beyond the buffer
     * reads as "" and does not count as text.
     */
    private static void parseMdiaPrefix(@NonNull byte[] data, @NonNull Box mdia, long trakOffset, @NonNull TextTrack track) {
        int pos = mdia.dataStart;
        int end = Math.min(mdia.end, data.length);
        while (pos + 8 <= end) {
            Box box = readPartialBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            // trakOffset is the file offset of data[0].
            long absoluteOffset = trakOffset + pos;
            if ("hdlr".equals(box.type)) {
                String handler = readAscii(data, box.dataStart + 8, 4);
                track.isText = "text".equals(handler) || "sbtl".equals(handler) || "subt".equals(handler);
                Log.d(TAG, "[tracks] mp4 sparse mdia handler=" + handler
                        + " text=" + track.isText
                        + " offset=" + (trakOffset + mdia.dataStart));
            } else if ("minf".equals(box.type)) {
                // Declared size and header length are kept, so parseLargeMinf can walk the whole
                // minf even if only its start is in the prefix.
                track.minfBox = new Mp4TopBox(absoluteOffset, box.end - pos, box.dataStart - pos, box.type);
            }
            pos = box.end;
        }
    }

    /**
     * In-memory version of the mdia walk; the same three handler types mark a track as text.
     */
    private static void parseMdia(@NonNull byte[] data, int start, int end, @NonNull TextTrack track) {
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            if ("hdlr".equals(box.type)) {
                String handler = readAscii(data, box.dataStart + 8, 4);
                track.isText = "text".equals(handler) || "sbtl".equals(handler) || "subt".equals(handler);
            } else if ("minf".equals(box.type)) {
                parseMinf(data, box.dataStart, box.end, track);
            }
            pos = box.end;
        }
    }

    /**
     * Descends only into stbl; other minf children are skipped.
     */
    private static void parseMinf(@NonNull byte[] data, int start, int end, @NonNull TextTrack track) {
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            if ("stbl".equals(box.type)) parseStbl(data, box.dataStart, box.end, track);
            pos = box.end;
        }
    }

    /**
     * Fills the chunk tables of the track from an in-memory stbl; later copies of the same table
     * append to the lists already there.
     */
    private static void parseStbl(@NonNull byte[] data, int start, int end, @NonNull TextTrack track) {
        int pos = start;
        while (pos + 8 <= end) {
            Box box = readBox(data, pos, end);
            if (box == null || box.end <= box.dataStart) break;
            switch (box.type) {
                case "stsd":
                    track.isText = track.isText || stsdHasTextEntry(data, box.dataStart, box.end);
                    break;
                case "stsc":
                    parseStsc(data, box.dataStart, box.end, track.stsc);
                    break;
                case "stsz":
                    parseStsz(data, box.dataStart, box.end, track.sampleSizes);
                    break;
                case "stco":
                    parseStco(data, box.dataStart, box.end, false, track.chunkOffsets);
                    break;
                case "co64":
                    parseStco(data, box.dataStart, box.end, true, track.chunkOffsets);
                    break;
                default:
                    break;
            }
            pos = box.end;
        }
    }

    /**
     * The stsd payload is version/flags, an entry count, then sample entries that are themselves
     * boxes. A tx3g, text, wvtt or stpp entry returns true at once. The loop is bounded by both
     * the count and the buffer, so a wrong count cannot overrun.
     */
    private static boolean stsdHasTextEntry(@NonNull byte[] data, int start, int end) {
        if (start + 8 > end) return false;
        int entryCount = readInt(data, start + 4);
        int pos = start + 8;
        for (int i = 0; i < entryCount && pos + 8 <= end; i++) {
            Box entry = readBox(data, pos, end);
            if (entry == null || entry.end <= entry.dataStart) break;
            if ("tx3g".equals(entry.type) || "text".equals(entry.type)
                    || "wvtt".equals(entry.type) || "stpp".equals(entry.type)) {
                return true;
            }
            pos = entry.end;
        }
        return false;
    }

    /**
     * Reads entries of 12 bytes (first_chunk, samples_per_chunk, description index); the index is
     * ignored. Reading stops at the buffer end, so a truncated table yields its leading entries. A
     * negative count reads nothing.
     */
    private static void parseStsc(@NonNull byte[] data, int boxStart, int boxEnd, @NonNull List<StscEntry> out) {
        int pos = boxStart + 8;
        if (pos > boxEnd) return;
        int count = readInt(data, boxStart + 4);
        for (int i = 0; i < count; i++) {
            if (pos + 12 > boxEnd) break;
            out.add(new StscEntry(readInt(data, pos), readInt(data, pos + 4)));
            pos += 12;
        }
    }

    private static void parseStscSparse(@NonNull byte[] table, @NonNull List<StscEntry> out) {
        // The buffer may hold only the head of the table, so the entries are read up to its end.
        Box box = readPartialBox(table, 0, table.length);
        // Without at least an 8-byte header the table is skipped, and that track produces no
        // samples.
        if (box == null) return;
        parseStsc(table, box.dataStart, Math.min(box.end, table.length), out);
    }

    /**
     * The payload is version/flags, sample_size, sample_count. A nonzero sample_size means every
     * sample has that size, and min(count, 96) copies are added; for example size 120 with 500
     * samples gives 96 entries of 120. Otherwise per-sample sizes are read until count or buffer
     * end.
     */
    private static void parseStsz(@NonNull byte[] data, int boxStart, int boxEnd, @NonNull List<Integer> out) {
        int pos = boxStart + 8;
        if (pos + 4 > boxEnd) return;
        int sampleSize = readInt(data, boxStart + 4);
        int sampleCount = readInt(data, boxStart + 8);
        pos += 4;
        if (sampleSize > 0) {
            int count = Math.min(sampleCount, MAX_SAMPLE_REFS_PER_TRACK);
            for (int i = 0; i < count; i++) out.add(sampleSize);
            return;
        }
        for (int i = 0; i < sampleCount; i++) {
            if (pos + 4 > boxEnd) break;
            out.add(readInt(data, pos));
            pos += 4;
        }
    }

    /**
     * Same partial-table handling as parseStscSparse, for sample sizes.
     */
    private static void parseStszSparse(@NonNull byte[] table, @NonNull List<Integer> out) {
        Box box = readPartialBox(table, 0, table.length);
        if (box == null) return;
        parseStsz(table, box.dataStart, Math.min(box.end, table.length), out);
    }

    /**
     * Chunk offsets: 32-bit unsigned for stco, 64-bit for co64, read until count or buffer end.
     */
    private static void parseStco(@NonNull byte[] data, int boxStart, int boxEnd, boolean large, @NonNull List<Long> out) {
        int pos = boxStart + 8;
        if (pos > boxEnd) return;
        int count = readInt(data, boxStart + 4);
        int entrySize = large ? 8 : 4;
        for (int i = 0; i < count; i++) {
            if (pos + entrySize > boxEnd) break;
            long value = large ? readLong(data, pos) : readUint32(data, pos);
            out.add(value);
            pos += entrySize;
        }
    }

    /**
     * Same partial-table handling, for stco and co64.
     */
    private static void parseStcoSparse(@NonNull byte[] table, boolean large, @NonNull List<Long> out) {
        Box box = readPartialBox(table, 0, table.length);
        if (box == null) return;
        parseStco(table, box.dataStart, Math.min(box.end, table.length), large, out);
    }

    /**
     * Version 1 tkhd uses 64-bit creation and modification times, so track_ID sits at payload
     * offset 20 instead of 12. At least 24 payload bytes are required, or the result is -1.
     */
    private static int parseTkhdTrackId(@NonNull byte[] data, int start, int end) {
        if (start + 24 > end) return -1;
        int version = data[start] & 0xff;
        int pos = start + (version == 1 ? 20 : 12);
        if (pos + 4 > end) return -1;
        return readInt(data, pos);
    }

    /**
     * Expands the chunk tables into absolute sample positions. Chunks are numbered from 1 to match
     * stsc. Samples inside a chunk follow each other, so each offset is the chunk offset plus the
     * sizes of the samples before it. Zero-size samples add no ref but still advance the index.
     * Example: stsc [(1,2)], chunks [1000, 5000], sizes [10,20,30] give (1000,10), (1010,20),
     * (5000,30). Stops at 96 refs; any missing table yields none.
     */
    private static void buildSamples(@NonNull TextTrack track) {
        if (track.sampleSizes.isEmpty() || track.stsc.isEmpty() || track.chunkOffsets.isEmpty()) return;
        int sampleIndex = 0;
        for (int chunk = 1; chunk <= track.chunkOffsets.size(); chunk++) {
            int perChunk = samplesPerChunkFor(track.stsc, chunk);
            long offset = track.chunkOffsets.get(chunk - 1);
            for (int i = 0; i < perChunk && sampleIndex < track.sampleSizes.size(); i++, sampleIndex++) {
                int size = track.sampleSizes.get(sampleIndex);
                if (size > 0) track.samples.add(new SampleRef(offset, size));
                offset += size;
                if (track.samples.size() >= MAX_SAMPLE_REFS_PER_TRACK) return;
            }
        }
    }

    /**
     * Uses the last entry whose firstChunk is at or below the chunk number, relying on stsc being
     * sorted. The first entry is the default even when it starts later. Example: entries (1,3),
     * (4,1): chunk 3 gives 3, chunk 5 gives 1.
     */
    private static int samplesPerChunkFor(@NonNull List<StscEntry> entries, int chunkNumber) {
        StscEntry selected = entries.get(0);
        for (int i = 1; i < entries.size(); i++) {
            StscEntry next = entries.get(i);
            if (chunkNumber < next.firstChunk) break;
            selected = next;
        }
        return selected.samplesPerChunk;
    }

    @Nullable
    private static Box readBox(@NonNull byte[] data, int start, int end) {
        if (start + 8 > end) return null;
        long size = readUint32(data, start);
        String type = readAscii(data, start + 4, 4);
        int headerSize = 8;
        long boxSize = size;
        if (size == 1) {
            if (start + 16 > end) return null;
            boxSize = readLong(data, start + 8);
            headerSize = 16;
        } else if (size == 0) {
            boxSize = end - start;
        }
        // The bound check runs before the int cast, so an oversized 64-bit size cannot wrap.
        if (boxSize < headerSize || start + boxSize > end) return null;
        return new Box(type, start + headerSize, (int) (start + boxSize));
    }

    @Nullable
    private static Box readPartialBox(@NonNull byte[] data, int start, int end) {
        if (start + 8 > end) return null;
        long size = readUint32(data, start);
        String type = readAscii(data, start + 4, 4);
        int headerSize = 8;
        long boxSize = size;
        if (size == 1) {
            if (start + 16 > end) return null;
            boxSize = readLong(data, start + 8);
            headerSize = 16;
        } else if (size == 0) {
            boxSize = end - start;
        }
        if (boxSize < headerSize) return null;
        long boxEnd = (long) start + boxSize;
        if (boxEnd > Integer.MAX_VALUE) boxEnd = Integer.MAX_VALUE;
        return new Box(type, start + headerSize, (int) boxEnd);
    }

    /**
     * Box sizes and stco offsets are unsigned 32-bit, so the sign bit must not carry into the
     * long.
     */
    private static long readUint32(@NonNull byte[] data, int offset) {
        return readInt(data, offset) & 0xffffffffL;
    }

    /**
     * Out-of-range reads return 0 instead of throwing, so a truncated buffer shows up as zero
     * counts and sizes, which the loops then treat as empty.
     */
    private static int readInt(@NonNull byte[] data, int offset) {
        if (offset < 0 || offset + 4 > data.length) return 0;
        // MP4 fields are big-endian.
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    private static long readLong(@NonNull byte[] data, int offset) {
        // Same bounds rule as readInt; used for 64-bit box sizes and co64 offsets.
        if (offset < 0 || offset + 8 > data.length) return 0;
        return ByteBuffer.wrap(data, offset, 8).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    @NonNull
    private static String readAscii(@NonNull byte[] data, int offset, int length) {
        // Returns "" when the bytes are not all in the buffer, which matches no known box or
        // handler type.
        if (offset < 0 || offset + length > data.length) return "";
        return new String(data, offset, length, StandardCharsets.US_ASCII);
    }

    @NonNull
    private static byte[] slice(@NonNull byte[] source, int offset, int length) {
        // Returns fewer bytes than asked when the source ends first; callers pass a non-negative
        // offset.
        int safeLength = Math.max(0, Math.min(length, source.length - offset));
        byte[] out = new byte[safeLength];
        System.arraycopy(source, offset, out, 0, safeLength);
        return out;
    }

    /**
     * Carries a short reason code, which is written into every result item, and a detail message
     * used only for logging.
     */
    public static final class MoovLocateException extends Exception {
        final String reason;

        public MoovLocateException(String reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    /**
     * A box at an absolute file offset; size includes the header, and it is Long.MAX_VALUE for a
     * top-level box that runs to an unknown end of file.
     */
    public static final class Mp4TopBox {
        final long offset;
        final long size;
        final int headerSize;
        final String type;

        public Mp4TopBox(long offset, long size, int headerSize, String type) {
            this.offset = offset;
            this.size = size;
            this.headerSize = headerSize;
            this.type = type;
        }
    }

    public static final class BoxInBuffer {
        final int start;
        final int end;

        public BoxInBuffer(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * A box inside a byte buffer: dataStart is the first byte after the header and end is
     * exclusive, both indexes into that buffer.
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
     * One stsc run: from chunk firstChunk (counted from 1) onward, each chunk holds
     * samplesPerChunk samples until the next entry.
     */
    public static final class StscEntry {
        final int firstChunk;
        final int samplesPerChunk;

        public StscEntry(int firstChunk, int samplesPerChunk) {
            this.firstChunk = firstChunk;
            this.samplesPerChunk = samplesPerChunk;
        }
    }

    /**
     * One sample as an absolute file offset and byte length, ready to be used as a Range request.
     */
    public static final class SampleRef {
        final long offset;
        final int size;

        public SampleRef(long offset, int size) {
            this.offset = offset;
            this.size = size;
        }
    }

    /**
     * A merged read: start and end are inclusive file offsets covering every sample in it, and
     * nextIndex is where the next window starts in the distributed ref list.
     */
    public static final class SampleWindow {
        final List<SampleRef> samples;
        final long start;
        final long end;
        final int nextIndex;

        public SampleWindow(@NonNull List<SampleRef> samples, long start, long end, int nextIndex) {
            this.samples = samples;
            this.start = start;
            this.end = end;
            this.nextIndex = nextIndex;
        }
    }

    /**
     * Mutable record first filled by the box parsers, then by the sampler. trackId stays -1 until
     * a tkhd is read. tkhdBox and minfBox are set only by the prefix parse, for later fetches.
     * score stays unknown/empty_sample unless the track is sampled.
     */
    public static final class TextTrack {
        int trackId = -1;
        boolean isText = false;
        final List<Integer> sampleSizes = new ArrayList<>();
        final List<StscEntry> stsc = new ArrayList<>();
        final List<Long> chunkOffsets = new ArrayList<>();
        final List<SampleRef> samples = new ArrayList<>();
        Mp4TopBox tkhdBox;
        Mp4TopBox minfBox;
        int sampleChars;
        VideoPlayerPlugin.ScriptScore score = new VideoPlayerPlugin.ScriptScore("unknown", "empty_sample", 0, 0);
    }
}
