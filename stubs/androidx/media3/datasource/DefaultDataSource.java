// Stand-in for media3's DefaultDataSource: local files, assets, content and other URIs.
package androidx.media3.datasource;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;
import java.io.IOException;

public final class DefaultDataSource {
  private DefaultDataSource() {}

  public static final class Factory implements DataSource.Factory {
    private final Context context;

    public Factory(Context context) {
      this.context = context.getApplicationContext();
    }

    @Override
    public void setExtractorDataSource(MediaExtractor extractor, Uri uri) throws IOException {
      // Here MediaExtractor reads the URI itself, sending no request headers, instead of media3's
      // own data source stack.
      extractor.setDataSource(context, uri, null);
    }
  }
}
