/*
 * Calls RemoteSubtitleSampler directly against a local SubtitleMedia.Server, so every byte the
 * sampler asks for is logged and can be counted. Each test loads playlists, segments or MP4 boxes
 * into the server and checks the script/reason pairs returned for each requested track. The tests
 * cover HLS subtitle renditions, fMP4 tx3g segments, the request budget, how far the MP4 box walk
 * goes and how much it fetches, and the raw range fetch with its headers and error handling.
 */
package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.SubtitleMedia.SIMPLIFIED;
import static io.flutter.plugins.videoplayer.SubtitleMedia.TRADITIONAL;
import static io.flutter.plugins.videoplayer.SubtitleMedia.track;
import static io.flutter.plugins.videoplayer.SubtitleMedia.vtt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sampler rules: HLS modes and budget, the MP4 box walk, the range fetch. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSubtitleSamplerTest {
  /**
   * JUnit creates a new instance for each test, so each test gets a fresh server on its own port;
   * tearDown closes it.
   */
  private final SubtitleMedia.Server server;

  public RemoteSubtitleSamplerTest() throws IOException {
    server = new SubtitleMedia.Server();
  }

  @After
  public void tearDown() {
    server.close();
  }

  /**
   * No request headers are passed, so only the public paths of the server can be read.
   */
  private List<Map<String, Object>> sample(String path, Map<String, Object>... tracks) throws IOException {
    return RemoteSubtitleSampler.sample(server.url(path), null, Arrays.asList(tracks));
  }

  /**
   * Joins the "script/reason" of each result in output order, which is the order of the requested
   * tracks.
   */
  private static String scripts(List<Map<String, Object>> items) {
    StringBuilder b = new StringBuilder();
    for (Map<String, Object> item : items) {
      if (b.length() > 0) b.append(',');
      b.append(item.get("script")).append('/').append(item.get("reason"));
    }
    return b.toString();
  }

  @Test
  @SuppressWarnings("unchecked")
  public void hlsUndecidedMetadataFetchesWebVttAndFmp4PlaylistsReadTx3g() throws IOException {
    // Both renditions are plain "zh" with names that do not name a script, so the sampler has to
    // fetch each WebVTT segment and score its text.
    server.put("/ext/master.m3u8", SubtitleMedia.master("zh|中文|s/one.m3u8", "zh|中文字幕|s/two.m3u8"))
        .put("/ext/s/one.m3u8", SubtitleMedia.mediaPlaylist(null, "one.vtt"))
        .put("/ext/s/one.vtt", vtt(SIMPLIFIED))
        .put("/ext/s/two.m3u8", SubtitleMedia.mediaPlaylist(null, "two.vtt"))
        .put("/ext/s/two.vtt", vtt(TRADITIONAL));
    assertEquals("simplified/external_text/score,traditional/external_text/score",
        scripts(sample("/ext/master.m3u8", track(0, 0, 0, "a"), track(0, 1, 1, "b"))));

    // A master with only a variant: its media playlist has an EXT-X-MAP init with two text tracks;
    // a numeric id picks the track by its tkhd id, whatever the position.
    server.put("/f/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nv/media.m3u8\n")
        .put("/f/v/media.m3u8", SubtitleMedia.mediaPlaylist("init.mp4", "seg1.m4s"));
    server.files.put("/f/v/init.mp4", SubtitleMedia.fmp4Init());
    server.files.put("/f/v/seg1.m4s",
        SubtitleMedia.fmp4Segment(SubtitleMedia.tx3g(SIMPLIFIED), SubtitleMedia.tx3g(TRADITIONAL)));
    // Ids "2" and "1" select tkhd tracks 2 and 1, so the first result is the traditional text from
    // the segment's second track.
    List<Map<String, Object>> out = sample("/f/master.m3u8", track(0, 0, 0, "2"), track(0, 1, 1, "1"));
    assertEquals("traditional/fmp4_tx3g/score,simplified/fmp4_tx3g/score", scripts(out));
    assertEquals(2, out.get(0).get("trackId"));

    // An AES-128 key line stops sampling with the hls_encrypted reason.
    server.put("/enc.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:6,\na.ts\n");
    assertEquals("unknown/hls_encrypted", scripts(sample("/enc.m3u8", track(0, 0, 0, "x"))));
  }

  @Test
  public void hlsBudgetStopsAtEightRequestsLeavingLaterRenditionsUnsampled() throws IOException {
    String[] renditions = new String[4];
    for (int i = 0; i < 4; i++) {
      renditions[i] = "zh|中文" + i + "|r" + i + ".m3u8";
      server.put("/b/r" + i + ".m3u8", SubtitleMedia.mediaPlaylist(null, "a" + i + ".vtt", "b" + i + ".vtt", "c" + i + ".vtt"));
      // Rendition 0 carries simplified text and renditions 1 to 3 carry traditional text, three
      // segments each.
      for (String s : new String[] {"a", "b", "c"}) server.put("/b/" + s + i + ".vtt", vtt(i == 0 ? SIMPLIFIED : TRADITIONAL));
    }
    server.put("/b/master.m3u8", SubtitleMedia.master(renditions));
    List<Map<String, Object>> out = sample("/b/master.m3u8",
        track(0, 0, 0, "a"), track(0, 1, 1, "b"), track(0, 2, 2, "c"), track(0, 3, 3, "d"));
    assertEquals("simplified/external_text/score,traditional/external_text/score,"
        + "unknown/external_no_sample,unknown/external_no_sample", scripts(out));
    // Eight requests are exactly the master, r0 with its three segments, and r1 with two of its
    // segments, so c1.vtt and r2.m3u8 are never requested.
    assertEquals(8, out.get(3).get("requests"));
    assertTrue(server.log.toString(), server.sent("/b/r2.m3u8") == 0 && server.sent("/b/c1.vtt") == 0);
  }

  @Test
  public void mp4BoxWalkFindsMoovWithin24TopBoxesAndWalksALargeMoovSparsely() throws IOException {
    // ftyp, mdat, 21 free boxes: moov is the 24th top-level box and still found; one more is not.
    server.files.put("/near.mp4", SubtitleMedia.mp4(0, 21, 0));
    // 22 free boxes push moov to be the 25th top-level box.
    server.files.put("/far.mp4", SubtitleMedia.mp4(0, 22, 0));
    assertEquals("unknown/moov_not_found", scripts(sample("/far.mp4", track(0, 0, 0, "2"))));
    assertEquals("simplified/mp4_tx3g/score", scripts(sample("/near.mp4", track(0, 0, 0, "2"))));

    // A moov over 512 KB is walked trak by trak from 16 KB windows; its padding is never fetched.
    server.files.put("/big.mp4", SubtitleMedia.mp4(0, 0, 600_000));
    assertEquals("simplified/mp4_tx3g/score,traditional/mp4_tx3g/score",
        scripts(sample("/big.mp4", track(0, 0, 0, "2"), track(0, 1, 1, "3"))));
    // sent() adds up the body bytes over every request, so this shows most of the 600_000 bytes of
    // padding was not downloaded.
    assertTrue(server.log.toString(), server.sent("/big.mp4") < 100_000);

    // Text traks over 128 KB: only the head of each sample table (64 entries) is fetched and read.
    server.files.put("/bigtrak.mp4", SubtitleMedia.mp4(0, 0, 600_000, 40_000));
    assertEquals("simplified/mp4_tx3g/score,traditional/mp4_tx3g/score",
        scripts(sample("/bigtrak.mp4", track(0, 0, 0, "2"), track(0, 1, 1, "3"))));

    // A trak starting 20 bytes before the end of the first 64 KB response is read from a window of
    // its own, not from the 20 bytes left there.
    String probe = new String(SubtitleMedia.mp4(0, 0, 600_000), StandardCharsets.ISO_8859_1);
    // Offset of the second trak's size field: the second "trak" type string, minus 4 bytes.
    int secondTrak = probe.indexOf("trak", probe.indexOf("trak") + 4) - 4;
    // The mdat gap shifts moov so that this trak starts at 64 × 1024 − 20 = 65_516 bytes.
    server.files.put("/edge.mp4", SubtitleMedia.mp4(64 * 1024 - 20 - secondTrak, 0, 600_000));
    assertEquals("simplified/mp4_tx3g/score,traditional/mp4_tx3g/score",
        scripts(sample("/edge.mp4", track(0, 0, 0, "2"), track(0, 1, 1, "3"))));
  }

  @Test
  public void fetchSendsRangeAndHeadersReadsAtMostMaxBytesAndThrowsOutside2xx() throws IOException {
    server.files.put("/private/f.bin", new byte[100]);
    RemoteSubtitleSampler.FetchResult r = RemoteSubtitleSampler.fetch(
        server.url("/private/f.bin"), Collections.singletonMap("X-Auth", "yes"), 10, 29, 8);
    assertEquals(206, r.statusCode);
    // The server sent 20 bytes (contentLength), but only the first 8 are kept.
    assertEquals(8, r.readBytes);
    assertEquals(8, r.bytes.length);
    assertEquals("bytes 10-29/100", r.contentRange);
    assertEquals(20, r.contentLength);
    try {
      // Without X-Auth the server answers 403, which the fetch is expected to turn into an
      // IOException naming the status.
      RemoteSubtitleSampler.fetch(server.url("/private/f.bin"), null, 0, 9, 10);
      fail("403 must throw");
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("403"));
    }
  }
}
