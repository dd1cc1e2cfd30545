/*
 * Binds shelf thumbnails to views through one shared loader, which hands each load to an
 * ImageLoader built on the reusable memory cache and a Volley queue whose cache is the file cache
 * and whose network is HTTP. Pending requests are tracked per view, so a view rebound to another
 * URL or size cancels its old request. Callbacks compare the view's current target URL so stale
 * results are dropped. A background downloader started by startWorker revalidates each cached
 * thumbnail file with a conditional GET and overwrites the files the server reports as changed.
 */
package jp.telbevo.reader.shelf.thumbnail;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;

import app.exception.ApiException2;
import app.exception.ShelfException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.LogUtil2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import jp.telbevo.reader.R;
import jp.telbevo.reader.util.web.WebViewSettings;

public class ThumbnailLoader {
    private static ThumbnailLoader instance = new ThumbnailLoader();
    private final ReusableBitmapCache bitmapCache = new ReusableBitmapCache();
    /**
     * The queue reads and writes through ThumbnailDiskCache and uses HurlStack for network
     * fetches; it is started in the private constructor, so it runs for the life of the eagerly
     * created singleton.
     */
    private final RequestQueue loader = new RequestQueue(new ThumbnailDiskCache(), new BasicNetwork(new HurlStack()));
    private Bitmap placeholderBitmap;
    private final ImageLoader requestManager = new ImageLoader(this.loader, this.bitmapCache);
    /**
     * Maps each view to its still-pending request; an entry goes away once a bitmap is delivered
     * or the load fails.
     */
    private final HashMap<ThumbnailView, ImageLoader.ImageRequest> requests = new HashMap<>();
    private ThumbnailDownloader worker;

    private ThumbnailLoader() {
        this.loader.start();
    }

    public static ThumbnailLoader getInstance() {
        return instance;
    }

    void applyReusable(BitmapFactory.Options options) {
        this.bitmapCache.applyReusable(options);
    }

    public void clearCache() {
        this.bitmapCache.clear();
    }

    public void load(final ThumbnailView view, final String url, boolean isSeries) {
        if (this.placeholderBitmap == null) {
            // The placeholder is decoded once, from the first view's resources, and is shared by
            // every view after that.
            this.placeholderBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.shelf_noimage_series_2x);
        }
        ImageLoader.ImageRequest oldRequest = this.requests.get(view);
        if (oldRequest != null) {
            // A view that asks again for the same URL at the same layout size keeps its running
            // request; any other key cancels the old request so its result cannot land on this
            // view.
            if (oldRequest.getCacheKey().equals(ImageLoader.cacheKey(url, view.getLayoutWidth(), view.getLayoutHeight()))) {
                return;
            }
            oldRequest.cancel();
        }
        // The target URL is stored before loading so the callbacks can tell whether the view has
        // since been rebound; a recycled view whose URL has changed ignores the old result.
        view.setTargetUrl(url);
        view.setSeries(isSeries);
        ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {

            @Override
            public void onFailed(VolleyError error) {
                String targetUrl = view.getTargetUrl();
                if (targetUrl != null && targetUrl.equals(url)) {
                    ThumbnailLoader.this.requests.remove(view);
                    view.setImageBitmap(ThumbnailLoader.this.placeholderBitmap);
                }
            }

            @Override
            public void onAttached(ImageLoader.ImageRequest request, boolean attached) {
                String targetUrl = view.getTargetUrl();
                if (targetUrl != null && targetUrl.equals(url)) {
                    // A holder means the bitmap is ready, so tracking ends and the view takes it;
                    // without one the view shows the placeholder for now.
                    if (request.getHolder() != null) {
                        ThumbnailLoader.this.requests.remove(view);
                        view.setReusableBitmap(request.getHolder());
                        return;
                    }
                    view.setImageBitmap(ThumbnailLoader.this.placeholderBitmap);
                }
            }
        };
        ImageLoader.ImageRequest request = this.requestManager.load(url, callback, view.getLayoutWidth(), view.getLayoutHeight());
        // A request that already carries a holder is finished, so only unfinished requests are
        // kept for later cancellation.
        if (request.getHolder() == null) {
            this.requests.put(view, request);
        }
    }

    // Refreshes cached thumbnail files that have changed on the server.
    private class ThumbnailDownloader extends Thread {
        private boolean copyFailed;

        private ThumbnailDownloader() {
        }

        @Override
        public void run() {
            // The header name and the copy buffer size come from the bundled resource file; a
            // missing key or a non-numeric size throws here, before any URL is processed.
            ResourceBundle res = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
            String USER_AGENT_KEY = res.getString("BLbrowserUA").trim();
            int BUFFER_SIZE = Integer.parseInt(res.getString("filecopyBufSize").trim());
            // Uses the HTTP date format; Locale.US keeps day and month names in English, and the
            // zone is fixed to GMT to match the literal suffix.
            DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                ArrayList imageUrls = BookShelfDao.getInstance().getImageUrls();
                byte[] buffer = new byte[BUFFER_SIZE];
                for (int i = 0; i < imageUrls.size(); i++) {
                    String imageUrl = (String) imageUrls.get(i);
                    File cacheFile = null;
                    try {
                        cacheFile = ThumbnailFiles.fileFor(imageUrl);
                    } catch (ShelfException e) {
                        LogUtil2.logExceptionDetail(e);
                    } catch (ApiException2 e2) {
                        LogUtil2.logExceptionDetail(e2);
                    } catch (IllegalArgumentException e3) {
                        LogUtil2.logExceptionDetail(e3);
                    }
                    // Only URLs whose file already exists are checked; thumbnails that were never
                    // cached are left to the request queue.
                    if (cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
                        try {
                            HttpURLConnection con = (HttpURLConnection) new URL(imageUrl).openConnection();
                            con.setRequestProperty("User-Agent", WebViewSettings.getUserAgent());
                            String userAgent = CommonEnvironment.getStoredString();
                            if (userAgent != null) {
                                con.setRequestProperty(USER_AGENT_KEY, userAgent + ";");
                            } else {
                                con.setRequestProperty(USER_AGENT_KEY, "");
                            }
                            // The file's modification time is the freshness stamp: a 304 Not
                            // Modified answer leaves the file alone, and a rewrite after 200 moves
                            // the stamp forward for the next pass.
                            con.setRequestProperty("If-Modified-Since", dateFormat.format(new Date(cacheFile.lastModified())));
                            con.setRequestMethod("GET");
                            con.connect();
                            if (200 == con.getResponseCode()) {
                                // Opening the stream truncates the old file before any bytes
                                // arrive, so a failed copy would leave a partial file; that is why
                                // the file is deleted.
                                FileOutputStream fis = new FileOutputStream(cacheFile);
                                copyStream(buffer, fis, con.getInputStream());
                                if (this.copyFailed) {
                                    cacheFile.delete();
                                }
                            }
                            con.disconnect();
                        } catch (IOException e4) {
                            LogUtil2.logExceptionDetail(e4);
                        }
                    }
                }
            } finally {
                // Clearing the field in finally lets startWorker launch a new pass even if this
                // one threw.
                ThumbnailLoader.this.worker = null;
            }
        }

        private void copyStream(byte[] buffer, FileOutputStream fos, InputStream is) {
            BufferedInputStream bufferedInputStream;
            BufferedOutputStream out = new BufferedOutputStream(fos);
            if (is instanceof BufferedInputStream) {
                bufferedInputStream = (BufferedInputStream) is;
            } else {
                bufferedInputStream = new BufferedInputStream(is);
            }
            // The flag is reset for each copy so a failure on an earlier URL does not delete a
            // later file.
            this.copyFailed = false;
            try {
                while (true) {
                    int read = bufferedInputStream.read(buffer, 0, buffer.length);
                    if (-1 == read) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    out.flush();
                }
            } catch (IOException e) {
                this.copyFailed = true;
                LogUtil2.logExceptionDetail(e);
            } finally {
                try {
                    // Closing the buffered stream flushes it and also closes the file stream it
                    // wraps.
                    out.close();
                } catch (IOException e2) {
                    LogUtil2.logExceptionDetail(e2);
                }
                try {
                    bufferedInputStream.close();
                } catch (IOException e3) {
                    LogUtil2.logExceptionDetail(e3);
                }
            }
        }
    }

    public synchronized void startWorker() {
        // Synchronized so that two callers cannot both see no worker and start two passes at once.
        if (this.worker == null) {
            this.worker = new ThumbnailDownloader();
            this.worker.start();
        }
    }
}
