package io.bugtags.cachedhttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.bugtags.khttp.KHttpError;
import io.bugtags.khttp.NetworkResponse;
import io.bugtags.khttp.Request;
import io.bugtags.khttp.RequestQueue;
import io.bugtags.khttp.Response;

/**
 * Loads images by URL through a cache and a request queue. Call {@link #get} on the main thread;
 * the listener is always called on the main thread.
 */
public class ImageLoader {
    private final RequestQueue mRequestQueue;
    private final ImageCache mCache;

    /**
     * The cache the loader reads before going to the network and fills after a download. Keys
     * are the image URLs.
     */
    public interface ImageCache {
        Bitmap getBitmap(String cacheKey);

        void putBitmap(String cacheKey, Bitmap bitmap);
    }

    /**
     * Receives the image. isImmediate is true for the call made inside {@link #get} (with the
     * cached bitmap, or a null bitmap while the download runs) and false for the later call
     * with the downloaded bitmap.
     */
    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        mRequestQueue = queue;
        mCache = imageCache;
    }

    /**
     * Returns the cached image at once through the listener; otherwise reports a null bitmap at
     * once, downloads the image, caches it and reports it (or the error) later.
     */
    public ImageContainer get(String requestUrl, final ImageListener listener) {
        final String cacheKey = requestUrl;
        Bitmap cachedBitmap = mCache.getBitmap(cacheKey);
        if (cachedBitmap != null) {
            ImageContainer container = new ImageContainer(cachedBitmap);
            listener.onResponse(container, true);
            return container;
        }

        final ImageContainer container = new ImageContainer(null);
        listener.onResponse(container, true);

        ImageRequest request = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                mCache.putBitmap(cacheKey, response);
                container.mBitmap = response;
                listener.onResponse(container, false);
            }
        }, listener);
        mRequestQueue.add(request);
        return container;
    }

    /**
     * One image load: once loaded, its bitmap.
     */
    public static class ImageContainer {
        private Bitmap mBitmap;

        ImageContainer(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        /**
         * The bitmap, or null while it is still loading.
         */
        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    /**
     * GET request that decodes the body into a Bitmap.
     */
    static class ImageRequest extends Request<Bitmap> {
        private Response.Listener<Bitmap> mListener;

        ImageRequest(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            mListener = listener;
        }

        @Override
        protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
            } catch (OutOfMemoryError e) {
                return Response.error(new KHttpError("decode image", e));
            }
            if (bitmap == null) {
                // Not an image the platform can decode.
                return Response.error(new KHttpError(response));
            }
            return Response.success(bitmap);
        }

        @Override
        protected void deliverResponse(Bitmap response) {
            mListener.onResponse(response);
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            mListener = null;
        }
    }
}
