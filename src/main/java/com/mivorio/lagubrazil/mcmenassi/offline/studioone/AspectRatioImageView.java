/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of an enclosing ancestor's size. The constructor reads flags, an ancestor id and two ratios from
 * styled attributes once. onMeasure then narrows the space it is offered using that ancestor and
 * picks a scale from the drawable's intrinsic size according to the flags. It hands the result to
 * ImageView's own measuring as exact specs. With no drawable, no usable intrinsic size or no flag
 * set, the incoming specs pass through unchanged.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from the lowest bit of the adjust-flags attribute; together with adjustHeight both
     * dimensions are scaled as one.
     */
    private final boolean adjustWidth;
    /**
     * Set from the second bit of the same attribute, so a flags value of 3 turns on both
     * adjustments.
     */
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size caps this view; -1 when the attribute is absent, which
     * disables the ancestor search.
     */
    private final int ratioViewId;
    /**
     * Fraction of the ancestor's width this view may take; defaults to 1, which alone does not
     * trigger the ancestor search.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so only the XML attributes and theme supply values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Uses defStyle as the default style attribute and no default style resource; all values
        // are copied into final fields before the array is released.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
        // Index 0: adjust flags, 1: height ratio, 2: ratio view id, 3: width ratio
        adjustWidth = (typedArray.getInt(0, 0) & 1) == 1;
        adjustHeight = (typedArray.getInt(0, 0) & 2) == 2;
        ratioViewId = typedArray.getResourceId(2, -1);
        widthRatio = typedArray.getFloat(3, 1);
        heightRatio = typedArray.getFloat(1, 1);
        // Returns the array to the pool; no reads may follow this call.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is subtracted from the offered sizes here and added back to computed sizes, so
        // the ratios act on the content area only.
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Limits start as the content size the parent offers, whatever the spec mode is.
        double limitWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double limitHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The ancestor is only consulted when an id is set and at least one ratio differs from 1.
        if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // A view ID and a width or height ratio have been specified.
            // Try to find the specified view ID in this view's parents
            ViewParent parent = this.getParent();
            View parentView = parent instanceof View ? (View) parent : null;
            // Walks up the hierarchy until an id matches or a parent that is not a View, such as
            // the view root, ends the search.
            while (parentView != null) {
                if (parentView.getId() == ratioViewId) {
                    // We have found the view with the specified view ID
                    // Determine if our desired size will exceed the size of the view
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    // A positive fixed layout size wins over the measured size; MATCH_PARENT and
                    // WRAP_CONTENT are negative, so they fall back to the ancestor's last measured
                    // size.
                    if (layoutParams != null) {
                        // Get the width of the view
                        double viewWidth = layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth();
                        // Get the height of the view
                        double viewHeight = layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight();
                        // Compute maximum width
                        viewWidth = viewWidth * widthRatio - paddingWidth;
                        // Compute maximum height
                        viewHeight = viewHeight * heightRatio - paddingHeight;

                        // Apply changes to limiting height and width
                        if (viewWidth > 0 && limitWidth > viewWidth) {
                            // The cap only lowers a limit and is ignored when it works out
                            // non-positive; an ancestor 400 wide with widthRatio 0.5 and padding
                            // 20 gives 180, so an offered 300 becomes 180.
                            limitWidth = viewWidth;
                        }
                        if (viewHeight > 0 && limitHeight > viewHeight) {
                            limitHeight = viewHeight;
                        }
                    }
                    // Stops at the first matching ancestor even when it has no layout params.
                    break;
                }
                parent = parentView.getParent();
                parentView = parent instanceof View ? (View) parent : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            int finalWidth, finalHeight;
            if (adjustWidth && adjustHeight) {
                final double dWidth = drawable.getIntrinsicWidth();
                final double dHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which sends them to default
                // measuring.
                if (dWidth > 0 && dHeight > 0) {
                    // The smaller scale makes the drawable fit both limits at its own aspect
                    // ratio; limits 300x300 and a 200x100 drawable give scales 1.5 and 3, so the
                    // content becomes 300x150.
                    final double widthScale = Math.abs(limitWidth / dWidth),
                                heightScale = Math.abs(limitHeight / dHeight),
                                ratio = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds non-negative values to nearest, then
                    // padding is added back.
                    finalWidth = (int) ((dWidth * ratio) + 0.5) + paddingWidth;
                    finalHeight = (int) ((dHeight * ratio) + 0.5) + paddingHeight;
                    // EXACTLY specs make ImageView take these sizes as they are.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double dWidth = drawable.getIntrinsicWidth();
                final double dHeight = drawable.getIntrinsicHeight();
                if (dWidth > 0) {
                    // The width spec passes through unchanged while the height follows from
                    // limitWidth and the drawable's height-to-width ratio; limit 300 and a 200x100
                    // drawable give 150 plus vertical padding.
                    finalHeight = (int)((limitWidth * dHeight / dWidth) + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double dWidth = drawable.getIntrinsicWidth();
                final double dHeight = drawable.getIntrinsicHeight();
                if (dHeight > 0) {
                    // Mirror of the width case: the height spec stays and the width follows from
                    // limitHeight, so limit 150 and a 200x100 drawable give 300 plus horizontal
                    // padding.
                    finalWidth = (int)((limitHeight * dWidth / dHeight) + 0.5) + paddingWidth;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No flag set, so plain ImageView measuring applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
