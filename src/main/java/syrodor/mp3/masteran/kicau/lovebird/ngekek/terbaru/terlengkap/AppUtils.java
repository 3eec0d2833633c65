package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.content.Context;

/** What the screens say of the app as the source of the tracks. */
final class AppUtils {
	/** The app's icon. */
	static int getSourceIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	/** The name of the source whose icon is given: this app. */
	static String getSourceTitle(Context context, int iconId) {
		// loadLabel gives the label resource's text, or the package name when the app has no
		// label.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
