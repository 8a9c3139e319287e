// Stand-in for media3's MediaSource: a media item with the data source that reads it.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class MediaSource {
  public final MediaItem mediaItem;
  public final DataSource.Factory dataSourceFactory;

  MediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
  }
}
