package com.cytevan.ads;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The single thread that carries every listener callback of the ads SDK, in submission order.
 * It is a Looper thread, so code running on it (such as AdsManager.open starting its
 * CountDownTimer) can use Handlers. AdsPlayer.release() shuts it down; the next getInstance()
 * starts a new one, so a released player does not break the next.
 */
public final class AdsExecutor extends AbstractExecutorService {

	private static AdsExecutor instance;

	private final HandlerThread thread;
	private final Handler handler;
	private volatile boolean shutdown;

	private AdsExecutor() {
		thread = new HandlerThread("AdsExecutor");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public static synchronized ExecutorService getInstance() {
		if (instance == null || instance.isShutdown()) {
			instance = new AdsExecutor();
		}
		return instance;
	}

	@Override
	public void execute(Runnable command) {
		if (shutdown || !handler.post(command)) {
			throw new RejectedExecutionException("AdsExecutor is shut down");
		}
	}

	/**
	 * Tasks already submitted still run; the thread ends after them.
	 */
	@Override
	public void shutdown() {
		shutdown = true;
		thread.quitSafely();
	}

	@Override
	public List<Runnable> shutdownNow() {
		shutdown = true;
		handler.removeCallbacksAndMessages(null);
		thread.quit();
		return Collections.emptyList();
	}

	@Override
	public boolean isShutdown() {
		return shutdown;
	}

	@Override
	public boolean isTerminated() {
		return shutdown && !thread.isAlive();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		thread.join(unit.toMillis(timeout));
		return isTerminated();
	}
}
