/*
 * Background IntentService that downloads a requested URI to a file, one queued intent at a time,
 * and reports each stage through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED. onHandleIntent runs on the worker thread, resolves the target file, holds a Wi-Fi
 * lock and hands the transfer to DownloadHelper with a ProgressReporter. onStartCommand matches
 * CANCEL intents on the main thread against the volatile fromUri and timestamp and raises the
 * cancelled flags that the worker reads.
 */
package com.mivorio.dev728034.app872487;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written by the worker for the current request and read by onStartCommand to decide whether a
	 * cancel applies.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after the download returns.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Reporter of the running download, kept so a cancel or onDestroy can flag it while
	 * DownloadHelper is still calling it.
	 */
	volatile ProgressReporter reporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents were handled in onStartCommand; they download nothing.
		if ("com.mivorio.dev728034.app872487.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// When extras are missing, the timestamp defaults to 0, which matchesTimestamp treats as
		// matching any cancel, and overwrite defaults to true.
		fromUri = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev728034.app872487.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev728034.app872487.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev728034.app872487.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// A cancel during the transfer takes precedence over a returned file, so a CANCELLED
			// broadcast is sent instead of DOWNLOADED.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}
			if (file != null) {
				String downloadedUri = fromUri;
				String absolutePath = file.getAbsolutePath();
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.mivorio.dev728034.app872487.FileDownloader.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					downloadedIntent.putExtras(intent.getExtras());
				downloadedIntent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", downloadedUri);
				downloadedIntent.putExtra("com.mivorio.dev728034.app872487.extra.TO_PATH", absolutePath);
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev728034.app872487.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.mivorio.dev728034.app872487.extra.TIMESTAMP", 0);
					// a cancel request older than the current download does not apply to it
					boolean matchesTimestamp = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
					// A null fromUri cancels whatever is running, an empty one cancels nothing,
					// and otherwise the URI and timestamp must both match.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchesTimestamp)) {
						cancelled = true;
						if (reporter != null) {
							reporter.cancelled = true;
						}
						broadcastCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		// Every intent, cancels included, still goes to the superclass and is queued for
		// onHandleIntent, which skips cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (reporter != null) {
			reporter.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Returns the target file on success or when an existing file is kept, and null after an I/O
	 * error, which has already been broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
	                          final Collection<String> unacceptableMimeTypes,
	                          boolean overwrite, Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			// A directory target gets a file name guessed from the URI; for example, a URI ending
			// in /a/report.pdf saves to dir/report.pdf.
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile, filename);
			}

			// With overwrite off, an existing file counts as downloaded, with no network access
			// and no DOWNLOADING broadcast.
			if (!overwrite && toFile.exists())
				return toFile;

			// A full Wi-Fi lock keeps Wi-Fi active for the transfer, and the finally block
			// releases it on every path.
			WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Exampleco-FileDownloader");
			try
			{
				if (wifiLock != null) {
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e){
						e.printStackTrace();
					}
				}

				String toPathString = toFile.getAbsolutePath();
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev728034.app872487.FileDownloader.broadcast.DOWNLOADING");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev728034.app872487.extra.TO_PATH", toPathString);
				broadcastManager.sendBroadcast(intent);

				// Stored in the field before the transfer starts, so a cancel that arrives
				// meanwhile can reach it.
				reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
				DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
				return toFile;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				broadcastError(fromUri, ioe.getMessage(), originalIntent);
			} finally {
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return null;
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev728034.app872487.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev728034.app872487.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev728034.app872487.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final class ProgressReporter implements DownloadHelper.ProgressListener {
		private long totalBytes;
		private String sourceUri;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressReporter(String sourceUri, Intent originalIntent) {
			this.sourceUri = sourceUri;
			this.originalIntent = originalIntent;
		}

		// report progress every 5% of the total, but at least every 2 MB
		@Override
		public final int getProgressInterval(){
			// Example: a 100 MB total gives 5 MB steps, while a 10 MB total gives 512 KB, which is
			// raised to the 2 MB floor; before setTotalBytes is called the interval is 2 MB.
			return Math.max((int)(0.05 * totalBytes), 2048*1024);
		}

		@Override
		public final boolean onProgress(long downloadedBytes){
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev728034.app872487.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", sourceUri);
				intent.putExtra("com.mivorio.dev728034.app872487.extra.PROGRESS_BYTES", downloadedBytes);
				intent.putExtra("com.mivorio.dev728034.app872487.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// Returns true once cancelled, and no PROGRESS broadcast is sent in that case.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
