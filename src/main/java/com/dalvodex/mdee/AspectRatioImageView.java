/*
 * Scales its drawable so the drawable keeps its own aspect ratio, adjusting the width, the height
 * or both as the adjust attribute chooses. The constructor reads all styled attributes once into
 * final fields. onMeasure subtracts padding from the offered sizes. If a ratioTarget id is set, it
 * walks up the parent chain to the ancestor with that id and lowers the limits to a fraction of
 * that ancestor's size. It then hands exact specs, derived from the drawable's intrinsic size, to
 * ImageView's own measuring.
 */
package com.dalvodex.mdee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;

	private final boolean adjustHeight;

	/**
	 * Resource id of the ancestor whose size caps this view. The value -1, read when the attribute
	 * is absent, turns the cap off. The two ratios are fractions of that ancestor's width and
	 * height.
	 */
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;

	// ================================================================================
	// Constructors
	// ================================================================================

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: bit 1 turns on width adjustment and bit 2 height, so 3 turns on
		// both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	// ================================================================================
	// Instance methods
	// ================================================================================

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int extraWidth = getPaddingLeft() + getPaddingRight();
		int extraHeight = getPaddingTop() + getPaddingBottom();

		// The spec mode is ignored; only the size, less padding, is taken as the space for the
		// image.
		double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
		double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - extraHeight;

		double rw = 0.0, rh = 0.0;
		if (ratioTargetId != -1) {
			// If both ratios are exactly 1.0, the walk is skipped, so a target with default ratios
			// caps nothing.
			if (this.widthRatio != 1.0 || this.heightRatio != 1.0) {
				View parent = (View)this.getParent();
				while (parent != null) {
					if (parent.getId() == this.ratioTargetId) {
						ViewGroup.LayoutParams params = parent.getLayoutParams();
						if (params != null) {
							// A positive layout width is a fixed size and is used as it is.
							// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
							// measured width is used instead. Example: width 400, widthRatio 0.5
							// and horizontal padding 20 give rw = 180.
							double width = (params.width > 0 ? params.width : parent.getMeasuredWidth());
							rw = width * this.widthRatio - extraWidth;
							if (params.height > 0) {
								rh = params.height * this.heightRatio - extraHeight;
							} else {
								double height = parent.getMeasuredHeight();
								rh = height * this.heightRatio - extraHeight;
							}
							// The cap can only shrink a limit, and a non-positive cap is ignored.
							if (rw > 0 && maxWidth > rw) {
								maxWidth = rw;
							}
							if (rh > 0 && maxHeight > rh) {
								maxHeight = rh;
							}
						}
						break;
					}
					// The walk ends at the root, whose parent is not a View.
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, so it falls back to ordinary
				// measuring.
				if (w > 0.0 && h > 0.0) {
					// The smaller scale fits both limits. For example, maxWidth 300, maxHeight 200
					// and a 100x100 drawable give scales 3 and 2, so the view is 200x200 plus
					// padding. Adding 0.5 before the int cast rounds to the nearest pixel.
					double ratio = Math.min(Math.abs(maxWidth/w), Math.abs(maxHeight/h));
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec((int)(w * ratio + 0.5) + extraWidth, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec((int)(h * ratio + 0.5) + extraHeight, View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				if (w > 0.0) {
					// The width spec passes through unchanged and only the height follows the
					// drawable. For example, maxWidth 300 and a 150x100 drawable give ratio 2 and
					// a height of 200 plus padding.
					double ratio = maxWidth / w;
					super.onMeasure(widthMeasureSpec,
							View.MeasureSpec.makeMeasureSpec((int)(ratio * h + 0.5) + extraHeight, View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				if (h > 0.0) {
					double ratio = maxHeight / h;
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(ratio * w + 0.5) + extraWidth, View.MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
