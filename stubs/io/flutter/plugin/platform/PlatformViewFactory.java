// Stand-in for the Flutter engine's PlatformViewFactory; creation arguments arrive as Dart sent
// them, so no codec is taken.
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
  public abstract PlatformView create(Context context, int viewId, Object args);
}
