/*
 * Small own replacement for the HttpProxyCacheServer of the outside library com.danikula:videocache,
 * which no registry serves; only the members ActReklame uses. getProxyUrl() gives a URL of a proxy
 * on 127.0.0.1 (a ServerSocket on a free port, its own thread). The proxy fetches the video from its
 * origin while keeping it in <cache dir>/video-cache, drops the oldest files past the size limit,
 * and serves later plays (with byte ranges) from the cache.
 */
package com.danikula.videocache;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Each connection is served on its own thread: a full request for an uncached video streams the
 * download to the player while filling the cache, and a range request for one first downloads it
 * whole and then answers from the file. After each download, trim drops the files with the oldest
 * last-modified times. Unlike the library, cache files are named by the bare MD5 of the URL,
 * without the URL's extension, and no further proxy methods are offered.
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private final File dir;
    private final long maxSize;
    private final ServerSocket server;

    private HttpProxyCacheServer(File dir, long maxSize) throws IOException {
        this.dir = dir;
        this.maxSize = maxSize;
        dir.mkdirs();
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "video-cache-client").start();
                    } catch (IOException e) {
                        Log.w(TAG, "accept: " + e.getMessage());
                    }
                }
            }
        }, "video-cache-proxy");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Unlike the library, this always returns the proxy URL. The library returns a file URI when
     * the video is already fully cached, and the original URL when its proxy is not running.
     */
    public String getProxyUrl(String url) {
        try {
            return "http://127.0.0.1:" + server.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String[] request = in.readLine().split(" ");
            long from = 0, to = -1;
            boolean range = false;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                if (h.toLowerCase().startsWith("range: bytes=")) {
                    String[] r = h.substring(13).trim().split("-", -1);
                    from = r[0].isEmpty() ? 0 : Long.parseLong(r[0]);
                    to = r.length > 1 && !r[1].isEmpty() ? Long.parseLong(r[1]) : -1;
                    range = true;
                }
            }
            String url = URLDecoder.decode(request[1].substring(1), "UTF-8");
            File file = new File(dir, md5(url));
            OutputStream out = s.getOutputStream();
            if (!file.exists() && from == 0 && to < 0) {
                fetch(url, file, out);          // stream to the player while filling the cache
            } else {
                if (!file.exists())
                    fetch(url, file, null);     // a range of an uncached video: cache it whole first
                sendCached(file, url, range, from, to, out);
            }
        } catch (Exception e) {
            Log.w(TAG, "serve: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Downloads url into file; when out is given the response is passed on to it as it arrives. */
    private void fetch(String url, File file, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        File part = File.createTempFile("part", ".download", dir);
        try (InputStream in = conn.getInputStream(); OutputStream f = new FileOutputStream(part)) {
            if (out != null) {
                long len = conn.getContentLengthLong();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + conn.getContentType() + "\r\nAccept-Ranges: bytes\r\n"
                        + (len >= 0 ? "Content-Length: " + len + "\r\n" : "") + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
            }
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
                f.write(buf, 0, n);
                if (out != null) {
                    try {
                        out.write(buf, 0, n);
                    } catch (IOException e) {
                        out = null;             // the player went away; keep filling the cache
                    }
                }
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        part.renameTo(file);
        trim();
    }

    private void sendCached(File file, String url, boolean range, long from, long to, OutputStream out) throws IOException {
        long len = file.length();
        if (to < 0 || to >= len)
            to = len - 1;
        String type = URLConnection.guessContentTypeFromName(url);
        out.write(((range ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + to + "/" + len + "\r\n"
                : "HTTP/1.1 200 OK\r\n") + "Content-Type: " + (type != null ? type : "video/mp4")
                + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (to - from + 1) + "\r\nConnection: close\r\n\r\n")
                .getBytes("ISO-8859-1"));
        file.setLastModified(System.currentTimeMillis());
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(from);
            byte[] buf = new byte[16384];
            for (long left = to - from + 1; left > 0; ) {
                int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0)
                    break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
        out.flush();
    }

    /** Drops the least recently used files while the cache is over its size. */
    private synchronized void trim() {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        for (File f : files)
            total += f.length();
        for (int i = 0; i < files.length && total > maxSize; i++) {
            if (files[i].getName().endsWith(".download"))
                continue;
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }

    public static final class Builder {
        private final File dir;
        private long maxSize = 512 * 1024 * 1024;

        public Builder(Context context) {
            dir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder maxCacheSize(long maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            try {
                return new HttpProxyCacheServer(dir, maxSize);
            } catch (IOException e) {
                throw new IllegalStateException("video cache proxy: " + e.getMessage(), e);
            }
        }
    }
}
