/*
 * Process-wide facade, backed by an eagerly created singleton, for cached API requests and image
 * loading. start must run before any other static call; it sets up a handler-backed executor for
 * callbacks, string and bitmap stores of 2 MB in memory and 100 MB on disk, and separate request
 * queues for images and API calls. dispatch registers the singleton as each request's string
 * listener, so every decoded response body is written to the string store under the request's
 * cache key. loadCache later reads that store and posts the parsed result to the handler.
 */
package io.bugtags.cachedhttp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.KLog;
import io.bugtags.khttp.KHttpError;
import io.bugtags.khttp.RequestQueue;
import io.bugtags.khttp.toolbox.KHttp;
import io.bugtags.kstore.KBitmapStore;
import io.bugtags.kstore.KStore;
import io.bugtags.kstore.KStringStore;

import java.io.IOException;
import java.util.concurrent.Executor;

public class CachedHttp implements CachedStringRequest.CacheStringListener {
    private KStringStore stringStore;
    private KBitmapStore bitmapStore;

    private static CachedHttp getInstance() {
        return ourInstance;
    }

    private static CachedHttp ourInstance = new CachedHttp();

    private CachedHttp() {
    }

    private static int CACHE_MEM_SIZE = 2 * 1024 * 1024;
    private static int CACHE_DISK_SIZE = 100 * 1024 * 1024;

    private RequestQueue apiQueue;
    private ImageLoader imageLoader;
    private Executor responsePoster;
    private RequestHeaderResolver headerResolver;

    public static void setHeaderResolver(RequestHeaderResolver headerResolver) {
        getInstance().headerResolver = headerResolver;
    }

    public static void start(Context context, final Handler handler) throws IOException {
        getInstance().init(context, handler);
    }

    private void init(Context context, final Handler handler) throws IOException {
        // Runs each callback by posting it to the given handler, so results reach the handler's
        // thread instead of a store or network thread.
        responsePoster = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
        stringStore = new KStringStore(context, "cache_http_api", 0, CACHE_MEM_SIZE, CACHE_DISK_SIZE);
        bitmapStore = new KBitmapStore(context, "cache_http_image", 0, CACHE_MEM_SIZE, CACHE_DISK_SIZE);

        RequestQueue imageQueue = KHttp.newRequestQueue();
        // Connects the image loader's cache to the bitmap store. Writes are asynchronous, so a
        // bitmap just stored may not be readable straight away.
        imageLoader = new ImageLoader(imageQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String cacheKey) {
                return bitmapStore.get(cacheKey);
            }

            @Override
            public void putBitmap(String cacheKey, Bitmap bitmap) {
                bitmapStore.putAsync(cacheKey, bitmap, null);
            }
        });

        apiQueue = KHttp.newRequestQueue();
    }

    public static void loadCache(String cacheKey, final CacheLoadedCallback apiCacheLoadedCallback) {
        getInstance().stringStore.getAsync(cacheKey, new KStore.KStoreOpCallback<String>() {
            @Override
            public void onKStoreOpFinished(KStore.OpType opType, String key, String value) {
                // A miss (null value) yields an empty JSON map instead of null, so the callback
                // always receives data. The callback may be null, in which case the cache is still
                // read but nothing is posted.
                JsonData jsonData = JsonData.newMap();
                if (value != null) {
                    jsonData = JsonData.create(value);
                }
                final JsonData retData = jsonData;
                if (apiCacheLoadedCallback != null) {
                    getInstance().responsePoster.execute(new Runnable() {
                        @Override
                        public void run() {
                            apiCacheLoadedCallback.onCacheLoaded(retData);
                        }
                    });
                }
            }
        });
    }

    public static void removeCache(String cacheKey) {
        getInstance().stringStore.removeAsync(cacheKey, null);
    }

    public static <T> void dispatch(CachedStringRequest<T> req) {
        // The resolver runs before the request is queued, so headers it sets apply to this
        // request.
        if(getInstance().headerResolver != null) {
            getInstance().headerResolver.onResolveHeader(req);
        }
        req.setCacheStringListener(getInstance());
        getInstance().apiQueue.add(req);
    }

    @Override
    public void onStringResponse(String cacheKey, String cacheValue) {
        KLog.v("put cache", cacheKey, cacheValue);
        // Null keys or bodies are skipped, and a key that is stored again is overwritten.
        if (cacheKey != null && cacheValue != null) {
            stringStore.putAsync(cacheKey, cacheValue, null);
        }
    }

    //Image Loader
    public static void displayImage(final ImageView imageView, String url) {
        KLog.v("CachedHttp", "str: ", url);
        getInstance().imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The view is touched only from the image loader's callback, so the view must
                // outlive the request.
                imageView.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(KHttpError error) {
                KLog.e("load image error: " + error);
            }
        });
    }

    public static interface CacheLoadedCallback {
        void onCacheLoaded(JsonData jsonData);
    }

    public static interface RequestHeaderResolver {
        void onResolveHeader(CachedStringRequest req);
    }
}
