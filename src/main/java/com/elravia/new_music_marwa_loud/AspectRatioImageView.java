/*
 * Sizes an ImageView so that its box follows the aspect ratio of its drawable. The constructor
 * reads the fit flags, an ancestor id and two ratios from styled attributes once. onMeasure then
 * limits the available width and height, optionally to a fraction of a named ancestor's size. It
 * scales the drawable's intrinsic size into that limit and hands exact measure specs to
 * ImageView's own measuring. With no drawable, no fit flag or a non-positive intrinsic dimension,
 * the incoming specs pass through unchanged.
 */
package com.elravia.new_music_marwa_loud;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView whose dimensions depend on the dimensions of the image in it.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit flags that share one attribute value; both set (value 3) fit the drawable inside both
	 * limits at once.
	 */
	public static final int FIT_WIDTH	= 1;
	public static final int FIT_HEIGHT	= 1<<1;
	
	private final boolean fitWidth, fitHeight;
	private final int parentViewId;
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 is read as a bit mask, so 3 sets both flags and 0 sets neither, leaving plain
		// ImageView measuring.
		this.fitWidth = (a.getInt(0, 0) & FIT_WIDTH) == FIT_WIDTH;
		this.fitHeight = (a.getInt(0, 0) & FIT_HEIGHT) == FIT_HEIGHT;
		// -1 means no ancestor is named, which turns off the ancestor limit in onMeasure.
		this.parentViewId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1.0f);
		this.heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	/**
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		double maxWidth, maxHeight;	// maxWidth and maxHeight will be applied to the bitmap. They are initialized to the width and height the ImageView currently has.
		maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		// With both ratios at 1.0 the walk is skipped, so the ancestor never limits the size.
		if (this.parentViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			View parentView = this.getParent() instanceof View ? (View) this.getParent() : null;
			while (parentView != null) {
				if (parentView.getId() == this.parentViewId) {
					final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed size and is used first; MATCH_PARENT
						// and WRAP_CONTENT are negative, so the measured width is used instead.
						// Example: lp.width 400, widthRatio 0.5 and hPadding 20 give newMaxWidth
						// 180.
						final double parentWidth = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
						final double newMaxWidth = parentWidth * this.widthRatio - hPadding;
						final double newMaxHeight;
						if (lp.height > 0) {
							newMaxHeight = lp.height * this.heightRatio - vPadding;
						} else {
							newMaxHeight = parentView.getMeasuredHeight() * this.heightRatio - vPadding;
						}
						// A new value is taken only if it is positive and tighter, so the ancestor
						// never enlarges the spec size.
						if (newMaxWidth > 0 && maxWidth > newMaxWidth) {
							maxWidth = newMaxWidth;
						}
						if (newMaxHeight > 0 && maxHeight > newMaxHeight) {
							maxHeight = newMaxHeight;
						}
					}
					// The walk stops at the first ancestor with the id, even if its layout params
					// are null.
					break;
				}
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
		}
		
		final Drawable d = this.getDrawable();
		if (d != null) {
			if (this.fitWidth && this.fitHeight) {
				final double x = d.getIntrinsicWidth(), y = d.getIntrinsicHeight();
				if (x > 0 && y > 0) {
					// The smaller scale keeps both sides inside the limits. Example: a 200x100
					// drawable with limits 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus
					// padding.
					final double ratio = Math.min(Math.abs(maxWidth/x), Math.abs(maxHeight/y));
					widthSize = (int) (x * ratio + 0.5) + hPadding;
					heightSize = (int) (y * ratio + 0.5) + vPadding;
					widthMode = heightMode = MeasureSpec.EXACTLY;
				} else {
					// Drawable has a non-positive dimension so just pass through with original measure specs
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (this.fitWidth) {
				final double x = d.getIntrinsicWidth();
				if (x > 0) {
					heightMode = MeasureSpec.EXACTLY;
					// Height follows the width limit while width keeps its incoming mode and size.
					// Example: a limit of 300 and a 200x100 drawable give 150 plus vertical
					// padding.
					heightSize = (int) (0.5 + maxWidth * d.getIntrinsicHeight() / x) + vPadding;
				} else {
					// Drawable has a non-positive dimension so just pass through with original measure specs
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (this.fitHeight) {
				final double y = d.getIntrinsicHeight();
				if (y > 0) {
					widthMode = MeasureSpec.EXACTLY;
					// The mirror of the width case: a height limit of 300 and a 200x100 drawable
					// give a width of 600 plus horizontal padding.
					widthSize = (int) (0.5 + maxHeight * d.getIntrinsicWidth() / y) + hPadding;
				} else {
					// Drawable has a non-positive dimension so just pass through with original measure specs
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				// this.fitWidth and this.fitHeight are both false
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
        	super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
		} else {
			// No Drawable for the ImageView
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }
}
