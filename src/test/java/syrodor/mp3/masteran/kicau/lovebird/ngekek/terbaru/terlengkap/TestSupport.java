package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Application;
import android.app.Service;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part: a local HTTP server, a recorder of local broadcasts, and a wait that runs the main
 * looper and starts the services that the app asked for, as Android would.
 */
final class TestSupport {
	/**
	 * Ends with a dot so that a class or action name can be appended directly.
	 */
	static final String P = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.";
	/**
	 * Keyed by class name, so there is at most one running instance per service, as on Android.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static Application servicesApp;
	/**
	 * Never reset, so start ids keep rising across the tests in one JVM. The first delivery gets
	 * 1.
	 */
	private static int startId;

	/** Starts each test as a new process: no services, no local broadcast receivers. */
	private static void newProcess() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new Application, so a different instance marks the start
		// of a new test.
		if (app != servicesApp) {
			services.clear();
			servicesApp = app;
			try {
				// LocalBroadcastManager keeps its receivers in a static instance. Clearing it
				// drops the receivers of earlier tests. If the field is renamed, this fails with
				// an AssertionError.
				java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Destroys the running instance of a service. */
	static void stop(Class<? extends Service> type) {
		newProcess();
		// remove gives null for a service that is not running, so stopping one that was never
		// started throws.
		services.remove(type.getName()).destroy();
	}

	/** The running instance of a service, created as Android would create it. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		newProcess();
		ServiceController<? extends Service> controller = services.get(type.getName());
		// A service that called stopSelf is replaced by a fresh instance on its next use.
		if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
			if (controller != null) {
				controller.destroy();
			}
			// Only onCreate runs here. Start commands arrive through runStartedServices.
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Delivers each intent that the app passed to startService to its service. */
	@SuppressWarnings("unchecked")
	static void runStartedServices() {
		Intent intent;
		// Each call takes an intent off the queue, so the loop also delivers starts that
		// onStartCommand itself requests.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
				service.onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	static HttpServer server(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port. A backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/**
	 * Serves a track as two halves: /missing* is not found, *.html is a web page, and /slow* waits
	 * for the latch between the halves.
	 */
	static HttpServer trackServer(byte[] half, java.util.concurrent.CountDownLatch release) throws IOException {
		return server(exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
				// The full length is declared up front, so for /slow the client knows the size
				// before the second half arrives.
				exchange.sendResponseHeaders(200, half.length * 2L);
				try (java.io.OutputStream out = exchange.getResponseBody()) {
					out.write(half);
					out.flush();
					if (path.startsWith("/slow")) {
						// The result of await is ignored: after ten seconds the second half is
						// sent anyway.
						release.await(10, java.util.concurrent.TimeUnit.SECONDS);
					}
					out.write(half);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			exchange.close();
		});
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Records the local broadcasts whose action starts with a prefix. */
	static List<Intent> record(String actionPrefix, String... actions) {
		newProcess();
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(actionPrefix + action);
		}
		// An intent matches only if each of its categories is in the filter, so this lets intents
		// that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Context context = RuntimeEnvironment.getApplication();
		// Never unregistered here. The next test's newProcess drops it.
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
			// "a.b.DONE" gives "DONE". An action without a dot is kept whole.
			names.add(action.substring(action.lastIndexOf('.') + 1));
		}
		return names;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idle, start the services, then idle again, so that posts and broadcasts made by
			// onStartCommand have run before the check.
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// Gives background threads and the HTTP server time to progress between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
