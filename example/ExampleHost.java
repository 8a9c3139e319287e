// The example host: does the Flutter engine's part and no more. Under Robolectric (the Android
// host) it attaches both plugins to one binding, reads a script of calls as Dart would send them
// and prints every reply and every call the plugins send back to Dart, one JSON object a line.
// Run: mvn -q -Pexample test -Dscript=example/demo.jsonl

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.belmevia.sxwl_ads_plugin.SxwlAdsPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;
import io.flutter.view.TextureRegistry;
import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs under Robolectric, so the Application, activities, main Looper, SurfaceView and
 * MediaExtractor shadows exist.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  /**
   * The activity stack, with the top first. The main activity sits at the bottom.
   * launchStartedActivities pushes each started activity, a "back" step pops it, and "view" steps
   * build on the top one.
   */
  private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
  /**
   * Each platform view that a "view" step creates is kept here for the rest of the run.
   */
  private final List<PlatformView> views = new ArrayList<>();
  /**
   * Texture ids start at 1 and go up by one per surface request. The same value is passed to the
   * SurfaceTexture constructor.
   */
  private long nextTextureId = 1;
  /**
   * Platform view ids also start at 1 and go up by one per "view" step.
   */
  private int nextViewId = 1;

  @Test
  public void run() throws Exception {
    String script = System.getProperty("script", "example/demo.jsonl");
    Application app = RuntimeEnvironment.getApplication();
    // The callback given to the messenger receives what the plugins send toward Dart. It prints
    // each item as a toDart line, with the arguments wrapped by JSONObject.wrap.
    BinaryMessenger messenger =
        new BinaryMessenger(
            (channel, method, arguments) ->
                print(
                    json(
                        "toDart",
                        json("channel", channel, "method", method, "args", JSONObject.wrap(arguments)))));
    // Each surface request builds a new SurfaceTexture and Surface under the next id; release()
    // frees the Surface first, then the texture.
    TextureRegistry textures =
        () -> {
          final long id = nextTextureId++;
          final SurfaceTexture texture = new SurfaceTexture((int) id);
          final Surface surface = new Surface(texture);
          return new TextureRegistry.SurfaceProducer() {
            @Override
            public long id() {
              return id;
            }

            @Override
            public Surface getSurface() {
              return surface;
            }

            @Override
            public void release() {
              surface.release();
              texture.release();
            }
          };
        };
    PlatformViewRegistry viewRegistry = new PlatformViewRegistry();
    // Both plugins share this one binding, so they see the same messenger, texture registry and
    // view registry.
    FlutterPlugin.FlutterPluginBinding binding =
        new FlutterPlugin.FlutterPluginBinding(app, messenger, textures, viewRegistry);

    ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
    activities.push(main);
    VideoPlayerPlugin videoPlayer = new VideoPlayerPlugin();
    SxwlAdsPlugin ads = new SxwlAdsPlugin();
    // Both plugins attach to the engine before the ads plugin gets the activity. SxwlAdsPlugin
    // builds its reward ad only when it already holds an engine binding.
    videoPlayer.onAttachedToEngine(binding);
    ads.onAttachedToEngine(binding);
    // The activity binding is a method reference that returns the main activity whenever it is
    // asked.
    ads.onAttachedToActivity(main::get);

    try (BufferedReader in =
        new BufferedReader(new FileReader(script, StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        JSONObject step = new JSONObject(line);
        // A step with "channel" is a method call to the plugins. Any other step must have a "host"
        // key naming a host step.
        if (step.has("channel")) {
          call(messenger, step);
        } else {
          host(step, viewRegistry);
        }
        // Activities started during the step are launched right after it, so the next step already
        // sees them on the stack.
        launchStartedActivities();
      }
    }

    // Teardown runs in the reverse order of attach; the final idle runs whatever the detach calls
    // posted to the main looper.
    ads.onDetachedFromActivity();
    ads.onDetachedFromEngine(binding);
    videoPlayer.onDetachedFromEngine(binding);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void call(BinaryMessenger messenger, JSONObject step) throws Exception {
    String channel = step.getString("channel");
    String method = step.getString("method");
    final JSONObject reply = new JSONObject();
    reply.put("channel", channel);
    reply.put("method", method);
    // A one-element array lets the anonymous Result flag the reply. Both sides take its lock, so a
    // reply given off the test thread is still seen by the wait loop.
    final boolean[] done = {false};
    MethodChannel.Result result =
        new MethodChannel.Result() {
          @Override
          public void success(Object value) {
            put("success", JSONObject.wrap(value));
          }

          @Override
          public void error(String code, String message, Object details) {
            put("error", json("code", code, "message", message));
          }

          @Override
          public void notImplemented() {
            put("notImplemented", true);
          }

          // Each Result method ends here: it records its key, sets done and prints the reply line.
          // A second answer on the same Result would print another line carrying both keys.
          private void put(String key, Object value) {
            try {
              reply.put(key, value == null ? JSONObject.NULL : value);
            } catch (Exception e) {
              throw new IllegalStateException(e);
            }
            synchronized (done) {
              done[0] = true;
            }
            print(json("reply", reply));
          }
        };
    // Arguments are converted by fromJson, so the plugin receives Maps, Lists, Integers and Longs.
    Object args = fromJson(step.opt("args"));
    // A false return from send is answered with notImplemented here, so every call step still
    // prints one reply.
    if (!messenger.send(channel, new MethodCall(method, args), result)) {
      result.notImplemented();
    }
    // Each pass advances simulated time by 10 ms and sleeps 5 ms of real time, so replies posted
    // to the main looper and replies from other threads can both arrive. The limit is 10 s of wall
    // time, so there are at most about 2000 passes, or roughly 20 s of simulated time, before
    // noReply is printed.
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      synchronized (done) {
        if (done[0]) break;
      }
      if (System.currentTimeMillis() > deadline) {
        reply.put("noReply", true);
        print(json("reply", reply));
        break;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(5);
    }
    // Runs whatever the reply left posted before the next step begins.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void host(JSONObject step, PlatformViewRegistry viewRegistry) throws Exception {
    switch (step.getString("host")) {
      case "view":
        {
          Map<String, Object> args = new HashMap<>();
          // playerId is required; it is the only creation argument the view factory receives.
          args.put("playerId", step.getInt("playerId"));
          Activity activity = activities.peek().get();
          PlatformView view =
              viewRegistry
                  .getFactory("plugins.flutter.dev/video_player_android")
                  .create(activity, nextViewId++, args);
          views.add(view);
          FrameLayout root = new FrameLayout(activity);
          root.addView(
              view.getView(),
              new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          activity.setContentView(root);
          // The layout uses a fixed 1280x720 size, so the view has real dimensions before its
          // surfaces are created.
          root.measure(
              View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
          root.layout(0, 0, 1280, 720);
          createSurfaces(view.getView(), 1280, 720);
          shadowOf(Looper.getMainLooper()).idle();
          break;
        }
      case "media":
        media(step);
        break;
      case "wait":
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step.getLong("ms")));
        break;
      case "back":
        {
          // A "back" step with only the main activity left does nothing. Otherwise the top
          // activity is finished and driven through pause, stop and destroy, and the one below is
          // resumed.
          if (activities.size() > 1) {
            ActivityController<? extends Activity> top = activities.pop();
            top.get().finish();
            top.pause().stop().destroy();
            activities.peek().resume();
          }
          shadowOf(Looper.getMainLooper()).idle();
          break;
        }
      default:
        throw new IllegalArgumentException("unknown host step: " + step);
    }
  }

  /** Gives each SurfaceView of a laid-out view its surface, as Android's window would. */
  private static void createSurfaces(View view, int width, int height) {
    // Each registered callback gets surfaceCreated, then surfaceChanged with RGBA_8888 and the
    // given size. ViewGroups are walked recursively, and all other views are left alone.
    if (view instanceof SurfaceView) {
      ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
      for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
      holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        createSurfaces(group.getChildAt(i), width, height);
      }
    }
  }

  /** Registers what the device's media parser finds at a URI: its tracks and their samples. */
  static void media(JSONObject step) throws Exception {
    JSONArray tracks = step.getJSONArray("tracks");
    // Tracks are added to this URI's data source in array order.
    DataSource source = DataSource.toDataSource(step.getString("uri"));
    for (int i = 0; i < tracks.length(); i++) {
      JSONObject track = tracks.getJSONObject(i);
      MediaFormat format = new MediaFormat();
      // A track has sample bytes only when it has a "text" key; otherwise its sample is empty.
      byte[] text = new byte[0];
      for (Iterator<String> keys = track.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = track.get(key);
        if ("text".equals(key)) {
          text = track.getString(key).getBytes(StandardCharsets.UTF_8);
        } else if ("durationUs".equals(key)) {
          format.setLong(key, track.getLong(key));
        } else if (value instanceof Number) {
          format.setInteger(key, ((Number) value).intValue());
        } else {
          format.setString(key, String.valueOf(value));
        }
      }
      ShadowMediaExtractor.addTrack(source, format, text);
    }
  }

  /** Launches each activity the code started, as Android would. */
  @SuppressWarnings("unchecked")
  private void launchStartedActivities() throws Exception {
    // Drains every pending started intent. For each one, the current top is paused and an activity
    // of the intent's component class is set up and pushed. The intent must therefore name its
    // component.
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
        != null) {
      Class<? extends Activity> type =
          (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      activities.peek().pause();
      activities.push(Robolectric.buildActivity(type, intent).setup());
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** JSON as Flutter's standard codec hands it to Java. */
  private static Object fromJson(Object value) throws Exception {
    // JSON null becomes Java null. Objects become HashMaps and arrays become ArrayLists, converted
    // recursively.
    if (value == null || value == JSONObject.NULL) return null;
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(object.get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
      return list;
    }
    // Whole numbers become an Integer when they fit and a Long otherwise: 42 gives Integer 42,
    // while 3_000_000_000 stays a Long. Doubles, strings and booleans pass through unchanged.
    if (value instanceof Number && !(value instanceof Double)) {
      long l = ((Number) value).longValue();
      if (l == (int) l) return (int) l;
      return l;
    }
    return value;
  }

  /** A JSON object of alternating keys and values, null values kept as JSON null. */
  private static JSONObject json(Object... keysAndValues) {
    JSONObject object = new JSONObject();
    try {
      // Keys sit at even positions and must be Strings; an odd number of arguments throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < keysAndValues.length; i += 2) {
        Object value = keysAndValues[i + 1];
        object.put((String) keysAndValues[i], value == null ? JSONObject.NULL : value);
      }
    } catch (org.json.JSONException e) {
      throw new IllegalStateException(e);
    }
    return object;
  }

  /**
   * Synchronized so lines printed from reply and messenger callbacks on different threads never
   * interleave. The replace undoes org.json's "\/" escaping.
   */
  private static synchronized void print(JSONObject line) {
    System.out.println(line.toString().replace("\\/", "/"));
  }
}
