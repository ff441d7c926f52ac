package com.dev.app.talal.madah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that derives one or both of its measured dimensions from the
 * aspect ratio of its drawable.
 * <ul>
 * <li>matchWidth - keep the measured width and derive the height from it
 * <li>matchHeight - keep the measured height and derive the width from it
 * <li>both - scale the drawable's intrinsic size to fit the available space
 * </ul>
 * The available space can be capped by an ancestor view, given by
 * relativeToId, whose size is scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {

	// True if the height is derived from the measured width
	private final boolean matchWidth;
	// True if the width is derived from the measured height
	private final boolean matchHeight;
	// Id of the ancestor view that caps this view's size, or -1 if none
	private final int relativeToId;
	// Fraction of the ancestor's width available to this view
	private final double widthRatio;
	// Fraction of the ancestor's height available to this view
	private final double heightRatio;

	/**
	 * Default Constructor
	 *
	 * @param context
	 *            the layout context
	 * @param attrs
	 *            the set of attributes used to initialize
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Initialize an AspectRatioImageView object from specified parameters.
	 *
	 * @param context
	 *            the activity context
	 * @param attrs
	 *            the set of attributes to use to initialize
	 * @param defStyle
	 *            the style to use
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The flags form a bitmask, so a value of 3 sets both matchWidth and matchHeight and
		// selects the fit-both branch in onMeasure.
		this.matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1);
		this.matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2);
		// A missing relativeToId yields -1, which turns off the ancestor lookup in onMeasure.
		this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled once all values have been read; no reads may follow this
		// call.
		a.recycle();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int padding = this.getPaddingLeft() + this.getPaddingRight();
		int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

		// Start with the offered size of the object, less padding
		double myWidth = (MeasureSpec.getSize(widthMeasureSpec) - padding),
				myHeight = (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
		// Honor the ratio of the given ancestor's size
		if ((this.relativeToId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			// Locate the matching ancestor
			ViewParent p = getParent();
			// Walks up the parents until the view with relativeToId is found; if none matches, the
			// offered size is used unchanged.
			while (p instanceof View) {
				// The loop stops at the first non-View parent, such as the view root, so this cast
				// is safe.
				View matchedView = (View) p;
				if (matchedView.getId() == this.relativeToId) {
					ViewGroup.LayoutParams params = matchedView.getLayoutParams();
					if (params != null) {
						// A fixed layout width is preferred; match_parent and wrap_content are
						// negative, so they fall back to the measured width, e.g. 1080 * 0.5 - 20
						// padding = 520.
						final int width1 = params.width > 0 ? params.width : matchedView.getMeasuredWidth();
						double baseWidth = (width1 * this.widthRatio) - padding;
						double baseHeight =
								(params.height > 0 ? params.height * this.heightRatio : matchedView.getMeasuredHeight() * this.heightRatio)
										- verticalPadding;

						// Use the smaller of the given size and the ratio dimension,
						// unless the ratio dimension is not positive
						myWidth = (baseWidth > 0) && (myWidth > baseWidth) ? baseWidth : myWidth;
						// A non-positive ratio size is ignored, so a not-yet-measured ancestor
						// never shrinks this view to zero.
						myHeight = (baseHeight > 0) && (myHeight > baseHeight) ? baseHeight : myHeight;
					}
					// Only the nearest ancestor with the id is used.
					break;
				}
				p = p.getParent();
			}
		}

		// Get the drawable for the view
		Drawable d = getDrawable();
		// Without a drawable there is no aspect ratio, so the offered specs are passed through.
		if (d != null) {
			// Constraining both height and width, scale the image to fit
			if (this.matchWidth && this.matchHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();

				// Ensure valid intrinsic aspect ratio
				if ((iw > 0) && (ih > 0)) {
					// Scale that fits the intrinsic size into the available space
					double ratio = Math.min(Math.abs(myWidth / iw),
							Math.abs(myHeight / ih));
					// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 400x300 image
					// in 520x520 gives ratio 1.3, size 520x390, then padding is added back.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (iw * ratio + 0.5) + padding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
							(int) (ih * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
					return;
				} else {
					// Invalid intrinsic dimensions, just use the original specs
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}

			// Derive height from width using the image aspect ratio
			else if (this.matchWidth) {
				double iw = d.getIntrinsicWidth();

				// Ensure valid intrinsic aspect ratio
				if (iw > 0) {
					// Height follows the drawable's ratio, e.g. width 520 with a 400x300 image
					// gives 390; the width spec is passed through unchanged.
					double myHeight1 = (myWidth * d.getIntrinsicHeight())
							/ iw;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) (0.5 + myHeight1) + verticalPadding,
							MeasureSpec.EXACTLY));
					return;
				} else {
					// Invalid intrinsic dimensions, just use the original specs
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}

			// Derive width from height using the image aspect ratio
			else if (this.matchHeight) {
				double ih = d.getIntrinsicHeight();

				// Ensure valid intrinsic aspect ratio
				if (ih > 0) {
					// Width follows the drawable's ratio, e.g. height 390 with a 400x300 image
					// gives 520; the height spec is passed through unchanged.
					double width1 = (myHeight * d.getIntrinsicWidth())
							/ ih;

					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (0.5 + width1) + padding,
							MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				} else {
					// Invalid intrinsic dimensions, just use the original specs
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}

		// Reached when there is no drawable or neither match flag is set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
