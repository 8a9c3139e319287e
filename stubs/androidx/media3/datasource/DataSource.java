// Stand-in for media3's DataSource: how media bytes are read; here handed on to MediaExtractor.
package androidx.media3.datasource;

import android.media.MediaExtractor;
import android.net.Uri;
import java.io.IOException;

public interface DataSource {
  interface Factory {
    /** Points the extractor at uri, read the way this kind of data source reads it. */
    void setExtractorDataSource(MediaExtractor extractor, Uri uri) throws IOException;
  }
}
