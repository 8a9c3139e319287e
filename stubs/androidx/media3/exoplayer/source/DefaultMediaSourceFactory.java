// Stand-in for media3's DefaultMediaSourceFactory: media sources read through one data source.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory {
  private final DataSource.Factory dataSourceFactory;

  public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  public MediaSource createMediaSource(MediaItem mediaItem) {
    return new MediaSource(mediaItem, dataSourceFactory);
  }
}
