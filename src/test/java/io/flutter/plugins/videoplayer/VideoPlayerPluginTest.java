/*
 * Drives the video player plugin end to end under Robolectric. Each test attaches the plugin to a
 * FlutterHost binding and registers fake media tracks with ShadowMediaExtractor. It then sends
 * calls on the host, per-player and seamless channels and checks both the replies and the calls
 * the plugin sent back on its event channels. Player ids follow creation order within one plugin.
 * Main-looper time is advanced by hand, so playback positions move by the milliseconds idled times
 * the speed.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.FlutterHost.args;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugins.videoplayer.platformview.DanmakuView;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import testing.FlutterHost;

/** The video player plugin's jobs through its channels, as Dart sends them. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
  /**
   * Channel names the plugin answers on; the tests append a player id to PLAYER and EVENTS to
   * reach one player's channels.
   */
  private static final String HOST = "dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi";
  private static final String PLAYER = "dev.flutter.pigeon.video_player_android.VideoPlayerInstanceApi.";
  private static final String EVENTS = "flutter.io/videoPlayer/videoEvents";
  private static final String SEAMLESS = "com.example.player_app/vp_seamless";
  /**
   * MOVIE's tracks are registered in setUp, so every test can create a player from it.
   */
  private static final String MOVIE = "asset:///flutter_assets/movie.mp4";

  /**
   * JUnit builds a new instance for each test, so each test gets its own host, its own recorded
   * calls and a plugin whose player ids start over.
   */
  private final FlutterHost host = new FlutterHost();
  private final VideoPlayerPlugin plugin = new VideoPlayerPlugin();

  @Before
  public void setUp() {
    // Attaching first registers the channels and the view factory before any call is sent.
    plugin.onAttachedToEngine(host.binding);
    // 10 s of 1280x720 video, Japanese audio, Chinese and English subtitles.
    track(MOVIE, "", MediaFormat.KEY_MIME, "video/avc", MediaFormat.KEY_WIDTH, 1280,
        MediaFormat.KEY_HEIGHT, 720, MediaFormat.KEY_DURATION, 10_000_000L);
    // Registration order fixes each track's index for one uri: video 0, audio 1, zh text 2, en
    // text 3, as the groupIndex assertions check.
    track(MOVIE, "", MediaFormat.KEY_MIME, "audio/mp4a-latm", MediaFormat.KEY_LANGUAGE, "ja",
        MediaFormat.KEY_BIT_RATE, 128000, MediaFormat.KEY_CHANNEL_COUNT, 2,
        MediaFormat.KEY_SAMPLE_RATE, 48000, MediaFormat.KEY_DURATION, 9_000_000L);
    // The sample bytes become the cue text that selectTextTrack later reports through onCues.
    track(MOVIE, "你好", MediaFormat.KEY_MIME, "text/vtt", MediaFormat.KEY_LANGUAGE, "zh",
        MediaFormat.KEY_TRACK_ID, 3);
    track(MOVIE, "hello", MediaFormat.KEY_MIME, "application/x-subrip",
        MediaFormat.KEY_LANGUAGE, "en", MediaFormat.KEY_TRACK_ID, 4);
  }

  /** Registers one track of uri with ShadowMediaExtractor: its sample and format keys/values. */
  private static void track(String uri, String sample, Object... keysAndValues) {
    MediaFormat format = new MediaFormat();
    // keysAndValues alternates key and value; an odd count throws when i + 1 runs past the end.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String key = (String) keysAndValues[i];
      Object value = keysAndValues[i + 1];
      // Longs and Integers go to their typed setters; anything else is cast to String, so any
      // other type throws ClassCastException.
      if (value instanceof Long) format.setLong(key, (Long) value);
      else if (value instanceof Integer) format.setInteger(key, (Integer) value);
      else format.setString(key, (String) value);
    }
    // Tracks are keyed by the uri's data source, so repeated calls with one uri build up a
    // multi-track file.
    ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(uri), format, sample.getBytes(StandardCharsets.UTF_8));
  }

  private Object ok(String channel, String method, Object args) {
    FlutterHost.Reply reply = host.call(channel, method, args);
    // Success means the reply arrived within FlutterHost.call's wait, had no error code and was
    // not notImplemented; the message shows all three fields when the check fails.
    assertTrue(method + ": " + reply.errorCode + " " + reply.errorMessage + " " + reply.notImplemented,
        reply.done && reply.errorCode == null && !reply.notImplemented);
    return reply.value;
  }

  private long create(String uri) {
    // createForPlatformView answers with the new player's id as a Long.
    return (Long) ok(HOST, "createForPlatformView", args("uri", uri));
  }

  private Map<?, ?> last(String channel, String method) {
    // Only the latest matching call is returned; the test fails here if there was none.
    List<FlutterHost.ToDart> sent = host.sent(channel, method);
    assertFalse("no " + method + " on " + channel, sent.isEmpty());
    return (Map<?, ?>) sent.get(sent.size() - 1).args;
  }

  private static void idle(long ms) {
    // Advances the main looper's fake clock and runs whatever falls due in that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** What the engine does for a platform view: create, lay out, and Android: the video surface. */
  private PlatformView showView(long playerId, boolean createSurfaces) {
    // The Activity is set up so the view can be attached to a window and laid out.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The factory receives the player id as an int, while create hands ids back as Long.
    PlatformView view = host.viewRegistry.getFactory("plugins.flutter.dev/video_player_android")
        .create(activity, 1, args("playerId", (int) playerId));
    FrameLayout root = new FrameLayout(activity);
    root.addView(view.getView(), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    activity.setContentView(root);
    // The view is measured and laid out at the 1280x720 size of MOVIE's video track.
    root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1280, 720);
    // Without this the video SurfaceView's holder callbacks never run, so the player gets no
    // surface; the first-frame test relies on both cases.
    if (createSurfaces) {
      SurfaceView video = (SurfaceView) ((ViewGroup) view.getView()).getChildAt(0);
      SurfaceHolder holder = video.getHolder();
      // Robolectric's fake holder keeps the callbacks the view registered; calling surfaceCreated
      // on each plays the part of the system creating the surface.
      for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
        callback.surfaceCreated(holder);
      }
    }
    // Runs work posted to the main looper while the view was built, before the caller inspects it.
    idle(0);
    return view;
  }

  @Test
  public void attachServesEverythingAndDetachOrInitializeDisposesPlayers() {
    // Attaching alone is enough to register the platform view factory.
    assertNotNull(host.viewRegistry.getFactory("plugins.flutter.dev/video_player_android"));
    long first = create(MOVIE);
    ok(SEAMLESS, "getTextTracks", args("playerId", first));
    // initialize disposes the players created so far, so player first no longer answers on its
    // channel.
    ok(HOST, "initialize", null);
    assertTrue(host.call(PLAYER + first, "play", null).notImplemented);
    long second = create(MOVIE);
    // Ids keep counting after initialize instead of starting over.
    assertEquals(first + 1, second);
    ok(PLAYER + second, "play", null);
    // After detach, none of the three channels has a handler, even for a player that was alive
    // just before.
    plugin.onDetachedFromEngine(host.binding);
    assertTrue(host.call(PLAYER + second, "pause", null).notImplemented);
    assertTrue(host.call(HOST, "initialize", null).notImplemented);
    assertTrue(host.call(SEAMLESS, "getTextTracks", args("playerId", second)).notImplemented);
  }

  @Test
  public void createsPlatformViewPlayersFromEachKindOfUriAndTheirView() {
    String hls = "https://cdn.test/show/master.m3u8";
    track(hls, "", MediaFormat.KEY_MIME, "video/avc", MediaFormat.KEY_WIDTH, 1920,
        MediaFormat.KEY_HEIGHT, 1080, MediaFormat.KEY_DURATION, 1_440_000_000L);
    track("rtsp://cam.test/live", "", MediaFormat.KEY_MIME, "video/hevc", MediaFormat.KEY_WIDTH, 640,
        MediaFormat.KEY_HEIGHT, 480, MediaFormat.KEY_DURATION, 5_000_000L);
    // The HLS hint, headers and user agent travel with the remote uri; the assertions only check
    // that the player still initializes from the registered track.
    long remote = (Long) ok(HOST, "createForPlatformView", args("uri", hls, "formatHint", "HLS",
        "httpHeaders", args("Referer", "https://site.test/"), "userAgent", "AnimeApp/1.0"));
    long asset = create(MOVIE);
    long rtsp = create("rtsp://cam.test/live");
    // MediaFormat durations are in microseconds and the initialized event carries milliseconds:
    // 1_440_000_000 µs becomes 1_440_000, and MOVIE's 10_000_000 µs becomes 10_000.
    assertEquals(1_440_000L, last(EVENTS + remote, "initialized").get("duration"));
    assertEquals(1920, last(EVENTS + remote, "initialized").get("width"));
    assertEquals(1080, last(EVENTS + remote, "initialized").get("height"));
    assertEquals(10_000L, last(EVENTS + asset, "initialized").get("duration"));
    assertEquals(640, last(EVENTS + rtsp, "initialized").get("width"));
    assertEquals(480, last(EVENTS + rtsp, "initialized").get("height"));

    ViewGroup view = (ViewGroup) showView(asset, false).getView();
    // The platform view holds the video SurfaceView first and the DanmakuView second, so the
    // DanmakuView is drawn over the video.
    assertEquals(2, view.getChildCount());
    assertEquals(SurfaceView.class, view.getChildAt(0).getClass());
    assertTrue("danmaku over the video", view.getChildAt(1) instanceof DanmakuView);
  }

  @Test
  public void textureViewPlayerGetsPlayerAndTextureIdsAndReleasesOnDispose() {
    // This platform-view player takes id 1 and no texture, so the texture player below gets player
    // id 2 and FlutterHost's first texture id, 1.
    create(MOVIE);
    Map<?, ?> ids = (Map<?, ?>) ok(HOST, "createForTextureView", args("uri", MOVIE));
    assertEquals(2L, ids.get("playerId"));
    assertEquals(1L, ids.get("textureId"));
    assertEquals(1280, last(EVENTS + 2, "initialized").get("width"));
    // The texture's surface is set from the start, so its first frame is already rendered.
    ok(SEAMLESS, "enableFirstFrameReporting", args("playerId", 2));
    // onFirstFrameRendered goes out on the seamless channel, carrying the player id as a Long.
    assertEquals(2L, last(SEAMLESS, "onFirstFrameRendered").get("playerId"));
    // After dispose the player's channel has no handler left.
    ok(HOST, "dispose", args("playerId", 2));
    assertTrue(host.call(PLAYER + 2, "play", null).notImplemented);
  }

  @Test
  public void perPlayerApiDrivesPlaybackAndEventsReachDart() {
    String clip = "asset:///flutter_assets/clip.mp4";
    track(clip, "", MediaFormat.KEY_MIME, "video/avc", MediaFormat.KEY_WIDTH, 320,
        MediaFormat.KEY_HEIGHT, 240, MediaFormat.KEY_DURATION, 2_000_000L);
    long id = create(clip);
    String p = PLAYER + id;
    // play at once sends isPlayingStateUpdate true on the player's event channel.
    ok(p, "play", null);
    assertEquals(true, last(EVENTS + id, "isPlayingStateUpdate").get("isPlaying"));
    idle(500);
    // 500 ms idled at speed 1 gives position 500.
    assertEquals(500L, ok(p, "getCurrentPosition", null));
    ok(p, "setPlaybackSpeed", args("speed", 2.0));
    idle(250);
    // 250 ms at speed 2 adds 500 more: 500 + 500 = 1000.
    assertEquals(1000L, ok(p, "getCurrentPosition", null));
    ok(p, "seekTo", args("position", 200));
    ok(p, "pause", null);
    assertEquals(false, last(EVENTS + id, "isPlayingStateUpdate").get("isPlaying"));
    idle(500);
    // While paused, idling leaves the sought 200 ms unchanged.
    assertEquals(200L, ok(p, "getCurrentPosition", null));
    ok(p, "setVolume", args("volume", 0.5));
    ok(p, "setLooping", args("looping", true));
    ok(p, "play", null);
    idle(1000); // at speed 2: 200 + 2000 ms, past the end and round to 200 again

    // While looping, passing the 2000 ms end sends no completed event.
    assertTrue(host.sent(EVENTS + id, "completed").isEmpty());
    assertEquals(200L, ok(p, "getCurrentPosition", null));
    ok(p, "setLooping", args("looping", false));
    // Without looping, 1000 ms at speed 2 runs from 200 past the 2000 ms end, which gives exactly
    // one completed event and a paused state.
    idle(1000);
    assertEquals(1, host.sent(EVENTS + id, "completed").size());
    assertEquals(false, last(EVENTS + id, "isPlayingStateUpdate").get("isPlaying"));

    // No track is registered for this uri, so the player fails: an error event names the uri and
    // no initialized event is sent.
    long broken = create("https://cdn.test/nothing.mp4");
    assertTrue(String.valueOf(last(EVENTS + broken, "error").get("message")).contains("nothing.mp4"));
    assertTrue(host.sent(EVENTS + broken, "initialized").isEmpty());
  }

  @Test
  public void disposeMessagesMixWithOthersAndAssetKeys() {
    // With no players at all the error message says so; once one exists, an unknown id gets the
    // shorter message.
    FlutterHost.Reply none = host.call(HOST, "dispose", args("playerId", 7));
    assertEquals("No player found with playerId <7> and no active players created by the plugin.",
        none.errorMessage);
    long id = create(MOVIE);
    assertEquals("No player found with playerId <7>",
        host.call(HOST, "dispose", args("playerId", 7)).errorMessage);
    ok(HOST, "dispose", args("playerId", id));
    assertTrue(host.call(PLAYER + id, "play", null).notImplemented);

    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    ok(HOST, "setMixWithOthers", args("mixWithOthers", true));
    ok(PLAYER + create(MOVIE), "play", null);
    // With mixWithOthers on, play requests no audio focus; once it is turned off, the next
    // player's play does request it.
    assertNull(shadowOf(audio).getLastAudioFocusRequest());
    ok(HOST, "setMixWithOthers", args("mixWithOthers", false));
    ok(PLAYER + create(MOVIE), "play", null);
    assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

    // Asset keys get the flutter_assets prefix, and a package name adds packages/<name>/ in front
    // of the asset path.
    assertEquals("flutter_assets/videos/a.mp4",
        ok(HOST, "getLookupKeyForAsset", args("asset", "videos/a.mp4")));
    assertEquals("flutter_assets/packages/clips/videos/a.mp4",
        ok(HOST, "getLookupKeyForAsset", args("asset", "videos/a.mp4", "packageName", "clips")));
  }

  @Test
  public void setMediaUrlSwitchesTheSamePlayerFromItsPosition() {
    String next = "asset:///flutter_assets/next.mp4";
    track(next, "", MediaFormat.KEY_MIME, "video/avc", MediaFormat.KEY_WIDTH, 1280,
        MediaFormat.KEY_HEIGHT, 720, MediaFormat.KEY_DURATION, 10_000_000L);
    // next has a single French text track, so the switch shows in getTextTracks.
    track(next, "", MediaFormat.KEY_MIME, "text/vtt", MediaFormat.KEY_LANGUAGE, "fr");
    long id = create(MOVIE);
    ok(PLAYER + id, "play", null);
    idle(1000);
    // The switch happens after 1000 ms of play.
    ok(SEAMLESS, "setMediaUrl", args("playerId", id, "url", next));
    idle(500);
    List<?> text = (List<?>) ok(SEAMLESS, "getTextTracks", args("playerId", id));
    assertEquals(1, text.size());
    assertEquals("fr", ((Map<?, ?>) text.get(0)).get("language"));
    // The position carries over: 1000 ms before the switch plus 500 after gives 1500, and the
    // switch sends no second initialized event.
    assertEquals(1500L, ok(PLAYER + id, "getCurrentPosition", null));
    assertEquals(1, host.sent(EVENTS + id, "initialized").size());

    // A missing url gives error code ARG; an unknown player id gives NO_PLAYER.
    assertEquals("ARG", host.call(SEAMLESS, "setMediaUrl", args("playerId", id)).errorCode);
    assertEquals("NO_PLAYER", host.call(SEAMLESS, "setMediaUrl", args("playerId", 9, "url", next)).errorCode);
  }

  @Test
  public void tracksAreListedAndTheirChangesReported() {
    long id = create(MOVIE);
    List<?> text = (List<?>) ok(SEAMLESS, "getTextTracks", args("playerId", id));
    // Sorted through a TreeMap so the string has a fixed order: the en track is the second text
    // track (ordinal 1), sits in group 3 and is not selected.
    assertEquals("{groupIndex=3, id=4, label=null, language=en, mimeType=application/x-subrip, "
        + "ordinal=1, selected=false, trackIndex=0}", new TreeMap<>((Map<?, ?>) text.get(1)).toString());
    assertEquals(2, ((Map<?, ?>) text.get(0)).get("groupIndex"));
    List<?> audio = (List<?>) ok(SEAMLESS, "getAudioTracksFull", args("playerId", id));
    // The audio track starts selected and its format fields reach Dart under these keys; it was
    // registered without a track id, so id is null.
    assertEquals("{bitrate=128000, channelCount=2, groupIndex=1, id=null, label=null, language=ja, "
        + "mimeType=audio/mp4a-latm, sampleRate=48000, selected=true, trackIndex=0}",
        new TreeMap<>((Map<?, ?>) audio.get(0)).toString());

    // Reporting is enabled first; selecting group 3's track then sends onTracksChanged with the
    // full lists and the en track selected.
    ok(SEAMLESS, "enableTracksReporting", args("playerId", id));
    ok(SEAMLESS, "selectTextTrack", args("playerId", id, "groupIndex", 3, "trackIndex", 0));
    Map<?, ?> change = last(SEAMLESS, "onTracksChanged");
    assertEquals(id, change.get("playerId"));
    assertEquals(true, ((Map<?, ?>) ((List<?>) change.get("textTracks")).get(1)).get("selected"));
    assertEquals(1, ((List<?>) change.get("audioTracks")).size());
  }

  @Test
  public void firstFrameIsReportedOnceTheViewHasItsSurface() {
    long id = create(MOVIE);
    ok(SEAMLESS, "enableFirstFrameReporting", args("playerId", id));
    // A view whose surface was never created does not count, so no first frame is reported until
    // showView fires surfaceCreated.
    showView(id, false);
    assertTrue(host.sent(SEAMLESS, "onFirstFrameRendered").isEmpty());
    showView(id, true);
    assertEquals(id, last(SEAMLESS, "onFirstFrameRendered").get("playerId"));
  }

  @Test
  public void videoColorLabelNamesTheHdrKind() {
    // Each case gives a file name, a video MIME type, a color transfer value and the expected
    // label, which is null in the last case.
    Object[][] cases = {
      {"hdr10.mp4", "video/hevc", 6, "HDR10"},
      {"hlg.mp4", "video/hevc", 7, "HLG"},
      {"dv.mp4", "video/dolby-vision", 6, "杜比视界"},
      {"sdr.mp4", "video/avc", 3, null},
    };
    for (Object[] c : cases) {
      String uri = "asset:///flutter_assets/" + c[0];
      track(uri, "", MediaFormat.KEY_MIME, c[1], MediaFormat.KEY_COLOR_TRANSFER, c[2],
          MediaFormat.KEY_WIDTH, 3840, MediaFormat.KEY_HEIGHT, 2160);
      assertEquals(c[3], ok(SEAMLESS, "getVideoColorLabel", args("playerId", create(uri))));
    }
  }

  @Test
  public void selectTextTrackReportsItsCuesAndWithoutIndicesTurnsTextOff() {
    long id = create(MOVIE);
    // Group 2 is the zh text track, and its sample text comes back as the cue text.
    ok(SEAMLESS, "selectTextTrack", args("playerId", id, "groupIndex", 2, "trackIndex", 0));
    assertEquals("你好", last(SEAMLESS, "onCues").get("text"));
    assertEquals(id, last(SEAMLESS, "onCues").get("playerId"));
    // Without indices, text is turned off: onCues carries empty text and no text track is left
    // selected.
    ok(SEAMLESS, "selectTextTrack", args("playerId", id));
    assertEquals("", last(SEAMLESS, "onCues").get("text"));
    for (Object track : (List<?>) ok(SEAMLESS, "getTextTracks", args("playerId", id))) {
      assertEquals(false, ((Map<?, ?>) track).get("selected"));
    }
  }

  @Test
  public void danmakuIsQueuedCoalescedAndReplayedOnTheViewThenAppliedDirectly() {
    long id = create(MOVIE);
    // Coalescing moves the last dmSetEnabled behind the dmShoot, so the shot finds danmaku on.
    ok(SEAMLESS, "dmSetEnabled", args("playerId", id, "value", false));
    ok(SEAMLESS, "dmSetAlpha", args("playerId", id, "value", 0.2));
    ok(SEAMLESS, "dmShoot", args("playerId", id, "text", "first"));
    ok(SEAMLESS, "dmShoot", args("playerId", id, "text", "second"));
    ok(SEAMLESS, "dmSetEnabled", args("playerId", id, "value", true));
    ok(SEAMLESS, "dmSetAlpha", args("playerId", id, "value", 0.5));
    PlatformView view = showView(id, false);
    DanmakuView dm = (DanmakuView) ((ViewGroup) view.getView()).getChildAt(1);
    // Both shots reached the new view in order, and alpha took the last queued value: 0.5 × 255 =
    // 127.5, stored as 127.
    assertEquals(List.of("first", "second"), ReflectionHelpers.getField(dm, "pendingShootText"));
    assertEquals(127, (int) ReflectionHelpers.getField(dm, "alphaInt"));

    // With a view shown, calls apply at once: 1.0 gives 255.
    ok(SEAMLESS, "dmSetAlpha", args("playerId", id, "value", 1.0));
    assertEquals(255, (int) ReflectionHelpers.getField(dm, "alphaInt"));
    // An unknown dm call still answers success.
    ok(SEAMLESS, "dmNoSuchCall", args("playerId", id));

    // Once the view is gone, calls queue again for the next view.
    view.dispose();
    ok(SEAMLESS, "dmSetAlpha", args("playerId", id, "value", 0.0));
    // The disposed view keeps 255; the 0.0 waits for the next view, which shows 0.
    assertEquals(255, (int) ReflectionHelpers.getField(dm, "alphaInt"));
    DanmakuView next = (DanmakuView) ((ViewGroup) showView(id, false).getView()).getChildAt(1);
    assertEquals(0, (int) ReflectionHelpers.getField(next, "alphaInt"));
  }

  @Test
  public void bottomDanmakuTakesTheFreeRowNearestTheBottomEdge() throws InterruptedException {
    long id = create(MOVIE);
    DanmakuView dm = (DanmakuView) ((ViewGroup) showView(id, false).getView()).getChildAt(1);
    // The test calls the surface callbacks itself, so the view has a 1280x720 surface to draw on.
    dm.surfaceCreated(dm.getHolder());
    dm.surfaceChanged(dm.getHolder(), 0, 1280, 720);
    // Both items have the same time and type, so they need rows at the same moment.
    ok(SEAMLESS, "dmSetData", args("playerId", id, "items", List.of(
        args("content", "底部一", "time", 0.0, "color", -1, "type", 4),
        args("content", "底部二", "time", 0.0, "color", -1, "type", 4))));
    ok(SEAMLESS, "dmSetPlaying", args("playerId", id, "value", true));
    // engine.active is read by reflection; the loop idles the main looper and also sleeps in real
    // time, for up to 5 s, until two items are active.
    List<?> active = ReflectionHelpers.getField(ReflectionHelpers.getField(dm, "engine"), "active");
    long deadline = System.currentTimeMillis() + 5000;
    while (active.size() < 2 && System.currentTimeMillis() < deadline) {
      idle(16);
      Thread.sleep(5);
    }
    assertEquals(2, active.size());
    // The first item takes track 0 and the second takes the next free one, 1.
    assertEquals(0, (int) ReflectionHelpers.getField(active.get(0), "track"));
    assertEquals(1, (int) ReflectionHelpers.getField(active.get(1), "track"));
  }

  @Test
  public void unknownMethodsAreNotImplementedAndUnknownPlayersAnswered() {
    long id = create(MOVIE);
    // Unknown method names answer notImplemented on all three channels.
    assertTrue(host.call(SEAMLESS, "noSuchMethod", args("playerId", id)).notImplemented);
    assertTrue(host.call(HOST, "noSuchMethod", null).notImplemented);
    assertTrue(host.call(PLAYER + id, "noSuchMethod", null).notImplemented);
    for (String method : new String[] {"enableTracksReporting", "enableFirstFrameReporting",
        "getVideoColorLabel", "getTextTracks", "getAudioTracksFull", "selectTextTrack"}) {
      // Each of these player-bound calls answers with error code NO_PLAYER for an id that has no
      // player.
      FlutterHost.Reply reply = host.call(SEAMLESS, method, args("playerId", 99));
      assertEquals(method, "NO_PLAYER", reply.errorCode);
    }
    // Danmaku for a player that is gone is dropped, and still succeeds.
    ok(SEAMLESS, "dmShoot", args("playerId", 99, "text", "lost"));
  }

  @Test
  public void formatHintsGiveTheMediaItemItsMimeType() {
    // Each streaming format hint maps to the MIME type set on the media item; UNKNOWN sets none.
    Object[][] cases = {
      {VideoAsset.StreamingFormat.SMOOTH, "application/vnd.ms-sstr+xml"},
      {VideoAsset.StreamingFormat.DYNAMIC_ADAPTIVE, "application/dash+xml"},
      {VideoAsset.StreamingFormat.HTTP_LIVE, "application/x-mpegURL"},
      {VideoAsset.StreamingFormat.UNKNOWN, null},
    };
    for (Object[] c : cases) {
      VideoAsset asset = VideoAsset.fromRemoteUrl("https://cdn.test/v",
          (VideoAsset.StreamingFormat) c[0], Map.of(), null);
      assertEquals(c[1], asset.getMediaItem().localConfiguration.mimeType);
    }
    // Asset urls get no MIME type either.
    assertNull(VideoAsset.fromAssetUrl(MOVIE).getMediaItem().localConfiguration.mimeType);
  }
}
