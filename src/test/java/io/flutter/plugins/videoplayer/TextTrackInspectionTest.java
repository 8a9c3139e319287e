/*
 * Sends VideoPlayerPlugin's text-track methods over its seamless method channel through the
 * FlutterHost harness, with the same arguments Dart passes. Local files are faked with
 * ShadowMediaExtractor tracks and remote media is served by SubtitleMedia.Server.
 * inspectTextTrackScripts is expected to return one entry per requested track, with a status and
 * script. sampleTextTrackScripts returns the raw sampler output with reasons and no status.
 * cancelTextTrackInspection, when called while a request is still blocked on the network, is
 * expected to turn every track of that request into cancelled.
 */
package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.SubtitleMedia.SIMPLIFIED;
import static io.flutter.plugins.videoplayer.SubtitleMedia.TRADITIONAL;
import static io.flutter.plugins.videoplayer.SubtitleMedia.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.FlutterHost.args;

import android.media.MediaFormat;
import android.os.Looper;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import testing.FlutterHost;

/** Text track script inspection through the plugin's seamless channel, as Dart calls it. */
@RunWith(RobolectricTestRunner.class)
public class TextTrackInspectionTest {
  private static final String CH = "com.example.player_app/vp_seamless";
  /**
   * A new harness per test instance; the plugin has to be attached to its binding in setUp before
   * any channel call.
   */
  private final FlutterHost host = new FlutterHost();
  private SubtitleMedia.Server server;

  @Before
  public void setUp() throws Exception {
    new VideoPlayerPlugin().onAttachedToEngine(host.binding);
    server = new SubtitleMedia.Server();
  }

  @After
  public void tearDown() {
    server.close();
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> call(String method, String requestId, String url, List<Map<String, Object>> tracks) {
    FlutterHost.Reply reply = host.call(CH, method, args("requestId", requestId, "url", url, "tracks", tracks));
    assertTrue(method + " replied " + reply.errorCode + " " + reply.errorMessage, reply.done && reply.errorCode == null);
    return (List<Map<String, Object>>) reply.value;
  }

  /**
   * Formats each result as "group:track status/script".
   */
  private static String summary(List<Map<String, Object>> items) {
    StringBuilder b = new StringBuilder();
    for (Map<String, Object> item : items) {
      if (b.length() > 0) b.append(',');
      b.append(item.get("groupIndex")).append(':').append(item.get("trackIndex")).append(' ')
          .append(item.get("status")).append('/').append(item.get("script"));
    }
    return b.toString();
  }

  private static MediaFormat text(String mime, int trackId) {
    MediaFormat f = new MediaFormat();
    f.setString(MediaFormat.KEY_MIME, mime);
    // The "track-id" key is what lets the requested ids be matched against the extractor's tracks.
    f.setInteger("track-id", trackId);
    return f;
  }

  /**
   * Three tracks with ids 2, 3 and 4, one in each of groups 0 to 2.
   */
  private static List<Map<String, Object>> threeTracks() {
    return Arrays.asList(track(0, 0, 0, "2"), track(1, 0, 1, "3"), track(2, 0, 2, "4"));
  }

  @Test
  public void inspectLocalFileGivesOneStatusPerTrackInRequestOrder() {
    String path = "/sdcard/Movies/episode1.mkv";
    DataSource ds = DataSource.toDataSource(path);
    MediaFormat video = new MediaFormat();
    video.setString(MediaFormat.KEY_MIME, "video/avc");
    // Extractor track 0 is video; text tracks 2 to 6 follow it.
    ShadowMediaExtractor.addTrack(ds, video, new byte[16]);
    ShadowMediaExtractor.addTrack(ds, text("text/vtt", 2), SIMPLIFIED.getBytes(StandardCharsets.UTF_8));
    ShadowMediaExtractor.addTrack(ds, text("application/x-subrip", 3), TRADITIONAL.getBytes(StandardCharsets.UTF_8));
    ShadowMediaExtractor.addTrack(ds, text("text/vtt", 4), "OK".getBytes(StandardCharsets.UTF_8));
    // Short lines with 概, which both scripts write alike.
    ShadowMediaExtractor.addTrack(ds, text("text/vtt", 5), "大概没问题".getBytes(StandardCharsets.UTF_8));
    ShadowMediaExtractor.addTrack(ds, text("text/vtt", 6), "大概沒問題".getBytes(StandardCharsets.UTF_8));

    // Tracks are requested out of order, and one has id "9", which no extractor track carries;
    // results still follow this request order.
    List<Map<String, Object>> tracks = Arrays.asList(track(1, 0, 1, "3"), track(0, 0, 0, "2"),
        track(2, 0, 2, "4"), track(3, 0, 7, "9"), track(4, 0, 3, "5"), track(5, 0, 4, "6"));
    List<Map<String, Object>> out = call("inspectTextTrackScripts", "r1", path, tracks);
    // Id 4's text "OK" has no Han characters, so it stays unknown; id 9 is unsupported. The last
    // two short lines differ only in characters that are written differently in the two scripts.
    assertEquals("1:0 resolved/traditional,0:0 resolved/simplified,2:0 unknown/unknown,3:0 unsupported/unknown,"
        + "4:0 resolved/simplified,5:0 resolved/traditional", summary(out));
    assertEquals("9", out.get(3).get("id"));
    assertTrue((Integer) out.get(1).get("evidenceChars") > 0);

    // sampleTextTrackScripts answers the raw samples: no status, the extractor's reasons.
    out = call("sampleTextTrackScripts", null, path, tracks);
    assertEquals("traditional", out.get(0).get("script"));
    // Id 4 reports empty_sample and the unmatched id 9 reports extractor_track_not_found.
    assertEquals("empty_sample", out.get(2).get("reason"));
    assertEquals("extractor_track_not_found", out.get(3).get("reason"));
    assertFalse(out.get(0).containsKey("status"));
  }

  @Test
  public void inspectRemoteHlsResolvesRenditionMetadata() {
    // The language tags zh-Hans and zh-Hant give the script without any subtitle fetch.
    server.put("/master.m3u8", SubtitleMedia.master(
        "zh-Hans|简体中文|subs/chs.m3u8", "zh-Hant|繁體中文|subs/cht.m3u8"));
    List<Map<String, Object>> out = call("inspectTextTrackScripts", "r2", server.url("/master.m3u8"),
        Arrays.asList(track(0, 0, 0, "a"), track(0, 1, 1, "b")));
    assertEquals("0:0 resolved/simplified,0:1 resolved/traditional", summary(out));
    assertEquals("hls_metadata/metadata", out.get(0).get("reason"));
    // Metadata alone decides: nothing but the master playlist (and the first range) was fetched.
    for (String line : server.log) assertTrue(line, line.startsWith("/master.m3u8 "));
  }

  @Test
  public void sampleRemoteMp4ByRangeRequests() {
    // A 200_000-byte gap sits between the cue samples and moov, so a full download would be well
    // over 100_000 bytes.
    server.files.put("/ep.mp4", SubtitleMedia.mp4(200_000, 0, 0));
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> out = call("sampleTextTrackScripts", null, server.url("/ep.mp4"),
        Arrays.asList(track(0, 0, 0, "2"), track(0, 1, 1, "3")));
    assertEquals("simplified", out.get(0).get("script"));
    assertEquals("traditional", out.get(1).get("script"));
    assertEquals("mp4", out.get(0).get("type"));
    assertEquals(3, out.get(1).get("trackId"));
    // Every request is expected to be a Range request answered with 206.
    for (String line : server.log) assertTrue(line, line.contains(" bytes=") && line.contains(" 206 "));
    assertTrue(server.log.toString(), server.sent("/ep.mp4") < 100_000);
  }

  @Test
  public void statusesForUnknownTypeDeadUrlAndBoxWalkFailures() throws Exception {
    server.put("/page.html", "<html><body>not media</body></html>");
    // An MP4 that has only a video trak, so it offers no text track to inspect.
    byte[] noText = SubtitleMedia.cat(SubtitleMedia.ftyp(),
        SubtitleMedia.box("moov", SubtitleMedia.trak(1, "vide", new byte[0])));
    server.files.put("/video-only.mp4", noText);
    // After ftyp comes a single 9-byte box with non-letter type bytes; inspection of this file is
    // expected to end in error.
    server.files.put("/broken.mp4", SubtitleMedia.cat(SubtitleMedia.ftyp(), new byte[] {0, 0, 0, 9, 1, 2, 3, 4, 5}));
    List<Map<String, Object>> one = Arrays.asList(track(0, 0, 0, "1"));

    assertEquals("0:0 unsupported/unknown", summary(call("inspectTextTrackScripts", "u", server.url("/page.html"), one)));
    assertEquals("0:0 unsupported/unknown", summary(call("inspectTextTrackScripts", "v", server.url("/video-only.mp4"), one)));
    assertEquals("0:0 error/unknown", summary(call("inspectTextTrackScripts", "b", server.url("/broken.mp4"), one)));
    // The port was bound and then released, so connecting to it fails.
    String dead = SubtitleMedia.deadUrl();
    List<Map<String, Object>> out = call("inspectTextTrackScripts", "d", dead, one);
    assertEquals("0:0 error/unknown", summary(out));
    assertEquals("inspect_error", out.get(0).get("reason"));
    out = call("sampleTextTrackScripts", null, dead, one);
    assertEquals("remote_sampler_error", out.get(0).get("reason"));

    // A missing requestId, url or tracks argument is rejected with the ARG error code; sampling
    // needs no requestId but still needs tracks.
    assertEquals("ARG", host.call(CH, "inspectTextTrackScripts", args("url", dead, "tracks", one)).errorCode);
    assertEquals("ARG", host.call(CH, "inspectTextTrackScripts", args("requestId", "x", "tracks", one)).errorCode);
    assertEquals("ARG", host.call(CH, "inspectTextTrackScripts", args("requestId", "x", "url", dead)).errorCode);
    assertEquals("ARG", host.call(CH, "sampleTextTrackScripts", args("url", dead)).errorCode);
  }

  /** Sends an inspection without waiting; its reply lands in the returned reference. */
  private AtomicReference<Object> inspectLater(String requestId, String path) {
    AtomicReference<Object> reply = new AtomicReference<>();
    MethodChannel.Result result = new MethodChannel.Result() {
      @Override public void success(Object value) { reply.set(value); }
      @Override public void error(String code, String message, Object details) { reply.set(code); }
      @Override public void notImplemented() { reply.set("notImplemented"); }
    };
    host.messenger.send(CH, new MethodCall("inspectTextTrackScripts",
        args("requestId", requestId, "url", server.url(path), "tracks", threeTracks())), result);
    return reply;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void cancelMarksEveryTrackOfARunningRequestCancelled() throws Exception {
    server.put("/slow.m3u8", SubtitleMedia.master("zh-Hans|简体|a.m3u8"));
    // Both "/slow.m3u8" and "/slow-gone.m3u8" start with "/slow", so both requests block at the
    // server until the latch is released; the second path has no file and will get 404.
    server.slowPath = "/slow";
    // One request whose sampling succeeds, one whose sampling fails (404): both cancelled.
    AtomicReference<Object> reply = inspectLater("slow", "/slow.m3u8");
    AtomicReference<Object> failing = inspectLater("gone", "/slow-gone.m3u8");
    // The cancel replies null at once while both inspections are still blocked at the server.
    assertEquals(null, host.call(CH, "cancelTextTrackInspection", args("requestId", "slow")).value);
    assertEquals(null, host.call(CH, "cancelTextTrackInspection", args("requestId", "gone")).value);
    server.release.countDown();
    long deadline = System.currentTimeMillis() + 8000;
    // Idles the main looper in 10 ms steps so queued replies can run, for up to 8 s.
    while ((reply.get() == null || failing.get() == null) && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(5);
    }
    for (AtomicReference<Object> r : Arrays.asList(reply, failing)) {
      List<Map<String, Object>> out = (List<Map<String, Object>>) r.get();
      // Every track is cancelled, whether its sampling succeeded or hit a 404.
      assertEquals("0:0 cancelled/unknown,1:0 cancelled/unknown,2:0 cancelled/unknown", summary(out));
      assertEquals("cancelled", out.get(0).get("reason"));
    }

    // The cancel was consumed: the same id inspected again resolves.
    server.slowPath = null;
    assertEquals("resolved", call("inspectTextTrackScripts", "slow", server.url("/slow.m3u8"),
        Arrays.asList(track(0, 0, 0, "a"))).get(0).get("status"));
  }
}
