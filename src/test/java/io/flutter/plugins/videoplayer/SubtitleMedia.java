package io.flutter.plugins.videoplayer;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Test media built in code, and a 127.0.0.1 server for it that honours Range requests. */
final class SubtitleMedia {
  static final String SIMPLIFIED = "这是简体中文字幕，我们已经准备好了。谢谢你们的帮助，这里没关系。";
  static final String TRADITIONAL = "這是繁體中文字幕，我們已經準備好了。謝謝你們的幫助，這裡沒關係。";

  /** Serves byte arrays by path; answers Range with 206 and Content-Range; logs what it sent. */
  static final class Server implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Paths starting with this wait for the latch before answering. */
    volatile String slowPath;
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    Server() throws IOException {
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      http.setExecutor(pool);
      http.createContext("/", ex -> {
        String path = ex.getRequestURI().getPath();
        if (slowPath != null && path.startsWith(slowPath)) {
          try {
            release.await(5, TimeUnit.SECONDS);
          } catch (InterruptedException ignored) {
          }
        }
        byte[] body = files.get(path);
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (body == null || path.startsWith("/private/")
            && !"yes".equals(ex.getRequestHeaders().getFirst("X-Auth"))) {
          code = body == null ? 404 : 403;
          body = new byte[0];
        } else if (range != null && range.startsWith("bytes=")) {
          String[] se = range.substring(6).split("-", -1);
          long start = Long.parseLong(se[0]);
          long end = se[1].isEmpty() ? body.length - 1 : Math.min(Long.parseLong(se[1]), body.length - 1);
          if (start >= body.length) {
            code = 416;
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            body = new byte[0];
          } else {
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(body, (int) start, part, 0, part.length);
            body = part;
          }
        }
        log.add(path + " " + range + " " + code + " " + body.length);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
          out.write(body);
        }
      });
      http.start();
    }

    String url(String path) {
      return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    Server put(String path, String text) {
      files.put(path, text.getBytes(StandardCharsets.UTF_8));
      return this;
    }

    /** Bytes sent for a path, over all requests. */
    long sent(String path) {
      long total = 0;
      synchronized (log) {
        for (String line : log) {
          if (line.startsWith(path + " ")) total += Long.parseLong(line.substring(line.lastIndexOf(' ') + 1));
        }
      }
      return total;
    }

    @Override
    public void close() {
      release.countDown();
      http.stop(0);
      pool.shutdownNow();
    }
  }

  /** A URL on 127.0.0.1 that nothing answers. */
  static String deadUrl() throws IOException {
    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      port = socket.getLocalPort();
    }
    return "http://127.0.0.1:" + port + "/gone.mp4";
  }

  static Map<String, Object> track(int group, int index, int ordinal, String id) {
    Map<String, Object> t = new HashMap<>();
    t.put("groupIndex", group);
    t.put("trackIndex", index);
    t.put("ordinal", ordinal);
    t.put("id", id);
    return t;
  }

  static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.write(p, 0, p.length);
    return out.toByteArray();
  }

  static byte[] u32(int... values) {
    ByteBuffer b = ByteBuffer.allocate(values.length * 4);
    for (int v : values) b.putInt(v);
    return b.array();
  }

  static byte[] box(String type, byte[]... payload) {
    byte[] body = cat(payload);
    return cat(u32(8 + body.length), type.getBytes(StandardCharsets.US_ASCII), body);
  }

  /** A tx3g sample: a 16-bit length, then UTF-8 text. */
  static byte[] tx3g(String text) {
    byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
    return cat(new byte[] {(byte) (utf8.length >> 8), (byte) utf8.length}, utf8);
  }

  static byte[] ftyp() {
    return box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), u32(0), "isom".getBytes(StandardCharsets.US_ASCII));
  }

  /** A trak with tkhd (track id) and a handler; stbl children are given (may be empty). */
  static byte[] trak(int trackId, String handler, byte[] stbl) {
    byte[] hdlr = box("hdlr", u32(0, 0), handler.getBytes(StandardCharsets.US_ASCII), u32(0, 0, 0), new byte[1]);
    return box("trak", box("tkhd", u32(0, 0, 0, trackId, 0, 0, 0)),
        box("mdia", hdlr, box("minf", box("stbl", stbl))));
  }

  /** stbl children for one chunk of samples at a file offset, then emptySamples empty ones. */
  static byte[] textTable(long chunkOffset, int emptySamples, byte[]... samples) {
    int[] sizes = new int[samples.length + 3 + emptySamples];
    sizes[0] = 0;
    sizes[1] = 0;
    sizes[2] = samples.length + emptySamples;
    for (int i = 0; i < samples.length; i++) sizes[i + 3] = samples[i].length;
    return cat(
        box("stsd", u32(0, 1), box("tx3g", new byte[8])),
        box("stsc", u32(0, 1, 1, samples.length + emptySamples, 1)),
        box("stsz", u32(sizes)),
        box("stco", u32(0, 1, (int) chunkOffset)));
  }

  /**
   * ftyp, an mdat with one simplified and one traditional cue track (then gap bytes of padding),
   * frees empty free boxes, and a moov at the end holding both tx3g tracks plus a video track;
   * moovPad bytes of free box inside moov make it large.
   */
  static byte[] mp4(int gap, int frees, int moovPad) {
    return mp4(gap, frees, moovPad, 0);
  }

  /** As above; each text track's sample tables also list emptySamples empty samples. */
  static byte[] mp4(int gap, int frees, int moovPad, int emptySamples) {
    byte[][] simp = {tx3g("我们走吧。"), tx3g(SIMPLIFIED)};
    byte[][] trad = {tx3g("我們走吧。"), tx3g(TRADITIONAL)};
    byte[] ftyp = ftyp();
    byte[] samples = cat(cat(simp), cat(trad));
    byte[] mdat = box("mdat", samples, new byte[gap]);
    long simpAt = ftyp.length + 8;
    long tradAt = simpAt + cat(simp).length;
    byte[] moov = box("moov",
        trak(1, "vide", new byte[0]),
        trak(2, "sbtl", textTable(simpAt, emptySamples, simp)),
        trak(3, "text", textTable(tradAt, emptySamples, trad)),
        moovPad > 0 ? box("free", new byte[moovPad]) : new byte[0]);
    return cat(ftyp, mdat, cat(java.util.Collections.nCopies(frees, box("free")).toArray(new byte[0][])), moov);
  }

  /** An fMP4 init segment with text tracks 1 and 2. */
  static byte[] fmp4Init() {
    return cat(ftyp(), box("moov", trak(1, "text", new byte[0]), trak(2, "sbtl", new byte[0])));
  }

  /**
   * A media segment: moof with one trun per track (data offsets into the mdat), then mdat. Track 1
   * gives its size in the trun; track 2 takes it from tfhd's defaults, after a default duration.
   */
  static byte[] fmp4Segment(byte[] track1, byte[] track2) {
    int moofSize = moof(0, track1.length, 0, track2.length).length;
    byte[] moof = moof(moofSize + 8, track1.length, moofSize + 8 + track1.length, track2.length);
    return cat(moof, box("mdat", track1, track2));
  }

  private static byte[] moof(int off1, int size1, int off2, int size2) {
    return box("moof", box("mfhd", u32(0, 1)),
        box("traf", box("tfhd", u32(0, 1)), box("trun", u32(0x201, 1, off1, size1))),
        box("traf", box("tfhd", u32(0x020038, 2, 1000000, size2, 0)), box("trun", u32(0x01, 1, off2))));
  }

  static String vtt(String text) {
    return "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\n" + text + "\n";
  }

  /** A media playlist listing the given segment URIs. */
  static String mediaPlaylist(String map, String... segments) {
    StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n");
    if (map != null) b.append("#EXT-X-MAP:URI=\"").append(map).append("\"\n");
    for (String s : segments) b.append("#EXTINF:6.0,\n").append(s).append('\n');
    return b.append("#EXT-X-ENDLIST\n").toString();
  }

  /** A master playlist with one subtitle rendition per "LANGUAGE|NAME|URI" entry and a variant. */
  static String master(String... renditions) {
    StringBuilder b = new StringBuilder("#EXTM3U\n");
    for (String r : renditions) {
      String[] p = r.split("\\|");
      b.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"").append(p[0])
          .append("\",NAME=\"").append(p[1]).append("\",URI=\"").append(p[2]).append("\"\n");
    }
    return b.append("#EXT-X-STREAM-INF:BANDWIDTH=800000,SUBTITLES=\"subs\"\nvideo.m3u8\n").toString();
  }

  private SubtitleMedia() {}
}
