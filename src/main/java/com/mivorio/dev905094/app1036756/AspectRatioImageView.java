package com.mivorio.dev905094.app1036756;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. It can also cap its size at a
 * fraction of the size of a chosen ancestor.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
		
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// ariv_adjust holds the scaling flags: 1 = width, 2 = height
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_ariv_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_ariv_adjust, 0) & 2) == 2;
		// View.NO_ID means no ancestor is chosen, so the ancestor cap is skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1F);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// When both ratios are 1, the ancestor search is skipped even if an ancestor ID is set.
		if (parentId != View.NO_ID && (widthRatio != 1D || heightRatio != 1D))
		{
			// walk up the view hierarchy to find the first ancestor with the
			// required ID
			View ancestor = (View) getParent();
			while (ancestor != null)
			{
				if (ancestor.getId() == parentId)
				{
					// derive a width and height from the ancestor's layout
					// width/height or its measured width/height
					final ViewGroup.LayoutParams params = ancestor.getLayoutParams();
					if (params != null)
					{
						// try to get an actual width or height for the
						// ancestor
						final double refWidth = params.width > 0 ? params.width : ancestor.getMeasuredWidth();
						final double refHeight = params.height > 0 ? params.height : ancestor.getMeasuredHeight();
						if (refWidth > 0 || refHeight > 0)
						{
							// apply ratios
							double adjustedMaxWidth = maxWidth;
							double adjustedMaxHeight = maxHeight;

							if (refWidth > 0)
							{
								// Example: ancestor 400 wide, widthRatio 0.5, padding 20 gives a
								// cap of 180.
								adjustedMaxWidth = (refWidth * widthRatio) - paddingWidth;
							}
							if (refHeight > 0)
							{
								adjustedMaxHeight = (refHeight * heightRatio) - paddingHeight;
							}
							// apply adjusted max width/height if they are less
							// than
							// current constraint
							if (adjustedMaxWidth > 0D && maxWidth > adjustedMaxWidth)
							{
								maxWidth = adjustedMaxWidth;
							}
							if (adjustedMaxHeight > 0D && maxHeight > adjustedMaxHeight)
							{
								maxHeight = adjustedMaxHeight;
							}
						}
					}
					// The search stops at the first ancestor with the ID, even when it has no
					// layout params.
					break;
				}
				// The window's root view has a parent that is not a View, which ends the search.
				ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
			}
		}
		final Drawable d = getDrawable();
		// If there's no drawable set then invoke regular super method and
		// return.
		if (d == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (adjustWidth && adjustHeight)
		{
			final double dw = d.getIntrinsicWidth();
			final double dh = d.getIntrinsicHeight();
			if (dw > 0 && dh > 0)
			{
				double scaleX = Math.abs(maxWidth / dw);
				double scaleY = Math.abs(maxHeight / dh);
				// Taking the smaller scale makes both sides fit. Example: drawable 200x100, limits
				// 300x300: scaleX 1.5, scaleY 3, so the content is 300x150 plus padding.
				final double scale = Math.min(scaleX, scaleY);
				// scale.
				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) ((scale * dw) + 0.5D) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) ((scale * dh) + 0.5D) + paddingHeight, MeasureSpec.EXACTLY));
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (adjustWidth)
		{
			final double dw = d.getIntrinsicWidth();
			if (dw > 0)
			{
				final double dh = d.getIntrinsicHeight();
				// The width follows the incoming spec, and the height is forced to match the
				// drawable's ratio. Example: maxWidth 300 with a 200x100 drawable gives 150 plus
				// padding; adding 0.5 rounds half up.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((maxWidth * dh / dw) + 0.5D)
						+ paddingHeight, MeasureSpec.EXACTLY));
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (adjustHeight)
		{
			final double dh = d.getIntrinsicHeight();
			if (dh > 0)
			{
				final double dw = d.getIntrinsicWidth();
				// Mirror of the width case: the width is forced from maxHeight times dw/dh.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maxHeight * dw / dh) + 0.5D) + paddingWidth,
						MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
