package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of the app's screens: content view, action bar title, Up navigation and the delayed ad. */
public abstract class AndromoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass sets its layout here, before any subclass code after super.onCreate looks
		// up views.
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			String[] parents = getParentClassNamesArray();
			// Up is offered only when the parent check passes and at least one parent class name
			// exists, because onOptionsItemSelected opens parents[0].
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && parents != null && parents.length > 0);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen has inflated its views by now. There is no swatch: the controls take the
		// action bar's text colour.
		onToolbarSwatchReady(-1, ThemeUtils.getColorAttr(this, android.R.attr.textColorPrimaryInverse));
		// The ad load is posted so that it runs after work already queued on the UI thread, and it
		// is skipped if the screen is finishing by then.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public void onDelayedAdLoad() {
	}

	/** A colour of -1 means none. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** Shows the menu the screen inflated. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
		return true;
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The platform hook forwards to the custom one, which keeps nothing unless a screen
		// overrides it.
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String[] parents = getParentClassNamesArray();
			// CLEAR_TOP brings back a running parent and closes the screens above it; finish
			// closes this one as well.
			startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ActivityHelper {
		/** Up is offered under the Material theme, which this theme family names. */
		public boolean isReachable(Activity activity, String theme) {
			TypedValue value = new TypedValue();
			// Both conditions must hold: the theme name must be "material" and the theme must
			// define colorPrimary.
			return "material".equals(theme) && activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
		}
	}
}
