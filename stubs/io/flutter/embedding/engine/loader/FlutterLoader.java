// Stand-in for the Flutter engine's FlutterLoader: asset lookup keys under flutter_assets.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
  private static final String ASSETS_DIR = "flutter_assets";

  public String getLookupKeyForAsset(String asset) {
    return ASSETS_DIR + "/" + asset;
  }

  public String getLookupKeyForAsset(String asset, String packageName) {
    return getLookupKeyForAsset("packages/" + packageName + "/" + asset);
  }
}
