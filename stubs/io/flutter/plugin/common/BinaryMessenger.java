// Stand-in for the Flutter engine's BinaryMessenger: in-process, with no byte codec. Calls from
// Dart reach the handler set on a channel as MethodCalls; what a plugin invokes reaches whoever
// plays Dart.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
  /** Whoever plays Dart: gets every call a plugin invokes. */
  public interface Dart {
    void onInvoke(String channel, String method, Object arguments);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private final Dart dart;

  public BinaryMessenger(Dart dart) {
    this.dart = dart;
  }

  void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  void toDart(String channel, String method, Object arguments) {
    dart.onInvoke(channel, method, arguments);
  }

  /** Delivers a call from Dart; false when no handler is set on that channel. */
  public boolean send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      return false;
    }
    handler.onMethodCall(call, result);
    return true;
  }
}
