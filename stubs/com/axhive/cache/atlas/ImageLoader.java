package com.axhive.cache.atlas;

import android.os.Handler;

import com.axhive.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the axhive image cache: it keeps no cache. Each call downloads the URL on a thread
 * of its own and calls back with the bytes, or with null when the download fails.
 */
public class ImageLoader {

    public interface LoadedCallback {
        void loaded(ImageLoaderResult result);
    }

    public static class ImageLoaderResult {
        private final byte[] rawImage;

        public ImageLoaderResult(byte[] rawImage) {
            this.rawImage = rawImage;
        }

        public byte[] getRawImage() {
            return rawImage;
        }
    }

    /**
     * The category, md5 and cache flag name a cache entry; this stand-in downloads every time.
     * With a handler the callback runs on it, otherwise on the download thread.
     */
    public void asyncLoadImage(final String url, String category, String md5, boolean useCache,
                               final LoadedCallback callback, final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                ImageLoaderResult result = null;
                try {
                    result = new ImageLoaderResult(download(url));
                } catch (Exception ex) {
                    LogFactory.get().e(ImageLoader.class, "Can't load " + url, ex);
                }
                final ImageLoaderResult loaded = result;
                Runnable callbackRun = new Runnable() {
                    public void run() {
                        callback.loaded(loaded);
                    }
                };
                if (handler != null) {
                    handler.post(callbackRun);
                } else {
                    callbackRun.run();
                }
            }
        }, "ImageLoader").start();
    }

    private static byte[] download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
