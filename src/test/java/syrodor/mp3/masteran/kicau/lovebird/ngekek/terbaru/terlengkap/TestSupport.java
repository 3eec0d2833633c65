package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** A local HTTP server, a recorder of local broadcasts and a wait that keeps the main looper running. */
final class TestSupport {
	static final String P = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.";

	static HttpServer server(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Records the local broadcasts whose action starts with a prefix. */
	static List<Intent> record(String actionPrefix, String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(actionPrefix + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static List<String> actions(List<Intent> intents) {
		List<String> names = new ArrayList<>();
		for (Intent intent : intents) {
			String action = intent.getAction();
			names.add(action.substring(action.lastIndexOf('.') + 1));
		}
		return names;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
