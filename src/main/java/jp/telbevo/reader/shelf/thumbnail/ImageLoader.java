/*
 * Loads thumbnail bitmaps through a Volley RequestQueue, with an ImageCache in front of it. On a
 * cache miss, load() reports a placeholder at once and then either joins an in-flight PendingLoad
 * for the same cache key or queues a new ThumbnailRequest. Responses come back through onLoaded or
 * onLoadFailed. These move the entry from loadingEntries into readyHolders and post one delayed
 * flush on the main looper, which calls every waiting listener. load() must run on the main
 * thread, and the flush is posted there too, because loadingEntries, readyHolders and flushTask
 * are plain shared fields with no locking.
 */
package jp.telbevo.reader.shelf.thumbnail;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * サムネイル取得クラス
 *
 */
class ImageLoader {

    /** イメージキャッシュクラス */
    public interface ImageCache {

        /**
         * キャッシュを取り出す
         * @param cacheKey キャッシュキー
         * @return ビットマップ
         */
        BitmapHolder getBitmap(String cacheKey);

        /**
         * キャッシュを入れる
         * @param cacheKey キャッシュキー
         * @param bitmap キャッシュするビットマップ
         */
        void putBitmap(String cacheKey, BitmapHolder bitmap);
    }

    /** 画像取得用コールバックインタフェース */
    public interface ImageLoadCallback {
        /**
         * 取得失敗を渡す
         * @param error エラー
         */
        void onFailed(VolleyError error);

        /**
         * 取得した画像を渡す
         * @param request リクエスト
         * @param interim 途中か
         */
        void onAttached(ImageRequest request, boolean interim);
    }

    /**
     * 処理中リクエストクラス
     */
    public class ImageRequest {

        /** ビットマップ保持インスタンス */
        private BitmapHolder holder;

        /** キャッシュキー */
        private final String cacheKey;

        /** コールバックリスナ */
        private final ImageLoadCallback listener;

        /** URL */
        private final String url;

        /**
         * コンストラクタ
         * @param holder ビットマップ保持インスタンス
         * @param url URL
         * @param cacheKey キャッシュキー
         * @param listener コールバックリスナ
         */
        public ImageRequest(BitmapHolder holder, String url, String cacheKey, ImageLoadCallback listener) {
            this.holder = holder;
            this.url = url;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        /**
         * キャンセル
         */
        public void cancel() {
            // Requests created on a cache hit have no listener and never join a PendingLoad, so
            // there is nothing to detach.
            if (listener == null) {
                return;
            }

            // A waiting request sits in loadingEntries until its load finishes, then in
            // readyHolders until the flush runs, so both tables are searched in that order.
            PendingLoad request = (PendingLoad) loadingEntries.get(cacheKey);
            if (request != null) {
                // Removing the last waiter also cancels the shared network request, so the entry
                // is dropped and a later load for this key starts a fresh request.
                if (request.removeRequest(this)) {
                    loadingEntries.remove(cacheKey);
                }
            } else {
                // The result has arrived but has not been flushed yet; taking the request out of
                // the list keeps the flush from calling its listener, and an emptied entry is
                // removed.
                request = (PendingLoad) readyHolders.get(cacheKey);
                if (request != null) {
                    request.removeRequest(this);
                    if (request.requests.size() == 0) {
                        readyHolders.remove(cacheKey);
                    }
                }
            }
        }

        /**
         * キャッシュキーを取得する.
         * @return キャッシュキー
         */
        public String getCacheKey() {
            return cacheKey;
        }

        /**
         * ビットマップ保持インスタンスを取得する
         * @return ビットマップ保持インスタンス
         */
        public BitmapHolder getHolder() {
            return holder;
        }
    }

    /**
     * 読込中クラス
     */
    private class PendingLoad {

        /**
         * リクエスト
         */
        private final Request request;

        /**
         * リクエストリスト
         */
        private final LinkedList requests = new LinkedList();

        /**
         * ビットマップ保持インスタンス
         */
        private BitmapHolder holder;

        /**
         * 失敗時の結果
         */
        private VolleyError result;

        /**
         * コンストラクタ
         * @param request リクエスト
         * @param first 最初のリクエスト
         */
        public PendingLoad(Request request, ImageRequest first) {
            // Every pending load starts with the request that caused the network call; later
            // callers for the same key are appended by addRequest.
            this.request = request;
            requests.add(first);
        }

        /**
         * リクエストを追加する
         * @param request リクエスト
         */
        public void addRequest(ImageRequest request) {
            requests.add(request);
        }

        /**
         * 結果を取得する
         * @return 結果
         */
        public VolleyError getResult() {
            return result;
        }

        /**
         * リクエストを取り除く
         * @param request リクエスト
         * @return true: リクエストが無くなりキャンセルした場合
         */
        public boolean removeRequest(ImageRequest request) {
            // Returns true only when this removal empties the list, and at that moment cancels the
            // one network request all waiters shared.
            requests.remove(request);
            if (requests.size() == 0) {
                this.request.cancel();
                return true;
            }
            return false;
        }

        /**
         * 結果を設定する
         * @param result 結果
         */
        public void setResult(VolleyError result) {
            this.result = result;
        }
    }

    /** リクエストを処理するローダ */
    private final RequestQueue loader;

    /** イメージキャッシュ */
    private final ImageCache cache;

    /** 読込中リクエストテーブル */
    private final HashMap loadingEntries = new HashMap();

    /** 読込完了テーブル */
    private final HashMap readyHolders = new HashMap();

    /** フラッシュタイマ */
    private Runnable flushTask;

    /** フラッシュ遅延時間 */
    private int flushDelay = 100;

    /**
     * ハンドラー
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 取得済みのデータを渡す
     * @param cacheKey キャッシュキー
     * @param holder ビットマップ
     */
    protected void onLoaded(String cacheKey, BitmapHolder holder) {
        // The cache is filled before waiters are notified, so any load() for this key made before
        // the flush is already served from the cache.
        cache.putBitmap(cacheKey, holder);
        // Removing the entry means new calls for this key no longer join it; a null entry means
        // every waiter cancelled before the response came.
        PendingLoad r = (PendingLoad) loadingEntries.remove(cacheKey);
        if (r != null) {
            r.holder = holder;
            scheduleFlush(cacheKey, r);
        }
    }

    /**
     * ロード失敗
     * @param cacheKey キャッシュキー
     * @param result 結果
     */
    protected void onLoadFailed(String cacheKey, VolleyError result) {
        // Failures are not cached, so a later load() for the same key queues a new network
        // request.
        PendingLoad r = (PendingLoad) loadingEntries.remove(cacheKey);
        if (r != null) {
            r.setResult(result);
            scheduleFlush(cacheKey, r);
        }
    }

    private void scheduleFlush(String cacheKey, PendingLoad r) {
        // At most one flushTask is posted at a time, so every result arriving within flushDelay
        // (100 ms) of the first is delivered in the same pass.
        readyHolders.put(cacheKey, r);
        if (flushTask == null) {
            flushTask = new Runnable() {
                @Override
                public void run() {
                    for (Object aReadyHolders : readyHolders.values()) {
                        PendingLoad pendingLoad = (PendingLoad) aReadyHolders;
                        for (Object item : pendingLoad.requests) {
                            ImageRequest req = (ImageRequest) item;
                            if (req.listener == null) {
                                continue;
                            }
                            // A null result means success: each waiter receives the shared holder
                            // and onAttached with interim false; otherwise each receives the
                            // stored VolleyError through onFailed.
                            if (pendingLoad.getResult() == null) {
                                req.holder = pendingLoad.holder;
                                req.listener.onAttached(req, false);
                            } else {
                                req.listener.onFailed(pendingLoad.getResult());
                            }
                        }
                    }
                    // Clearing the table and the task field after delivery lets the next result
                    // post a new flush.
                    readyHolders.clear();
                    flushTask = null;
                }
            };
            // The handler is bound to the main looper, so delivery runs on the same thread that
            // load() requires.
            handler.postDelayed(flushTask, flushDelay);
        }
    }

    /**
     * コンストラクタ
     * @param loader ローダ
     * @param cache イメージキャッシュ
     */
    public ImageLoader(RequestQueue loader, ImageCache cache) {
        this.loader = loader;
        this.cache = cache;
    }

    /**
     * キャッシュキーを作成する
     * @param url URL
     * @param width 幅目標
     * @param height 高さ目標
     * @return キャッシュキー
     */
    static String cacheKey(String url, int width, int height) {
        // Width and height are part of the key, so one URL requested at two sizes gets two cache
        // entries; for example "a.jpg" at 100x150 gives "#W100#H150a.jpg".
        StringBuilder builder = new StringBuilder(url.length() + 12).append("#W")
                .append(width).append("#H").append(height).append(url);
        return builder.toString();
    }

    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * 画像をロードする
     * @param url URL
     * @param callback 終了時コールバック
     * @param width 幅目標
     * @param height 高さ目標
     * @return 処理中リクエスト
     */
    public ImageRequest load(String url, ImageLoadCallback callback, int width, int height) {
        checkMainThread();
        String cacheKey = cacheKey(url, width, height);
        // On a hit, the cached holder is handed over synchronously and no network work happens.
        BitmapHolder holder = cache.getBitmap(cacheKey);
        if (holder != null) {
            // With no cache key and no listener, this request is ignored by cancel() and never
            // appears in a pending load.
            ImageRequest request = new ImageRequest(holder, url, null, null);
            callback.onAttached(request, true);
            return request;
        } else {
            ImageRequest request = new ImageRequest(null, url, cacheKey, callback);
            // The callback runs before any network work, with interim true and a null holder, so
            // the caller can show a placeholder straight away.
            callback.onAttached(request, true);
    
            // A load already in flight for the same key is shared, so duplicate calls cost one
            // network request.
            PendingLoad r = (PendingLoad) loadingEntries.get(cacheKey);
            if (r != null) {
                r.addRequest(request);
                return request;
            }
            Request req = createLoadTask(url, width, height, cacheKey);
            loader.add(req);
            // The entry is registered after queuing, with this request as its first waiter;
            // onLoaded and onLoadFailed find it by cacheKey.
            loadingEntries.put(cacheKey, new PendingLoad(req, request));
            return request;
        }
    }

    /**
     * 取得リクエストを作成して返す
     * @param url URL
     * @param width 幅目標
     * @param height 高さ目標
     * @param cacheKey キャッシュキー
     * @return サムネイル取得リクエスト
     */
    protected Request createLoadTask(final String url, int width, int height, final String cacheKey) {
        // Builds a ThumbnailRequest decoded to RGB_565 at the target size; both listeners capture
        // cacheKey, so each response is routed back to the matching pending load.
        return new ThumbnailRequest(
                url,
                new Response.Listener<BitmapHolder>() {
                    @Override
                    public void onResponse(BitmapHolder o) {
                        onResult(o);
                    }

                    public void onResult(BitmapHolder holder) {
                        onLoaded(cacheKey, holder);
                    }
                },
                width, height, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError result) {
                        onLoadFailed(cacheKey, result);
                    }
                });
    }
}
