/*
 * Checks two custom views inside a plain activity. DetachingRecyclerView lets go of its adapter
 * once it is removed from the window. AspectRatioImageView sizes itself from its drawable, capped
 * by a parent's size times the given ratios.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		// An empty adapter is enough, since the test only checks which adapter the view holds.
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 0;
			}
		};
		recycler.setAdapter(adapter);
		root.addView(recycler);
		assertSame(adapter, recycler.getAdapter());
		// Removing the view from the attached root detaches it from the window, and that is what
		// clears the adapter.
		root.removeView(recycler);
		assertNull(recycler.getAdapter());
	}

	@Test
	public void aspectRatioImageViewScalesTheDrawableWithinItsParentsRatios() {
		FrameLayout parent = new FrameLayout(activity);
		// The parentView attribute finds this parent by this id.
		parent.setId(android.R.id.text1);
		// The parent is never laid out, so these layout params supply the 1000 by 1000 size that
		// the ratios scale.
		parent.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.drawableMatch, "3")
				.addAttribute(R.attr.parentView, "@android:id/text1")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.2")
				.build());
		parent.addView(view);
		// A 200 by 100 drawable has a 2:1 ratio, which the measured size keeps.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// The AT_MOST 800 limits do not bind, because the 400 by 200 result fits within them.
		view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
		// Width cap 1000 * 0.5 = 500, height cap 1000 * 0.2 = 200: the height decides, scale 2.
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}
}
