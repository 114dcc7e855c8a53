/*
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally within a fraction of
 * an ancestor view's size. The constructor reads four settings from XML attributes into final
 * fields. onMeasure first strips padding from the parent's spec sizes and, if a ratio view id is
 * set, lowers them to the ancestor's scaled size. It then, by the flags, scales the drawable's
 * intrinsic size to those bounds and passes EXACTLY specs, padding added back, to
 * ImageView.onMeasure. Without a drawable, without a usable intrinsic size or with flags 0, it
 * measures as a plain ImageView.
 */
package com.lannedor.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio, useHeightRatio;
    /**
     * Id of an ancestor whose size bounds this view; -1 means no ancestor is looked up.
     */
    private final int ratioViewId;
    /**
     * Fractions of the ancestor's width and height. With the defaults of 1.0 for both, the
     * ancestor lookup is skipped even when an id is set.
     */
    private final double widthRatio, heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);        
        
        // The attribute values are read from this TypedArray, so recycle() must stay after the
        // last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle,0);
        // Bit 1 of the flags attribute enables the width ratio and bit 2 the height ratio, so 3 enables
        // both. The default of 0 enables neither, and onMeasure then measures as a plain
        // ImageView.
        this.useWidthRatio = 1 == (1 & a.getInt(R.styleable.AspectRatioImageView_flags, 0));
        this.useHeightRatio = 2 == (2 & a.getInt(R.styleable.AspectRatioImageView_flags, 0));
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Padding is taken out so that the ratios apply to the content area, and is added back
        // when the new specs are built.
        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // Spec sizes are used whatever the spec mode. For example, a width spec of 400 with 10 px
        // padding on each side gives 380.
        double paddedSpecWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double paddedSpecHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // We'll lower the measured dimensions according to the ratios if any.
        if ((this.ratioViewId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            // Starting with our parent, we look for a view with the specified id.
            View ratioView = null;
            // Walks up from the direct parent through each ancestor and stops at the nearest one
            // whose id matches, or at a null parent.
            View parentView = (View) this.getParent();
            while (true) {
                if (parentView == null) {
                    break;
                }
                else if (parentView.getId() == this.ratioViewId) {
                    ratioView = parentView;
                    break;
                }
                else {
                    parentView = (View) parentView.getParent();
                }
            }
            
            if (ratioView != null) {
                // We found the view.  Lower the measured dimensions if it would help make the imageview less greedy.
                ViewGroup.LayoutParams layoutParams = ratioView.getLayoutParams();
                if (layoutParams != null) {
                    double potentialMeasuredWidth, potentialMeasuredHeight;
                    // Only a positive pixel size counts here, since MATCH_PARENT and WRAP_CONTENT
                    // are negative constants and 0 is excluded too.
                    if (layoutParams.width > 0) {
                        // If the LayoutParams of the reference view has a specific pixel value for its width,
                        // we use that.  Otherwise, we use its measured width.
                        potentialMeasuredWidth = layoutParams.width * this.widthRatio;
                    }
                    else {
                        // getMeasuredWidth returns the ancestor's last measured value, which can
                        // be 0 before its first measure pass. It then becomes negative after the
                        // padding is subtracted and is ignored by the positive check below.
                        potentialMeasuredWidth = ratioView.getMeasuredWidth() * this.widthRatio;
                    }
                    // For example, an ancestor 600 px wide with widthRatio 0.5 and 20 px padding
                    // gives 300 - 20 = 280.
                    potentialMeasuredWidth -= paddingWidth;
                    
                    if (layoutParams.height > 0) {
                        potentialMeasuredHeight = layoutParams.height * this.heightRatio;
                    }
                    else {
                        potentialMeasuredHeight = ratioView.getMeasuredHeight() * this.heightRatio;
                    }
                    potentialMeasuredHeight -= paddingHeight;
                    
                    // The ancestor can only lower the bound: a spec width of 380 against 280
                    // becomes 280, while 250 against 280 stays 250.
                    if (potentialMeasuredWidth > 0) {
                        if (paddedSpecWidth > potentialMeasuredWidth) {
                            paddedSpecWidth = potentialMeasuredWidth;
                        }
                    }
                    
                    if (potentialMeasuredHeight > 0) {
                        if (paddedSpecHeight > potentialMeasuredHeight) {
                            paddedSpecHeight = potentialMeasuredHeight;
                        }
                    }
                }
            }
        }

        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.useWidthRatio && this.useHeightRatio) {
                // With two ratios, we use the smaller scale so we don't go over either dimension.
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // Math.abs keeps the scale non-negative when padding exceeds the spec size.
                    // For example, bounds of 400x300 and a 200x100 drawable give scales 2 and 3,
                    // so 2 is used and the view becomes 400x200 plus padding.
                    double useRatio = Math.abs(paddedSpecWidth / drawableWidth);
                    double tempRatio = Math.abs(paddedSpecHeight / drawableHeight);
                    if (tempRatio < useRatio) {
                        useRatio = tempRatio;
                    }
                    
                    double desiredWidth = drawableWidth * useRatio;
                    double desiredHeight = drawableHeight * useRatio;
                    
                    // Adding 0.5 before truncating rounds to the nearest pixel.
                    int newWidthSpec = MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY);
                    int newHeightSpec = MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY);
                    
                    super.onMeasure(newWidthSpec, newHeightSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.useWidthRatio) {
                // Only width ratio.
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // The width spec passes through unchanged, and the height follows the
                    // drawable's ratio applied to the padded width. For example, a width of 400
                    // and a 200x100 drawable give a height of 200 plus padding.
                    int newHeightSpec = MeasureSpec.makeMeasureSpec((int) (((paddedSpecWidth * drawable.getIntrinsicHeight()) / drawableWidth) + 0.5) + paddingHeight, MeasureSpec.EXACTLY); 
                    super.onMeasure(widthMeasureSpec, newHeightSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.useHeightRatio) {
                // Only height ratio.
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Mirrors the width-only case: a padded height of 300 and a 200x100 drawable
                    // give a width of 600 plus padding, and the height spec passes through
                    // unchanged.
                    int newWidthSpec = MeasureSpec.makeMeasureSpec((int) (((paddedSpecHeight * drawable.getIntrinsicWidth()) / drawableHeight) + 0.5) + paddingWidth, MeasureSpec.EXACTLY); 
                    super.onMeasure(newWidthSpec, heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // Neither width nor height used in ratio, so do default.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else { // We do not have a drawable.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
