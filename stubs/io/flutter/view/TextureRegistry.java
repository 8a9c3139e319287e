// Stand-in for the Flutter engine's TextureRegistry: surfaces that Flutter shows as textures.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
  SurfaceProducer createSurfaceProducer();

  interface SurfaceProducer {
    long id();

    Surface getSurface();

    void release();
  }
}
