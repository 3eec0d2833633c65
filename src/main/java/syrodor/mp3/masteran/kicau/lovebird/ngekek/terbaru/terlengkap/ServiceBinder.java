package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the reference does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
	/**
	 * The service may already be gone, so callers must check get() for null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
