package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the theme. */
final class ThemeUtils {
	static int getColorAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// A colour resource is resolved through getColor. Otherwise the attribute held a literal
		// colour in data.
		return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
	}

	/** The style an attribute names, or 0. */
	static int getStyleAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Returns 0 when the theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static ContextThemeWrapper getThemeStyle(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	static int getAccentColor(ContextThemeWrapper theme) {
		return getColorAttr(theme, android.R.attr.colorAccent);
	}

	/** The colour dimmed to half its opacity, for indicators that are off. */
	static int getAdjustedColor(ContextThemeWrapper theme, int color) {
		// Integer division halves the alpha: 255 becomes 127, and 1 becomes 0.
		return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
	}
}
