/*
 * Sizes an image view from its drawable's intrinsic aspect ratio. The constructor turns XML
 * attributes into final fields, and onMeasure uses them on each pass. It takes the spec sizes
 * minus padding and may cap them at a ratio of a matching ancestor's size. It then derives one or
 * both dimensions from the drawable and hands EXACTLY specs to ImageView.onMeasure. Without a
 * drawable, or with neither mode bit set, default ImageView measuring applies.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} that sizes itself to keep the aspect ratio of its
 * drawable, optionally limited to a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Set from aspectMode; when this and measureByHeight are both false, onMeasure keeps the
     * incoming specs.
     */
    private final boolean measureByWidth;
    private final boolean measureByHeight;
    /**
     * Id of the ancestor whose size caps the available space; -1 means the attribute is absent and
     * turns the cap off.
     */
    private final int     parentId;
    /**
     * Fraction of the ancestor's width that may be used; with both ratios at the default 1.0 the
     * ancestor lookup is skipped.
     */
    private final double  widthRatio;
    private final double  heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of aspectMode turns on sizing from the width and bit 2 from the height. A value
        // of 3 sets both, which fits the image inside both limits.
        measureByWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        // For example, aspectMode 2 gives 2 & 1 = 0 and 2 & 2 = 2, so only the height drives the
        // size.
        measureByHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Hands the TypedArray back; it must not be read after this, which is why every attribute
        // is read above.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Space left for the image itself; padding is added back when the exact specs are built
        // below.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        if (parentId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d))
        {
            // Limit the available size to a fraction of the size of the given ancestor
            View parent = (View) getParent();
            // Walks up through the ancestors and stops at the first whose id matches, or when no
            // parent remains.
            while (parent != null)
            {
                if (parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null)
                    {
                        double maxWidth;
                        // A fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are negative,
                        // so they fall back to the width from that ancestor's last measure.
                        // Example: width 400, ratio 0.5 and padding 20 give 180.
                        if (parentLayoutParams.width > 0)
                        {
                            maxWidth = (parentLayoutParams.width * widthRatio) - paddingWidth;
                        }
                        else
                        {
                            maxWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
                        }
                        double maxHeight;
                        if (parentLayoutParams.height > 0)
                        {
                            maxHeight = (parentLayoutParams.height * heightRatio) - paddingHeight;
                        }
                        else
                        {
                            maxHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
                        }
                        // The cap only shrinks the space, and a cap of zero or below is ignored.
                        if (maxWidth > 0.0d && availableWidth > maxWidth)
                        {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && availableHeight > maxHeight)
                        {
                            availableHeight = maxHeight;
                        }
                    }
                    // Stops after the first matching ancestor even if it had no layout params.
                    break;
                }
                parent = (View) parent.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (measureByWidth && measureByHeight)
            {
                // Scale the drawable to fit into both available dimensions
                double iw = drawable.getIntrinsicWidth();
                double ih = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which falls through to default
                // measuring.
                if (iw > 0.0d && ih > 0.0d)
                {
                    double scaleW = Math.abs(availableWidth / iw);
                    // Takes the smaller scale so both sides fit. Example: a 200x100 drawable in
                    // 300x300 gives scales 1.5 and 3, so factor 1.5 and a size of 300x150 plus
                    // padding.
                    double factor = Math.min(scaleW, Math.abs(availableHeight / ih));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(((int) ((iw * factor) + 0.5d)) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(((int) ((ih * factor) + 0.5d)) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (measureByWidth)
            {
                // Height follows from the available width
                double iw = drawable.getIntrinsicWidth();
                if (iw > 0.0d)
                {
                    double ih = drawable.getIntrinsicHeight();
                    // The width spec passes through unchanged. Example: available width 300 and a
                    // 200x100 drawable give height 300*100/200 = 150, plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    ((int) (((availableWidth * ih) / iw) + 0.5d)) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (measureByHeight)
            {
                // Width follows from the available height
                double ih = drawable.getIntrinsicHeight();
                if (ih > 0.0d)
                {
                    double iw = drawable.getIntrinsicWidth();
                    // Mirror of the width case: available height 150 with a 200x100 drawable gives
                    // width 300, plus horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    ((int) (((availableHeight * iw) / ih) + 0.5d)) + paddingWidth,
                                    MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // No mode bit is set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
