// Stand-in for the Flutter engine's FlutterPlugin and its binding.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /** What the engine hands a plugin when it attaches. */
  class FlutterPluginBinding {
    private final Context applicationContext;
    private final BinaryMessenger binaryMessenger;
    private final TextureRegistry textureRegistry;
    private final PlatformViewRegistry platformViewRegistry;

    /**
     * Flutter's binding also takes the engine and its assets; this one takes neither, so it offers
     * no getFlutterEngine or getFlutterAssets.
     */
    public FlutterPluginBinding(
        Context applicationContext,
        BinaryMessenger binaryMessenger,
        TextureRegistry textureRegistry,
        PlatformViewRegistry platformViewRegistry) {
      this.applicationContext = applicationContext;
      this.binaryMessenger = binaryMessenger;
      this.textureRegistry = textureRegistry;
      this.platformViewRegistry = platformViewRegistry;
    }

    public Context getApplicationContext() {
      return applicationContext;
    }

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }

    public TextureRegistry getTextureRegistry() {
      return textureRegistry;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
      return platformViewRegistry;
    }
  }
}
