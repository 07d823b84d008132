package io.bugtags.khttp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A queue of requests served by a few worker threads. Each worker performs a request through the
 * {@link Network} (retrying timeouts and IO errors as the request's RetryPolicy allows), parses
 * it, and posts the result or error to the main thread, followed by {@link Request#onFinish()}.
 * There is no response cache.
 */
public class RequestQueue {
    /** Number of worker threads started by {@link #start()}. */
    private static final int WORKER_COUNT = 4;

    private final BlockingQueue<Request<?>> mQueue = new LinkedBlockingQueue<Request<?>>();
    private final Network mNetwork;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public RequestQueue(Network network) {
        mNetwork = network;
    }

    /**
     * Starts the worker threads. Requests added before this wait in the queue.
     */
    public void start() {
        for (int i = 0; i < WORKER_COUNT; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    workLoop();
                }
            }, "khttp-worker-" + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Attaches the request to this queue (subclasses prepare their body there) and queues it.
     */
    public <T> Request<T> add(Request<T> request) {
        request.setRequestQueue(this);
        mQueue.add(request);
        return request;
    }

    private void workLoop() {
        while (true) {
            Request<?> request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            process(request);
        }
    }

    private <T> void process(Request<T> request) {
        if (request.isCanceled()) {
            postFinish(request, null);
            return;
        }
        long startMs = SystemClock.elapsedRealtime();
        Response<T> response;
        try {
            NetworkResponse networkResponse = performWithRetry(request);
            response = request.parseNetworkResponse(networkResponse);
        } catch (KHttpError e) {
            e.setNetworkTimeMs(SystemClock.elapsedRealtime() - startMs);
            response = Response.error(e);
        } catch (RuntimeException e) {
            KHttpError error = new KHttpError(e);
            error.setNetworkTimeMs(SystemClock.elapsedRealtime() - startMs);
            response = Response.error(error);
        }
        postFinish(request, response);
    }

    /**
     * Performs the request, retrying network errors until the retry policy gives up by throwing.
     */
    private NetworkResponse performWithRetry(Request<?> request) throws KHttpError {
        while (true) {
            try {
                return mNetwork.performRequest(request);
            } catch (NetworkError e) {
                request.getRetryPolicy().retry(e);
            }
        }
    }

    /**
     * On the main thread: delivers the response (unless it is null or the request was cancelled
     * meanwhile), then calls onFinish().
     */
    private <T> void postFinish(final Request<T> request, final Response<T> response) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (response != null && !request.isCanceled()) {
                        if (response.isSuccess()) {
                            request.deliverResponse(response.result);
                        } else {
                            request.deliverError(response.error);
                        }
                    }
                } finally {
                    request.onFinish();
                }
            }
        });
    }
}
