package cz.prileno.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Background download queue (one worker thread) with one listener, which is called on the UI
 * thread after each download.
 */
public class FileDownloadService {

	public interface FileDownloadListener {
		void onFileDownloadFinished(String url, boolean failed);
	}

	/**
	 * Created on first use. getInstance is synchronized, so only one instance exists.
	 */
	private static FileDownloadService instance = null;

	private final LinkedList<FileDownloadRequest> queue = new LinkedList<>();
	/**
	 * URLs that failed since the last clear(); they are not retried, because the map view asks
	 * again for its missing tiles on every redraw that a finished download triggers.
	 */
	private final HashSet<String> failedUrls = new HashSet<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, because it is set from any thread and read in the runnable on the main thread.
	 */
	private volatile FileDownloadListener listener = null;
	/**
	 * Guarded by this. It is the request in progress, so add skips a duplicate of it.
	 */
	private FileDownloadRequest current = null;
	private Thread worker = null;

	public static synchronized FileDownloadService getInstance() {
		if (instance == null)
			instance = new FileDownloadService();
		return instance;
	}

	/**
	 * Queues the request and returns at once; a request already queued or running is skipped.
	 */
	public synchronized void add(FileDownloadRequest request) {
		// A URL that failed is dropped without any callback until clear().
		if (failedUrls.contains(request.url) || (current != null && current.isSame(request)))
			return;
		for (FileDownloadRequest r : queue)
			if (r.isSame(request))
				return;
		queue.add(request);
		// The worker sets itself to null under the same lock when the queue is empty. A concurrent
		// add therefore either queues for the running worker or starts a new one.
		if (worker == null) {
			worker = new Thread(this::work, "FileDownloadService");
			worker.start();
		}
	}

	/** The last listener set gets the callbacks; null for none. */
	public void setListener(FileDownloadListener listener) {
		this.listener = listener;
	}

	/** Drops the pending requests. */
	public synchronized void clear() {
		// A download already running is not stopped, and its callback still comes.
		queue.clear();
		failedUrls.clear();
	}

	public synchronized boolean isRunning() {
		return worker != null;
	}

	private void work() {
		while (true) {
			final FileDownloadRequest request;
			synchronized (this) {
				current = queue.poll();
				if (current == null) {
					worker = null;
					return;
				}
				request = current;
			}
			boolean failed = false;
			try {
				// Runs outside the lock, so add does not wait for the network.
				request.execute();
			} catch (Exception e) {
				Log.e("FileDownloadService", "Download failed: " + request.url + " " + e);
				failed = true;
			}
			synchronized (this) {
				if (failed)
					failedUrls.add(request.url);
			}
			final boolean result = failed;
			handler.post(() -> {
				// The listener is read when the runnable runs, so one set in between gets the
				// callback.
				FileDownloadListener l = listener;
				if (l != null)
					l.onFileDownloadFinished(request.url, result);
			});
		}
	}
}
