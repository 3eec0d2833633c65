package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

/** Attribute sets read by the app's custom views, in the index order they read them. */
final class ViewAttrs {
	static final class Styleable {
		static final int[] AspectRatioImageView = {
				R.attr.drawableMatch, R.attr.heightRatio, R.attr.parentView, R.attr.widthRatio };
	}
}
