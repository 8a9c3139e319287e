/*
 * Runs ExoPlayerController under Robolectric against fake media: a MediaExtractor shadow records
 * each source the player opens, with its headers, and helper methods register fake tracks for URLs
 * and local paths. Each test builds an activity-backed controller and attaches listeners that
 * append one line per callback to a shared log. The test then steps the main looper and checks the
 * opened sources, the index, position and duration getters, and the logged callbacks. The tests
 * cover episode selection and clamping, subtitle loading and cue text, playback controls, errors,
 * and how HDR is reported for a display with and without HDR support.
 */
package com.pelbelor.anime_app.detail.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kotlin.Unit;
import model.Episode;
import model.PlaybackEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExoPlayerControllerTest.OpenedSources.class)
public class ExoPlayerControllerTest {
  /** Robolectric's MediaExtractor, also noting each source opened and the headers it was given. */
  @Implements(MediaExtractor.class)
  public static class OpenedSources extends ShadowMediaExtractor {
    /**
     * Static, so it outlives each test instance; setUp clears it so lastOpened and size checks
     * only see the current test's sources.
     */
    static final List<String> opened = new ArrayList<>();

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) {
      // Copying the headers into a TreeMap gives a key-sorted string, so it compares equal to new
      // TreeMap<>(HEADERS) whatever order Map.of iterates in.
      opened.add(path + " " + new TreeMap<>(headers));
      super.setDataSource(path, headers);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
      // Sources opened through a Context and Uri are tagged "local" instead of listing headers,
      // which is what the local-file assertion matches.
      opened.add(uri + " local");
      super.setDataSource(context, uri, headers);
    }
  }

  private static final Map<String, String> HEADERS =
      Map.of("Referer", "https://site.test/", "User-Agent", "AnimeApp/1.0");
  private static final String SUB = "https://cdn.test/ep1.srt";

  private Activity activity;
  private ExoPlayerController controller;
  private final List<String> log = new ArrayList<>();

  @Before
  public void setUp() {
    OpenedSources.opened.clear();
    // setup() drives the activity to resumed, so the controller gets a context that has a window
    // and a display.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    controller = new ExoPlayerController(activity);
    listen(controller, log);
    // Registers ep1 to ep3 as 1280x720 AVC tracks of 10_000_000 µs (10 s), with no colour-transfer
    // key because transfer is 0.
    for (int i = 1; i <= 3; i++) media(ep(i), video(1280, 720, 10_000_000L, 0));
  }

  @Test
  public void playsEntityAndSelectsEpisodes() {
    // Index 1 picks the second episode, so ep2 is expected to open with the headers; playback
    // starts at 5_000 ms.
    controller.playEntity(new PlaybackEntity(episodes(3), HEADERS, 1), 5_000);
    idle(0);
    assertEquals(ep(2) + " " + new TreeMap<>(HEADERS), lastOpened());
    assertEquals(1, controller.getCurrentIndex());
    // idle(0) runs queued tasks without moving the clock, so the position is still exactly the
    // 5_000 ms start.
    assertEquals(5_000, controller.getPosition());
    assertTrue(controller.isPlaying());

    idle(2_000);
    controller.selectEpisode(2);
    idle(0);
    assertEquals(ep(3) + " " + new TreeMap<>(HEADERS), lastOpened());
    assertEquals(2, controller.getCurrentIndex());
    // Another episode starts at its beginning, not where the previous one was left.
    assertEquals(0, controller.getPosition());

    // Indices 3 and -1 fall outside the three episodes: the test expects both to be ignored, with
    // no new source opened and the index still 2.
    int opened = OpenedSources.opened.size();
    controller.selectEpisode(3);
    controller.selectEpisode(-1);
    idle(0);
    assertEquals(opened, OpenedSources.opened.size());
    assertEquals(2, controller.getCurrentIndex());

    // 60_000_000 µs registered here is read back as a 60_000 ms duration.
    media("/sdcard/Movies/local.mp4", video(640, 360, 60_000_000L, 0));
    controller.playLocalFile("/sdcard/Movies/local.mp4", 0);
    idle(0);
    assertEquals("/sdcard/Movies/local.mp4 local", lastOpened());
    // A local file becomes a one-entry episode list with a fixed name, at index 0.
    assertEquals(List.of("本地"), controller.getEpisodeNames());
    assertEquals(0, controller.getCurrentIndex());
    assertEquals(60_000, controller.getDuration());
  }

  @Test
  public void clampsIndexAndSeeksOnlyToPositiveStart() {
    // An empty list with index 4 opens nothing, leaves the index at 0 and does not play.
    controller.playEntity(new PlaybackEntity(List.of(), HEADERS, 4), 5_000);
    idle(0);
    assertEquals(List.of(), OpenedSources.opened);
    assertEquals(0, controller.getCurrentIndex());
    assertFalse(controller.isPlaying());

    // Index 9 is clamped to the last episode (2); the negative start of -5 is not used as a seek,
    // so the position is 0. Empty headers print as "{}".
    controller.playEntity(new PlaybackEntity(episodes(3), Map.of(), 9), -5);
    idle(0);
    assertEquals(ep(3) + " {}", lastOpened());
    assertEquals(2, controller.getCurrentIndex());
    assertEquals(0, controller.getPosition());

    // Index -2 is clamped up to 0, the first episode.
    controller.playEntity(new PlaybackEntity(episodes(3), Map.of(), -2), 0);
    idle(0);
    assertEquals(ep(1) + " {}", lastOpened());
    assertEquals(0, controller.getCurrentIndex());
  }

  @Test
  public void appliesSubtitlesAtPositionAndTogglesCues() {
    text(SUB, "你好");
    controller.playEntity(new PlaybackEntity(episodes(1), HEADERS, 0), 0);
    // Plays 3 s, then clears the log so only the callbacks triggered by applySubtitles are
    // checked.
    idle(3_000);
    log.clear();
    controller.applySubtitles(SUB, MimeTypes.APPLICATION_SUBRIP);
    idle(0);
    assertEquals(SUB + " " + new TreeMap<>(HEADERS), lastOpened());
    // Loading the subtitle source keeps the 3_000 ms position rather than restarting the episode.
    assertEquals(3_000, controller.getPosition());
    assertEquals(List.of("cue 你好"), cues());

    controller.setSubtitlesEnabled(false);
    controller.applySubtitles(SUB, MimeTypes.APPLICATION_SUBRIP);
    idle(0);
    // With subtitles disabled, reapplying the same file is expected to deliver only empty cues,
    // three of them.
    assertEquals(List.of("cue ", "cue ", "cue "), cues());

    controller.setSubtitlesEnabled(true);
    controller.selectEpisode(0);
    idle(0);
    // Re-enabling and reselecting episode 0 first clears the cue, then shows the loaded text
    // again.
    assertEquals(List.of("cue ", "cue 你好"), cues());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void joinsCueTextOnePerLine() {
    controller.playEntity(new PlaybackEntity(episodes(1), HEADERS, 0), 0);
    // Reads the private player and its listener list by reflection so onCues can be called
    // directly; this assumes the controller's listener is the first one registered.
    Object player = ReflectionHelpers.getField(controller, "player");
    Player.Listener listener =
        ((List<Player.Listener>) ReflectionHelpers.getField(player, "listeners")).get(0);
    listener.onCues(new CueGroup(List.of(new Cue("第一行"), new Cue(null), new Cue("第二行"))));
    listener.onCues(CueGroup.EMPTY);
    // The null-text cue is dropped, the rest are joined with "\n", and an empty CueGroup gives an
    // empty string.
    assertEquals(List.of("cue 第一行\n第二行", "cue "), cues());
  }

  @Test
  public void controlsPlaybackAndReportsToListeners() {
    controller.setSurfaceView(new SurfaceView(activity));
    controller.playEntity(new PlaybackEntity(episodes(1), HEADERS, 0), 0);
    // Before the looper runs, preparation has not finished, so the duration reads 0.
    assertEquals(0, controller.getDuration());
    idle(0);
    assertEquals(10_000, controller.getDuration());
    assertEquals(
        List.of("playing false false", "hdr null false", "size 1280 720", "playing true true",
            "playing true true"),
        log);

    log.clear();
    controller.pause();
    idle(1_000);
    // The player was paused for that 1 s, so the clock advance did not move the position.
    assertEquals(0, controller.getPosition());
    controller.play();
    controller.seekTo(4_000);
    controller.setPlaybackSpeed(2f);
    idle(1_000);
    // Seeking to 4_000 and then 1 s at 2x speed gives 4_000 + 2 × 1_000 = 6_000 ms.
    assertEquals(6_000, controller.getPosition());
    // Two more seconds at 2x covers the last 4 s of the 10 s track, so the ended callback fires.
    idle(2_000);
    assertEquals(
        List.of("playing true false", "playing true true", "playing false false", "ended",
            "playing false false"),
        log);

    controller.release();
    assertFalse(controller.isPlaying());
    // After release, the getters fall back to 0 and isPlaying is false.
    assertEquals(0, controller.getPosition());
    assertEquals(0, controller.getDuration());

    log.clear();
    // No track is registered for this URL, so the error listener is expected to receive error code
    // 3003.
    controller.playEntity(
        new PlaybackEntity(List.of(new Episode("缺", "https://cdn.test/missing.mp4")), HEADERS, 0), 0);
    idle(0);
    assertTrue(log.contains("error 3003"));
  }

  @Test
  public void reportsHdrTypeAndDisplaySupport() {
    Display display = activity.getWindowManager().getDefaultDisplay();
    // The default display advertises HDR10+ and Dolby Vision, with the given luminance values.
    shadowOf(display).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f,
        Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS, Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION);
    media("https://cdn.test/hdr10.mp4", video(3840, 2160, 10_000_000L, MediaFormat.COLOR_TRANSFER_ST2084));
    media("https://cdn.test/hlg.mp4", video(3840, 2160, 10_000_000L, MediaFormat.COLOR_TRANSFER_HLG));
    MediaFormat dolby = video(3840, 2160, 10_000_000L, MediaFormat.COLOR_TRANSFER_ST2084);
    dolby.setString(MediaFormat.KEY_MIME, MimeTypes.VIDEO_DOLBY_VISION);
    media("https://cdn.test/dv.mp4", dolby);
    media("https://cdn.test/audio.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 48_000, 2));

    List<Episode> episodes = new ArrayList<>();
    for (String name : List.of("hdr10.mp4", "hlg.mp4", "dv.mp4", "audio.m4a", "ep1.mp4")) {
      episodes.add(new Episode(name, "https://cdn.test/" + name));
    }
    controller.playEntity(new PlaybackEntity(episodes, HEADERS, 0), 0);
    List<String> reported = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      controller.selectEpisode(i);
      idle(0);
      // The log is not cleared between selections, so hdr() takes the last hdr line, which belongs
      // to the episode just selected.
      reported.add(hdr(log));
    }
    assertEquals(
        List.of("hdr HDR10 true", "hdr HLG false", "hdr 杜比视界 true", "hdr null false",
            "hdr null false"),
        reported);

    List<String> appLog = new ArrayList<>();
    // Built on the application context instead of the activity, this controller is expected to
    // report HDR10 as unsupported.
    ExoPlayerController noDisplay = new ExoPlayerController(activity.getApplicationContext());
    listen(noDisplay, appLog);
    noDisplay.playEntity(new PlaybackEntity(episodes.subList(0, 1), HEADERS, 0), 0);
    idle(0);
    assertEquals("hdr HDR10 false", hdr(appLog));
  }

  /**
   * Writes each callback as a fixed-format line ("playing ready playing", "size w h", "hdr type
   * supported", "ended", "error code", "cue text") that the assertions compare against.
   */
  private static void listen(ExoPlayerController c, List<String> log) {
    c.setPlayingListener((ready, playing) -> add(log, "playing " + ready + " " + playing));
    c.setVideoSizeListener((w, h) -> add(log, "size " + w + " " + h));
    c.setHdrListener((type, supported) -> add(log, "hdr " + type + " " + supported));
    c.setEndedListener(() -> add(log, "ended"));
    c.setErrorListener(e -> add(log, "error " + e.errorCode));
    c.setCueListener(text -> add(log, "cue " + text));
  }

  /**
   * The listeners are lambdas returning kotlin Unit, so this append hands back Unit.INSTANCE.
   */
  private static Unit add(List<String> log, String line) {
    log.add(line);
    return Unit.INSTANCE;
  }

  /**
   * Clears the whole log, non-cue lines included, so each call only sees cues logged since the
   * previous one.
   */
  private List<String> cues() {
    List<String> cues = new ArrayList<>();
    for (String line : log) if (line.startsWith("cue ")) cues.add(line);
    log.clear();
    return cues;
  }

  /**
   * Returns null when no hdr line was logged.
   */
  private static String hdr(List<String> log) {
    String last = null;
    for (String line : log) if (line.startsWith("hdr ")) last = line;
    return last;
  }

  private static String lastOpened() {
    return OpenedSources.opened.get(OpenedSources.opened.size() - 1);
  }

  private static String ep(int n) {
    return "https://cdn.test/ep" + n + ".mp4";
  }

  private static List<Episode> episodes(int count) {
    Episode[] episodes = new Episode[count];
    for (int i = 0; i < count; i++) episodes[i] = new Episode("第" + (i + 1) + "集", ep(i + 1));
    return Arrays.asList(episodes);
  }

  /**
   * A transfer of 0 leaves KEY_COLOR_TRANSFER unset, which is how the SDR tracks are built.
   */
  private static MediaFormat video(int width, int height, long durationUs, int transfer) {
    MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
    format.setLong(MediaFormat.KEY_DURATION, durationUs);
    if (transfer != 0) format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, transfer);
    return format;
  }

  /**
   * The track has no sample bytes; only the format, duration and size matter to these tests.
   */
  private static void media(String uri, MediaFormat format) {
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri), format, new byte[0]);
  }

  /**
   * A SubRip track whose single sample is the cue text as UTF-8.
   */
  private static void text(String uri, String cue) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, MimeTypes.APPLICATION_SUBRIP);
    ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(uri), format, cue.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Advances the main looper's fake clock by ms and runs every task due by then.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }
}
