// Stand-in for the Flutter engine's io.flutter.Log: hands on to android.util.Log.
package io.flutter;

public final class Log {
  private Log() {}

  public static void d(String tag, String message) {
    android.util.Log.d(tag, message);
  }

  public static void e(String tag, String message, Throwable tr) {
    android.util.Log.e(tag, message, tr);
  }

  public static void wtf(String tag, String message) {
    android.util.Log.wtf(tag, message);
  }
}
