/*
 * Plays the Flutter engine and the Dart side for tests. It builds one plugin binding from a
 * recording messenger, a platform view registry and a texture registry. The call method sends a
 * method call and pumps the main looper until the plugin answers. Every call a plugin sends toward
 * Dart is kept in order, and sent filters that record by channel and method.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;

/** Plays the engine and Dart for tests: one binding, calls in, and what the plugins send out. */
public final class FlutterHost {
  /** A call a plugin sent to Dart. */
  public static final class ToDart {
    public final String channel;
    public final String method;
    public final Object args;

    ToDart(String channel, String method, Object args) {
      this.channel = channel;
      this.method = method;
      this.args = args;
    }
  }

  /** A reply from a plugin: success value, error code and message, or notImplemented. */
  public static final class Reply {
    /**
     * done is set by whichever result method ran; call returns the reply even if done is still
     * false when the wait ends.
     */
    public boolean done;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;
  }

  /**
   * Synchronized because plugins may send from other threads; sent still takes the list's lock to
   * iterate it.
   */
  public final List<ToDart> toDart = Collections.synchronizedList(new ArrayList<>());
  /**
   * Every call a plugin sends toward Dart is recorded here.
   */
  public final BinaryMessenger messenger =
      new BinaryMessenger((channel, method, args) -> toDart.add(new ToDart(channel, method, args)));
  public final PlatformViewRegistry viewRegistry = new PlatformViewRegistry();
  /**
   * Texture ids start at 1 and rise by one for each producer created, which the texture-view test
   * expects.
   */
  private long nextTextureId = 1;
  public final TextureRegistry textures =
      () -> {
        final long id = nextTextureId++;
        // Each producer owns a SurfaceTexture and a Surface over it, and release frees both.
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
  /**
   * The single binding handed to plugins, sharing this host's messenger, textures and view
   * registry.
   */
  public final FlutterPlugin.FlutterPluginBinding binding =
      new FlutterPlugin.FlutterPluginBinding(
          RuntimeEnvironment.getApplication(), messenger, textures, viewRegistry);

  /** Sends a call as Dart would and runs the main looper until the reply, 10 s at most. */
  public Reply call(String channel, String method, Object args) {
    final Reply reply = new Reply();
    MethodChannel.Result result =
        new MethodChannel.Result() {
          @Override
          public void success(Object value) {
            // Result methods may run off the test thread, so fields are written under the reply's
            // lock, and the wait loop reads them under the same lock.
            synchronized (reply) {
              reply.value = value;
              reply.done = true;
            }
          }

          @Override
          public void error(String code, String message, Object details) {
            synchronized (reply) {
              reply.errorCode = code;
              reply.errorMessage = message;
              reply.done = true;
            }
          }

          @Override
          public void notImplemented() {
            synchronized (reply) {
              reply.notImplemented = true;
              reply.done = true;
            }
          }
        };
    // send returns false when no handler is registered for the channel, and that case is answered
    // as notImplemented.
    if (!messenger.send(channel, new MethodCall(method, args), result)) {
      result.notImplemented();
    }
    // Waits up to 10 s of real time; each round advances the main looper by 10 ms of fake time and
    // sleeps 5 ms so work on other threads can finish.
    long deadline = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < deadline) {
      synchronized (reply) {
        if (reply.done) break;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    // One last idle runs tasks posted while the reply was produced, so their outgoing calls are
    // recorded before the caller checks sent.
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  /** The calls sent to Dart on a channel with a method, in order. */
  public List<ToDart> sent(String channel, String method) {
    List<ToDart> out = new ArrayList<>();
    // Iterating a synchronized list needs its own lock held.
    synchronized (toDart) {
      for (ToDart c : toDart) {
        if (c.channel.equals(channel) && c.method.equals(method)) out.add(c);
      }
    }
    return out;
  }

  /** A map of alternating keys and values, as Dart's arguments arrive. */
  public static Map<String, Object> args(Object... keysAndValues) {
    // Keys are cast to String; an odd count throws, and a repeated key keeps its last value.
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }
}
