package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Whether the network and the storage can be used; reads them through the app context set once. */
final class NetworkState {
	private static Context context;

	/**
	 * The application context is stored in place of the caller's, so an activity passed here is
	 * not held by the static field.
	 */
	static void setContext(Context context) {
		NetworkState.context = context.getApplicationContext();
	}

	static Context getContext() {
		return context;
	}

	/** True when a network is connected, so downloads may run. */
	static boolean isConnected() {
		// The context is null until setContext runs, so this throws if called before it. A missing
		// service counts as not connected.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** True when the external storage is mounted, so downloaded copies stay usable. */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
