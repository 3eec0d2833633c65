/*
 * Builds the start screen's list from the title strings and, when a row is tapped, starts the
 * activity at the same position in SCREENS.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start and the audio screens' parent: lists the screens by their titles and opens the one tapped. */
public class MainActivity extends ListActivity {
	/**
	 * Parallel to TITLES: entry i opens the screen whose title is row i, so both arrays must keep
	 * the same length and order.
	 */
	private static final Class<?>[] SCREENS = { Audio446939.class, Audio446942.class, Audio446947.class, Audio446951.class,
			Audio446713.class };
	private static final int[] TITLES = { R.string.Audio446939_activity_title, R.string.Audio446942_activity_title,
			R.string.Audio446947_activity_title, R.string.Audio446951_activity_title,
			R.string.Audio446713_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			// Titles are resolved once here, in the locale of this activity's creation.
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
