package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Custom image view for resizing an image to fit its drawable's height and
 * width aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchDrawableWidth;
	private final boolean matchDrawableHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Calls the 3-arg constructor.
	 *
	 * @param context the <tt>Context</tt>
	 * @param attrs the <tt>AttributeSet</tt>
	 */
	public AspectRatioImageView(final Context context,
								final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Calls the super constructor and reads values from the custom layout
	 * attributes.
	 *
	 * @param context the <tt>Context</tt>
	 * @param attrs the <tt>AttributeSet</tt>
	 * @param defStyle the default layout style
	 */
	public AspectRatioImageView(final Context context,
								final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray styledAttrs =
				context.obtainStyledAttributes(attrs,
											   R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 of drawableMatch turns on width matching and bit 2 height matching, so a value of 3
		// sets both flags.
		matchDrawableWidth =
				(styledAttrs.getInt(R.styleable.AspectRatioImageView_drawableMatch, 0) & 1) == 1;
		matchDrawableHeight =
				(styledAttrs.getInt(R.styleable.AspectRatioImageView_drawableMatch, 0) & 2) == 2;

		// A value of -1 means no ancestor constraint, and onMeasure skips the parent lookup in
		// that case.
		parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The TypedArray is shared and must be recycled once the values are copied into the final
		// fields.
		styledAttrs.recycle();
	}

	/**
	 * Overrides the <code>onMeasure</code> method of the <tt>ImageView</tt>
	 * to measure and set the view dimensions to match the aspect ratio of
	 * the drawable image.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec,
							 final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();

		// maxWidth and maxHeight are the content area after padding is removed, and all scaling
		// below works in that space.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec)
									 - paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
									  - paddingVertical;

		// set maxWidth and maxHeight based on constraint from parent view
		// if it has been set
		if (parentViewId != -1
			&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			// The walk goes up the view tree until it finds the view whose id equals parentViewId;
			// only the first match is used.
			View parentView = (View) getParent();
			while (parentView != null) {
				if (parentView.getId() == parentViewId) {
					final ViewGroup.LayoutParams layoutParams =
							parentView.getLayoutParams();
					if (layoutParams != null) {
						double possibleMaxWidth = 0.0;
						// A fixed layout width is preferred; for wrap_content or match_parent
						// (zero or negative) the ancestor's last measured width is used.
						if (layoutParams.width > 0) {
							possibleMaxWidth = layoutParams.width;
						} else {
							possibleMaxWidth =
									parentView.getMeasuredWidth();
						}
						// With a parent width of 1000, a widthRatio of 0.5 and padding of 20, the
						// limit becomes 1000 * 0.5 - 20 = 480.
						possibleMaxWidth =
								possibleMaxWidth * widthRatio
								- paddingHorizontal;

						double possibleMaxHeight = 0.0;
						if (layoutParams.height > 0) {
							possibleMaxHeight =
									layoutParams.height * heightRatio
									- paddingVertical;
						} else {
							possibleMaxHeight =
									parentView.getMeasuredHeight()
									* heightRatio
									- paddingVertical;
						}

						// A cap only takes effect when it is positive and tighter than the measure
						// spec, so a zero measured size never collapses the view.
						if (possibleMaxWidth > 0.0
							&& maxWidth > possibleMaxWidth) {
							maxWidth = possibleMaxWidth;
						}
						if (possibleMaxHeight > 0.0
							&& maxHeight > possibleMaxHeight) {
							maxHeight = possibleMaxHeight;
						}
					}
					break;
				}
				parentView = (View) parentView.getParent();
			}
		}

		// Get the width and height of the source image
		final Drawable d = getDrawable();
		if (d != null) {
			if (matchDrawableWidth && matchDrawableHeight) {
				final double drawableWidth = d.getIntrinsicWidth();
				final double drawableHeight = d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, so they fall through to the default
				// ImageView measurement.
				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					double scaleWidth;
					double scaleHeight;

					// Math.abs guards against padding that exceeds the spec size, which would make
					// maxWidth or maxHeight negative.
					scaleWidth = Math.abs(maxWidth / drawableWidth);
					scaleHeight = Math.abs(maxHeight / drawableHeight);

					// scale to whichever dimension is more constrained
					final double scale = Math.min(scaleWidth, scaleHeight);

					// The + 0.5 rounds to nearest. For a 200x100 drawable with a scale of 2.4, the
					// spec becomes 480 plus padding by 240 plus padding.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (scale
																* drawableWidth + 0.5)
														+ paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (scale
																* drawableHeight + 0.5)
														+ paddingVertical, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchDrawableWidth) {
				final double drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// Only the height is forced, derived from maxWidth times the drawable aspect;
					// the width spec from the parent passes through unchanged.
					super.onMeasure(widthMeasureSpec,
									MeasureSpec.makeMeasureSpec((int) (((maxWidth
																		 * d.getIntrinsicHeight())
																		/ drawableWidth) + 0.5)
																+ paddingVertical, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchDrawableHeight) {
				final double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Only the width is forced, from maxHeight times the drawable aspect; the
					// parent's height spec is kept.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (((maxHeight
																 * d.getIntrinsicWidth())
																/ drawableHeight) + 0.5)
														+ paddingHorizontal, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// no ratios could be found
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// no dimensions available
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
