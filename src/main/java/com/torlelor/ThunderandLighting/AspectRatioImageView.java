package com.torlelor.ThunderandLighting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's intrinsic aspect ratio. Its bounds can be capped
 * by a scaled size of a chosen ancestor.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioParentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit flags: 1 matches width, 2 matches height, 3 matches both. The default 0 leaves
		// measuring to ImageView.
		int matchOrientation = a.getInt(R.styleable.AspectRatioImageView_matchOrientation, 0);
		matchWidth = (matchOrientation & 1) == 1;
		matchHeight = (matchOrientation & 2) == 2;
		
		// NO_ID means no ancestor id was given, which turns off the ancestor cap below.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		// All values are read before recycling, because the TypedArray must not be used
		// afterwards.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double actualMaxWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding;
		double actualMaxHeight = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding;

		// The ancestor is only looked up when an id is set and at least one ratio differs from 1.
		// With both ratios at 1 it is ignored.
		if(ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			// If no ancestor has ratioParentId, the bounds from the measure specs stay unchanged.
			while(parent != null) {
				if(parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
					// Use the parent's layout param size when set, otherwise fall back to its measured size
					double parentMaxWidth = 0, parentMaxHeight = 0;
					if(parentLayout != null) {
						// Example: parent width 400, widthRatio 0.5, horizontal padding 20 gives a
						// cap of 400 * 0.5 - 20 = 180.
						if(parentLayout.width > 0) parentMaxWidth = (parentLayout.width * widthRatio) - horizontalPadding; else parentMaxWidth = (parent.getMeasuredWidth() * widthRatio) - horizontalPadding;
						if(parentLayout.height > 0) parentMaxHeight = (parentLayout.height * heightRatio) - verticalPadding; else parentMaxHeight = (parent.getMeasuredHeight() * heightRatio) - verticalPadding;
						// A non-positive cap, such as from an unmeasured parent, is ignored rather
						// than shrinking the view to zero.
						if(parentMaxWidth > 0) actualMaxWidth = Math.min(actualMaxWidth, parentMaxWidth);
						if(parentMaxHeight > 0) actualMaxHeight = Math.min(actualMaxHeight, parentMaxHeight);
					}
					break;
				}
				// The window's root has no View for a parent: the search ends there.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();

		if (d != null) {
			if(matchWidth && matchHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
	
				if (intrinsicWidth <= 0 || intrinsicHeight <= 0) { // divide by 0 check
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
	
				// The smaller factor scales the image so it fits both bounds. Example: intrinsic
				// 200x100 in 300x300 gives min(1.5, 3) = 1.5, so 300x150. A side measured
				// UNSPECIFIED, such as the height in a ScrollView, bounds nothing: the other side
				// alone scales the image.
				double actualRatio = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(actualMaxWidth / intrinsicWidth)
						: widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(actualMaxHeight / intrinsicHeight)
						: Math.min(
						Math.abs(actualMaxWidth / intrinsicWidth),
						Math.abs(actualMaxHeight / intrinsicHeight));
	
				// Adding 0.5 before the int cast rounds to the nearest pixel instead of
				// truncating.
				int maxWidth = (int) (intrinsicWidth * actualRatio + 0.5);
				int maxHeight = (int) (intrinsicHeight * actualRatio + 0.5);
	
				// Padding is added back because the measure spec sizes include padding.
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(maxWidth + horizontalPadding,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(maxHeight + verticalPadding,
								MeasureSpec.EXACTLY));
			}
			else if(matchWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if(intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Height follows the available width. Example: width 300 with a 200x100
					// drawable gives 150. The width spec keeps its mode, its size capped by the
					// ancestor like the width the height follows.
					int maxHeight = (int) (actualMaxWidth * intrinsicHeight / intrinsicWidth + 0.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) actualMaxWidth + horizontalPadding, widthMode),  MeasureSpec.makeMeasureSpec(maxHeight + verticalPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(matchHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if(intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					int maxWidth = (int) (actualMaxHeight * intrinsicWidth / intrinsicHeight + 0.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth + horizontalPadding, MeasureSpec.EXACTLY),  MeasureSpec.makeMeasureSpec((int) actualMaxHeight + verticalPadding, heightMode));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
