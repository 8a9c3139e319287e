// Stand-in for media3's DefaultHttpDataSource: HTTP(S) with request headers and a user agent.
package androidx.media3.datasource;

import android.media.MediaExtractor;
import android.net.Uri;
import androidx.annotation.Nullable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
  private DefaultHttpDataSource() {}

  public static final class Factory implements DataSource.Factory {
    private final Map<String, String> defaultRequestProperties = new HashMap<>();
    @Nullable private String userAgent;

    /** MediaExtractor follows redirects by itself, across protocols too. */
    public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
      // The argument is ignored here; in media3 it decides whether redirects between HTTP and
      // HTTPS are followed.
      return this;
    }

    public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
      this.defaultRequestProperties.clear();
      this.defaultRequestProperties.putAll(defaultRequestProperties);
      return this;
    }

    public Factory setUserAgent(@Nullable String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    @Override
    public void setExtractorDataSource(MediaExtractor extractor, Uri uri) throws IOException {
      Map<String, String> headers = new HashMap<>(defaultRequestProperties);
      if (userAgent != null) headers.put("User-Agent", userAgent);
      extractor.setDataSource(uri.toString(), headers);
    }
  }
}
