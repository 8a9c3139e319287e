// The controller example: makes ExoPlayerController on a Robolectric activity, registers the media
// of a JSON file (with the example host's `media` step), plays its PlaybackEntity from its start
// position, selects an episode, applies subtitles, toggles them, goes back to the first episode,
// pauses, plays, seeks, speeds up to the end, plays a local file and releases; it prints each call
// and every listener call, one JSON object a line.
// Run: mvn -q -Pexample test -Dtest=ControllerExample -Dentity=example/controller.json

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;
import com.pelbelor.anime_app.detail.player.ExoPlayerController;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import model.Episode;
import model.PlaybackEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric's test runner, so the Activity, Looper and Display shadows that run() and
 * state() rely on are in place.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerExample {
  /**
   * A field rather than a local so that state() can read it between steps; run() assigns it once,
   * before the first state() call.
   */
  private ExoPlayerController controller;

  @Test
  public void run() throws Exception {
    // The -Dentity system property picks the input JSON; without it, the default path is resolved
    // against the working directory.
    String file = System.getProperty("entity", "example/controller.json");
    JSONObject in =
        new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    // The "media" array is required, since getJSONArray throws when it is missing. Each entry is
    // registered with the shadow media extractor before the controller exists, so every URI the
    // player opens later already has its tracks.
    JSONArray media = in.getJSONArray("media");
    for (int i = 0; i < media.length(); i++) ExampleHost.media(media.getJSONObject(i));

    // setup() drives the activity through create, start and resume, so the controller gets a live
    // activity.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // displayHdr is optional; without it the default display keeps Robolectric's default HDR
    // capabilities.
    JSONArray hdr = in.optJSONArray("displayHdr");
    if (hdr != null) {
      int[] types = new int[hdr.length()];
      for (int i = 0; i < types.length; i++) types[i] = hdrType(hdr.getString(i));
      // The HDR types are set before the controller is constructed. The luminance values are fixed
      // and do not come from the input.
      shadowOf(activity.getWindowManager().getDefaultDisplay())
          .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.05f, types);
    }

    controller = new ExoPlayerController(activity);
    // Every listener is registered before playEntity, so callbacks from the first load are printed
    // too. Each one goes through heard(), which prints a listener line.
    controller.setPlayingListener((ready, playing) -> heard("playing", ready, playing));
    controller.setVideoSizeListener((width, height) -> heard("videoSize", width, height));
    controller.setHdrListener((type, supported) -> heard("hdr", type, supported));
    controller.setEndedListener(() -> heard("ended"));
    // An error is printed as its errorCode and message, and the run goes on to the next step.
    controller.setErrorListener(e -> heard("error", e.errorCode, e.getMessage()));
    controller.setCueListener(text -> heard("cue", text));
    // This SurfaceView is never added to a window or laid out.
    controller.setSurfaceView(new SurfaceView(activity));

    PlaybackEntity entity = entity(in.getJSONObject("entity"));
    // The start position, in ms, defaults to 0.
    long start = in.optLong("start", 0);
    // Each call line is printed before the controller method runs, so any listener lines it
    // triggers appear after it.
    call("playEntity", entity.getEpisodes().size() + " episodes", entity.getIndex(), start);
    controller.playEntity(entity, start);
    // Read back from the controller after playEntity, so the later selectEpisode returns to
    // whatever index playback actually started on.
    int first = controller.getCurrentIndex();
    // Each state(ms) advances simulated time by ms, for example 2_000 for two seconds, then prints
    // one state line.
    state(2_000);

    int select = in.getInt("select");
    call("selectEpisode", select);
    controller.selectEpisode(select);
    state(2_000);

    JSONObject subtitle = in.getJSONObject("subtitle");
    call("applySubtitles", subtitle.getString("url"), subtitle.getString("mime"));
    controller.applySubtitles(subtitle.getString("url"), subtitle.getString("mime"));
    state(2_000);
    call("setSubtitlesEnabled", false);
    controller.setSubtitlesEnabled(false);
    state(1_000);
    call("setSubtitlesEnabled", true);
    controller.setSubtitlesEnabled(true);
    state(1_000);
    // The stand-in shows a subtitle's text whole when it is loaded: the next cue update comes
    // with the next load, here the first episode, which keeps the subtitle.
    call("selectEpisode", first);
    controller.selectEpisode(first);
    state(1_000);

    call("pause");
    controller.pause();
    state(1_000);
    call("play");
    controller.play();
    // The seek target is 4 s before the end; with 3 s of idle at 2x speed, about 6 s of media
    // plays. For example, a duration of 60_000 gives to = 56_000. Math.max turns any duration
    // under 4_000, negative ones included, into 0.
    long to = Math.max(0, controller.getDuration() - 4_000);
    call("seekTo", to);
    controller.seekTo(to);
    call("setPlaybackSpeed", 2.0);
    controller.setPlaybackSpeed(2f);
    state(3_000);

    // With the null fallback, a missing "local" key yields null and the local-file step is
    // skipped.
    String local = in.optString("local", null);
    if (local != null) {
      call("playLocalFile", local, 0);
      controller.playLocalFile(local, 0);
      state(1_000);
    }
    call("release");
    controller.release();
    // With 0 ms no time passes, so only tasks already due run before the final state is printed.
    state(0);
  }

  /**
   * The "episodes" array is required. An episode's missing name or url becomes null, missing
   * headers give an empty map, and a missing index defaults to 0.
   */
  private static PlaybackEntity entity(JSONObject json) throws Exception {
    List<Episode> episodes = new ArrayList<>();
    JSONArray list = json.getJSONArray("episodes");
    for (int i = 0; i < list.length(); i++) {
      JSONObject episode = list.getJSONObject(i);
      episodes.add(new Episode(episode.optString("name", null), episode.optString("url", null)));
    }
    Map<String, String> headers = new HashMap<>();
    JSONObject h = json.optJSONObject("headers");
    if (h != null) {
      for (Iterator<String> keys = h.keys(); keys.hasNext(); ) {
        String key = keys.next();
        headers.put(key, h.getString(key));
      }
    }
    return new PlaybackEntity(episodes, headers, json.optInt("index", 0));
  }

  /**
   * Names match case-sensitively, so "hdr10" falls to the default case and throws.
   */
  private static int hdrType(String name) {
    switch (name) {
      case "DOLBY_VISION":
        return Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION;
      case "HDR10":
        return Display.HdrCapabilities.HDR_TYPE_HDR10;
      case "HLG":
        return Display.HdrCapabilities.HDR_TYPE_HLG;
      case "HDR10_PLUS":
        return Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS;
      default:
        throw new IllegalArgumentException("unknown HDR type: " + name);
    }
  }

  /** Lets the clock run, then prints where the controller is. */
  private void state(long ms) throws Exception {
    // idleFor runs the main-looper tasks that fall due within ms of simulated time, so listener
    // lines from those tasks print before the state line.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    JSONObject state = new JSONObject();
    state.put("index", controller.getCurrentIndex());
    state.put("episodes", new JSONArray(controller.getEpisodeNames()));
    state.put("position", controller.getPosition());
    state.put("duration", controller.getDuration());
    state.put("playing", controller.isPlaying());
    print(new JSONObject().put("state", state));
  }

  private static void call(String method, Object... args) throws Exception {
    print(new JSONObject().put("call", method).put("args", array(args)));
  }

  /**
   * Returns Unit so it can be the body of the Kotlin listener lambdas. A JSONException is rethrown
   * unchecked because those lambdas cannot throw checked exceptions.
   */
  private static Unit heard(String listener, Object... args) {
    try {
      print(new JSONObject().put("listener", listener).put("args", array(args)));
    } catch (org.json.JSONException e) {
      throw new IllegalStateException(e);
    }
    return Unit.INSTANCE;
  }

  private static JSONArray array(Object... values) {
    JSONArray array = new JSONArray();
    // A null value is put as JSONObject.NULL, so it prints as null in its own position.
    for (Object value : values) array.put(value == null ? JSONObject.NULL : value);
    return array;
  }

  private static void print(JSONObject line) {
    // org.json escapes "/" as "\/" when it serializes; the replace undoes that so URIs print as
    // written.
    System.out.println(line.toString().replace("\\/", "/"));
  }
}
