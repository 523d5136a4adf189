/*
 * Runs download requests on a shared fixed thread pool and reports their results to each request's
 * listener through a Handler. Each DownloadRunnable fetches a response, retrying socket timeouts
 * while the request's RetryPolicy allows. It writes 200 or 206 bodies into the request's cache and
 * treats 416 as success when a non-empty cached file already exists. Other status codes are
 * reported as failures. A rejected submission calls onFailure directly on the caller's thread.
 */
package bravevex.android.sdk.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import bravevex.lonicera.util2.KeyboardUtils;

public abstract class DownloadDispatcher {

	private static final int cpuCount = Runtime.getRuntime()
			.availableProcessors();

	/**
	 * The pool holds twice the processor count plus one threads; for example, 4 processors give 9
	 * threads, named TransportTask #1, #2 and so on.
	 */
	private static final ExecutorService executor = Executors
			.newFixedThreadPool(cpuCount * 2 + 1, new ThreadFactory() {

				private final AtomicInteger threadCounter = new AtomicInteger(
						1);

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "TransportTask #"
							+ threadCounter.getAndIncrement());
				}
			});

	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that first
	 * initialises this class; every listener callback runs there.
	 */
	private static final Handler mainHandler = new Handler();

	private static class DownloadRunnable implements Runnable {
		private DownloadRequest request;

		private Context context;

		public DownloadRunnable(Context context, DownloadRequest request) {
			this.context = context;
			this.request = request;
		}

		/**
		 * Loops until fetch returns or throws something other than SocketTimeoutException.
		 * checkRetry rethrows the timeout when there is no policy or the policy declines, which
		 * ends the loop.
		 */
		private HttpResponse fetchResponse(DownloadRequest request)
				throws Exception {
			while (true) {
				try {
					return HttpFetcher.fetch(request);
				} catch (SocketTimeoutException ex) {
					checkRetry(request, ex);
				}
			}
		}

		private void checkRetry(DownloadRequest request, Exception ex)
				throws Exception {
			if (request.getRetryPolicy() == null) {
				throw ex;
			}

			if (!request.getRetryPolicy().shouldRetry()) {
				throw ex;
			}
		}

		/**
		 * Codes 200, 206 and 416 count as success only with a non-null file. Anything else goes to
		 * onFailure with the given code and exception, which may be null.
		 */
		private void notifyResult(final int code, final File file,
				final Exception exception) {
			if (request.getListener() != null) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if ((code == 200 || code == 206 || code == 416)
								&& file != null) {
							request.getListener().onSuccess(file);
						} else {
							request.getListener().onFailure(code, exception);
						}
					}
				});
			}
		}

		private void notifyProgress(final long completed, final long total) {
			if (request.getListener() != null) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						request.getListener().onProgress(completed, total);
					}
				});
			}
		}

		@Override
		public void run() {
			// The loop repeats only when a 200 or 206 write returns false and the network is still
			// available. Each pass starts a new ranged fetch from the bytes already cached. Any
			// exception, including the IOException from an incomplete write, ends the run with
			// code -1.
			try {
				while (true) {
					HttpResponse response = fetchResponse(request);
					if (response == null) {
						notifyResult(-1, null, new Exception("No response."));
						break;
					}

					final int code = response.statusCode;
					if (code == 416) {
						// Requested range not satisfiable: the file may already be complete.
						File file = request.getCacheFile();
						if (file != null && file.exists() && file.length() > 0) {
							notifyResult(code,
									request.getCache().getFile(request.getName()),
									null);
						} else {
							notifyResult(-1, null, new Exception("416 error."));
						}
						break;
					} else if (code == 200 || code == 206) {
						// acceptRanges is passed as append, so a server that does not advertise
						// byte ranges makes write delete the old file and start over.
						if (request.getCache().write(request.getName(),
								response.stream, response.contentLength,
								response.acceptRanges, new ProgressCallback() {

									@Override
									public boolean shouldContinue(
											long completed, long total) {
										notifyProgress(completed, total);
										// Always continuing means write stops only at end of
										// stream or on a read error.
										return true;
									}
								})) {
							notifyResult(code,
									request.getCache().getFile(
											request.getName()), null);
							break;
						}
					} else {
						notifyResult(code, null, null);
						break;
					}

					// Reached only after a write returned false. Without a network the download is
					// reported as unfinished instead of fetched again.
					if (!KeyboardUtils.isNetworkAvailable(context)) {
						notifyResult(-1, null, new Exception(
								"undone download."));
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				notifyResult(-1, null, ex);
			}
		}
	}

	/**
	 * Schedules the request. If the pool rejects the task, the listener gets onFailure(-1, ex)
	 * synchronously.
	 */
	public static final <T> void enqueue(Context context, DownloadRequest request) {
		try {
			executor.execute(new DownloadRunnable(context, request));
		} catch (RejectedExecutionException ex) {
			if (request.getListener() != null) {
				request.getListener().onFailure(-1, ex);
			}
		}
	}
}
