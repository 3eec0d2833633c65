/*
 * Downloads one URL per queued request to a file path on the IntentService worker thread, holding
 * a Wi-Fi lock meanwhile and reporting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as
 * local broadcasts that carry the request's own extras. Cancel requests come through
 * onStartCommand on the main thread, which sets the service's cancelled flag and the running
 * listener's flag. HttpDownloader reads that flag back as the return value of publishProgress. The
 * volatile fields currentUrl, currentTimestamp and cancelled are shared between the two threads.
 * broadcastManager is created in onCreate, which runs before any request is handled.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread (onStartCommand, onDestroy) and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * currentUrl and currentTimestamp identify the request being handled, so a cancel can be
	 * matched against it.
	 */
	private volatile String currentUrl;
	private volatile long currentTimestamp;
	DownloadListener listener;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns the target file, or null when an argument is null or an IOException occurred (after
	 * broadcasting ERROR). An IllegalArgumentException for an unnamable target propagates to the
	 * caller.
	 */
	private File download(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File result = null;
		
		if(fromUrl != null && toPath != null) {
			File dst = null;
			dst = new File(toPath);
			if(dst.isDirectory()) {
				String fn = URLUtil.guessFileName(fromUrl, null, null);
				if(fn != null) {
					dst = new File(dst, fn);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			
			// With overwrite off, an existing file is returned as is: no network call and no
			// DOWNLOADING broadcast.
			if(!overwrite && dst.exists()) {
				result = dst;
			} else {
				WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
							Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				
				try {
					if (wifiLock != null) {
						// Without reference counting, one release frees the lock however often it
						// was acquired.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException ex) {
							ex.printStackTrace();
						}
					}
					
					Intent broadcastIntent = null;
					String absPath = dst.getAbsolutePath();
					
					broadcastIntent = new Intent();
					broadcastIntent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.FileDownloader.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if(originalIntent != null) {
						// Original extras are copied first, so the FROM_URI and TO_PATH put below
						// replace any same-named values.
						broadcastIntent.putExtras(originalIntent.getExtras());
					}
					broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", fromUrl);
					broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TO_PATH", absPath);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					// The listener is kept in a field so a cancel arriving from the main thread
					// can reach the running transfer; a cancel that came before it is carried over.
					listener = new DownloadListener(fromUrl, new Intent(originalIntent));
					listener.cancelled = this.cancelled;
					HttpDownloader.download(fromUrl, dst, acceptHeader, unacceptableMimeTypes, listener);
					// Reached only if HttpDownloader returned without throwing.
					result = dst;
				} catch(IOException ex) {
					ex.printStackTrace();
					this.broadcastError(fromUrl, ex.getMessage(), originalIntent);
				} finally {
					if (wifiLock != null) {
						// Checking isHeld covers the case where acquire threw and the lock was
						// never taken.
						if (wifiLock.isHeld()) {
							wifiLock.release();
						}
					}
				}
			}
		}
		
		return result;	
	}
	
	private void broadcastCancelled(String fromUrl, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", fromUrl);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String fromUrl, String message, Intent originalIntent) {
		Intent broadcastIntent = null;
		
		broadcastIntent = new Intent();
		broadcastIntent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", fromUrl);
		broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Callback given to HttpDownloader: it takes the total size, broadcasts progress and signals
	 * cancellation through its return value.
	 */
	final class DownloadListener implements HttpDownloader.ProgressListener {
		private String url;
		private Intent originalIntent;
		
		private long totalBytes;
		volatile boolean cancelled;
		
		DownloadListener(String url, Intent originalIntent) {
			this.url = url;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final int getBufferSize() {
			// Buffer is 5% of the total size but at least 2097152 bytes: a total of 100000000
			// gives 5000000, while 10000000 gives 500000 and so 2097152. Before setTotalBytes is
			// called, totalBytes is 0, which also gives 2097152.
			return Math.max((int) (((double) totalBytes) * 0.05D), 2097152);
		}
		
		@Override
		public final boolean publishProgress(long progress) {
			// Once cancelled, no more PROGRESS broadcasts are sent.
			if (!cancelled) {
				Intent broadcastIntent = null;
				String fromUrl;
				long totalBytes;

				fromUrl = url;
				totalBytes = this.totalBytes;
				
				broadcastIntent = new Intent();
				broadcastIntent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.FileDownloader.broadcast.PROGRESS");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(originalIntent != null) {
					broadcastIntent.putExtras(originalIntent.getExtras());
				}
				broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", fromUrl);
				broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PROGRESS_BYTES", progress);
				broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// The flag is returned even when nothing was sent, so the downloader sees the cancel
			// on its next progress call.
			return this.cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here because every broadcast path uses it, and onCreate precedes
		// onStartCommand.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks both flags so a transfer still running on the worker thread sees the cancel.
		this.cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel requests were handled in onStartCommand; they are not downloads.
		if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String fromUrl = null;
		String toPath = null;
		String acceptHeader = null;
		ArrayList<String> unacceptableMimeTypes = null;
		boolean overwrite = true;
		
		fromUrl = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI");
		this.currentUrl = fromUrl;
		
		// A missing timestamp reads as 0, which turns off the age check in onStartCommand.
		currentTimestamp = intent.getLongExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TIMESTAMP", 0);
		toPath = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TO_PATH");
		acceptHeader = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.ACCEPT_HEADER");
		unacceptableMimeTypes = intent.getStringArrayListExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.UNACCEPTABLE_MIME_TYPES");
		overwrite = intent.getBooleanExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.OVERWRITE", true);
		
		if(this.currentUrl != null && toPath != null) {
			File file = this.download(this.currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation is checked first, so a cancelled request reports CANCELLED even if a
			// file was returned.
			if(this.cancelled) {
				this.broadcastCancelled(this.currentUrl, intent);
			} else if(file != null) {
				Intent broadcastIntent = null;
				String fromUrl1, absPath;

				fromUrl1 = this.currentUrl;
				absPath = file.getAbsolutePath();
				
				broadcastIntent = new Intent();
				broadcastIntent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.FileDownloader.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", fromUrl1);
				broadcastIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TO_PATH", absPath);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else {
			// A missing URL or path yields ERROR; currentUrl may itself be null in that broadcast.
			this.broadcastError(this.currentUrl, getString(R.string.error_invalid_parameters), intent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null
					&& action.equals("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.FileDownloader.action.CANCEL")) {

				String cancelFromUrl = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI");
				long cancelTime = intent.getLongExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TIMESTAMP", 0);
				// a cancel request older than the current download is ignored
				boolean valid = !((cancelTime != 0) && (currentTimestamp != 0) && (cancelTime < currentTimestamp));
				
				// A cancel with no URL stops whatever is running; an empty URL never matches;
				// otherwise it must equal currentUrl and not be stale.
				if (cancelFromUrl == null || ((cancelFromUrl.length() > 0) && cancelFromUrl.equals(currentUrl) && valid)) {
					this.cancelled = true;
					if (listener != null)
						listener.cancelled = true;
					this.broadcastCancelled(this.currentUrl, intent);
					stopSelf();
				}
			}
		}

		// The superclass queues every intent, cancels included, for onHandleIntent, which is why
		// that method skips the CANCEL action.
		return super.onStartCommand(intent, flags, startId);
	}
}
