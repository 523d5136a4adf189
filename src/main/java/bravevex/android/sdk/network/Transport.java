/*
 * Runs requests and background tasks on a shared fixed thread pool and hands results back on the
 * main thread. enqueue wraps a request in RequestTask, which runs the pre-request hook, calls
 * performRequest, parses a 200 reply and posts the callback to the main Handler; executeSync does
 * the same on the calling thread and returns an ApiResult. performRequest applies the cache policy
 * and timeout retries around a new HttpTransport for each attempt.
 */
package bravevex.android.sdk.network;

import android.os.Handler;
import android.os.Looper;

import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 执行请求
 */
public abstract class Transport {

    private final static int CPU_COUNT = Runtime.getRuntime()
            .availableProcessors();

    /**
     * Pool size is twice the CPU count plus one, e.g. 9 threads on 4 cores; extra work waits in
     * the pool's unbounded queue.
     */
    private static final ExecutorService EXECUTOR = Executors
            .newFixedThreadPool(CPU_COUNT * 2 + 1, new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(1);

                public Thread newThread(Runnable r) {
                    return new Thread(r, "TransportTask #"
                            + counter.getAndIncrement());
                }
            });

    private final static Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Blocks the caller. Any exception, including parse errors, becomes code -1 with the
     * exception, and a non-200 status yields bizCode -1 with no data. The result's bizCode is read
     * from request.resultCode right after parsing.
     */
    public final static <T> ApiResult<T> executeSync(JsonRequest<T> request) {
        try {
            HttpResponse response;
            response = performRequest(request);
            if (null == response) {
                return new ApiResult<T>(-1, -1, null,
                        new Exception("No response."));
            }
            int statusCode = response.statusCode;
            // 检查操作结果
            if (statusCode != 200) {
                // 返回失败的结果
                return new ApiResult<T>(statusCode, -1, null, null);
            }
            // 获取返回的结果
            byte[] responseData = response.body;
            T responseObject = request.parseResponse(statusCode, responseData);
            return new ApiResult<T>(statusCode, request.resultCode,
                    responseObject, null);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResult<T>(-1, -1, null, e);
        }
    }

    /**
     * onPreExecute runs on the calling thread, doInBackground on a pool thread, and onPostExecute
     * on the main thread after delay milliseconds; an exception in doInBackground means
     * onPostExecute is never called.
     */
    public static <Result> void executeTask(final BackgroundTask<Result> task, final long delay) {
        if (task == null) {
            throw new NullPointerException("Task is null.");
        }
        task.onPreExecute();

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = task.doInBackground();
                MAIN_HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecute(result);
                    }
                }, delay);
            }
        });
    }

    /**
     * When the pool rejects the task, the callback runs at once on the calling thread with status
     * -1, not through the main Handler.
     */
    public final static <T> void enqueue(Request<T> request) {
        try {
            EXECUTOR.execute(new RequestTask<T>(request));
        } catch (RejectedExecutionException e) {
            if (request.getCallback() != null) {
                request.getCallback().onResponse(-1, null, e);
            }
        }
    }

    /**
     * Returning normally lets performRequest try again; otherwise the original exception is
     * rethrown.
     */
    private static void checkRetry(Request<?> request, Exception error)
            throws Exception {
        if (request.getRetryPolicy() == null) {
            throw error;
        }
        boolean shouldRetry = request.getRetryPolicy().shouldRetry();
        if (!shouldRetry) {
            throw error;
        }
    }

    private static HttpResponse performRequest(Request<?> request)
            throws Exception {
        // With CACHE_PRIOR, a non-empty cached body keyed by the full URL is returned as a 200
        // reply without any network call.
        if (request.getCache() != null && request.getCachePolicy() != null
                && request.getCachePolicy() == CachePolicy.CACHE_PRIOR) {
            byte[] content = request.getCache().readBytes(request.getUrl());
            if (content != null && content.length > 0) {
                return new HttpResponse(200, content);
            }
        }
        HttpResponse response = null;
        // Loops only for socket timeouts; a reply, a connect failure or any other exception ends
        // it.
        while (true) {
            try {
                HttpTransport transport = new HttpTransport();
                response = transport.execute(request);
                // Only non-empty 200 bodies are cached, whatever the cache policy.
                if (response.statusCode == 200 && response.body != null
                        && response.body.length > 0 && request.getCache() != null) {
                    request.getCache().writeBytes(request.getUrl(), response.body);
                }
                return response;
            } catch (java.net.ConnectException connectException) {
                // With NETWORK_PRIOR, a failed connection falls back to a non-empty cached body
                // reported as 200; otherwise the ConnectException propagates.
                if (request.getCache() != null && request.getCachePolicy() != null
                        && request.getCachePolicy() == CachePolicy.NETWORK_PRIOR) {
                    byte[] content = request.getCache().readBytes(request.getUrl());
                    if (content != null && content.length > 0) {
                        return new HttpResponse(200, content);
                    }
                }
                throw connectException;
            } catch (SocketTimeoutException socketTimeoutException) {
                checkRetry(request, socketTimeoutException);
            }
        }
    }

    private static class RequestTask<T> implements Runnable {
        private Request<T> request;

        public RequestTask(Request<T> request) {
            this.request = request;
        }

        /**
         * Callbacks always run on the main thread; with no callback the result is dropped.
         */
        private void deliver(final int statusCode, final T responseObject,
                             final Exception error) {
            if (request.getCallback() == null) {
                return;
            }

            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    request.getCallback().onResponse(statusCode,
                            responseObject, error);
                }
            });
        }

        @Override
        public void run() {
            try {
                // The hook runs on this worker thread, before the cache check and the network
                // call.
                if (request.getPreHook() != null) {
                    request.getPreHook().onPreRequest();
                }
                HttpResponse response = performRequest(request);
                if (null == response) {
                    deliver(-1, null, new Exception("No response."));
                    return;
                }
                int statusCode = response.statusCode;
                // 检查操作结果
                if (statusCode != 200) {
                    // 返回失败的结果
                    deliver(statusCode, null, null);
                    return;
                }
                // 获取返回的结果
                byte[] responseData = response.body;
                T responseObject = request.parseResponse(statusCode,
                        responseData);
                deliver(statusCode, responseObject, null);
            } catch (Exception e) {
                // Any exception from the hook, the network or parsing reaches the callback as
                // status -1 with that exception.
                deliver(-1, null, e);
            }
        }
    }
}
