package jp.telbevo.reader.shelf.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Loads one thumbnail: decodes the response scaled down to the target size, into a reusable
 * bitmap where the loader has one, and hands it on as a BitmapHolder.
 */
class ThumbnailRequest extends Request<BitmapHolder> {

    /** Decoding is serialized, as decodes of large images at once can run out of memory. */
    private static final Object DECODE_LOCK = new Object();

    private final Response.Listener<BitmapHolder> listener;
    private final int maxWidth;
    private final int maxHeight;
    private final Bitmap.Config config;

    ThumbnailRequest(String url, Response.Listener<BitmapHolder> listener, int maxWidth, int maxHeight,
            Bitmap.Config config, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(1000, 2, 2.0f));
        this.listener = listener;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.config = config;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    protected Response<BitmapHolder> parseNetworkResponse(NetworkResponse response) {
        synchronized (DECODE_LOCK) {
            byte[] data = response.data;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
            options.inPreferredConfig = config;
            ThumbnailLoader.getInstance().applyReusable(options);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (IllegalArgumentException e) {
                // The reusable bitmap did not fit after all: decode into a new one.
                options.inBitmap = null;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            if (bitmap == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(new BitmapHolder(bitmap), HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    /** The largest power of two that keeps the image at least the target size. */
    private int sampleSize(int width, int height) {
        int sample = 1;
        if (maxWidth <= 0 || maxHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    @Override
    protected void deliverResponse(BitmapHolder response) {
        listener.onResponse(response);
    }
}
