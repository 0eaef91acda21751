/*
 * Measures an image view from its drawable's intrinsic size. onMeasure starts from the parent's
 * spec minus padding and may shrink that to a fraction of a chosen ancestor's size. It then scales
 * the drawable to fill the width, the height, or the largest box fitting both, and passes exact
 * specs to ImageView. The constructor reads the flags, ancestor id and ratios once from XML. With
 * no drawable, a non-positive intrinsic size or no match flag, ImageView measures as usual.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to keep its drawable's aspect ratio, matching the width, the
 * height or both. The available size can be limited to a multiple of the size of an ancestor view
 * given by its id.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Id of an ancestor whose size, times widthRatio and heightRatio, caps the content area;
     * View.NO_ID disables the cap.
     */
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // matchDimension is a bit set: 1 matches width and 2 matches height, so 3 matches both. If
        // the attribute is missing it reads 0, which matches neither.
        matchWidth = (array.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1;
        matchHeight = (array.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2;
        // No id means no ancestor limit. Both ratios default to 1.
        ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int paddingLeftAndRight = getPaddingLeft() + getPaddingRight();
        final int paddingTopAndBottom = getPaddingTop() + getPaddingBottom();

        // The content area is the spec size minus padding, held as double so scaling keeps
        // fractions until the final rounding.
        double contentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeftAndRight;
        double contentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTopAndBottom;

        // If ratioViewId has been set, first see if we can get a handle to the view from which
        // to compare the size.
        if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the parents until one has the configured id; if none matches, the content
            // area stays as it is. The walk only runs when at least one ratio differs from 1.
            View parent = (View)getParent();
            while (parent != null) {
                if (parent.getId() == ratioViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // contentWidth
                        double newWidth;
                        // A fixed layout width is used first; MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so those fall back to the ancestor's measured width.
                        // Example: width 600, widthRatio 0.5 and padding 20 give 280.
                        if (params.width>0)
                            newWidth = params.width * widthRatio - paddingLeftAndRight;
                        else
                            newWidth = parent.getMeasuredWidth() * widthRatio - paddingLeftAndRight;

                        // contentHeight
                        double newHeight;
                        if (params.height>0)
                            newHeight = params.height * heightRatio - paddingTopAndBottom;
                        else
                            newHeight = parent.getMeasuredHeight() * heightRatio - paddingTopAndBottom;

                        // The ancestor result can only shrink the content area, and a non-positive
                        // result is ignored; with contentWidth 400 and newWidth 280 the width
                        // becomes 280.
                        if (newHeight > 0 && contentHeight > newHeight)
                            contentHeight = newHeight;
                        if (newWidth > 0 && contentWidth > newWidth)
                            contentWidth = newWidth;
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }

        Drawable myDrawable = this.getDrawable();

        if (myDrawable != null) {
            if (matchWidth && matchHeight) {
                double dwidth = myDrawable.getIntrinsicWidth();
                double dheight = myDrawable.getIntrinsicHeight();
                if (dwidth > 0 && dheight > 0) {
                    // Scale so the image fits within both the width and the height
                    double multiplierW = Math.abs(contentWidth / dwidth);
                    double multiplierH = Math.abs(contentHeight / dheight);
                    // The smaller scale wins so the image fits both ways. Example: content 400x300
                    // and drawable 200x100 give scales 2 and 3, so 2 is used and the view measures
                    // 400x200 plus padding.
                    double multiplier = Math.min(multiplierW, multiplierH);

                    // Adding .5 before the int cast rounds to the nearest pixel; padding is added
                    // back because the exact spec covers the whole view.
                    int newWidth = (int)(dwidth * multiplier + .5) + paddingLeftAndRight;
                    int newHeight = (int)(dheight * multiplier + .5) + paddingTopAndBottom;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (matchWidth) {
                double dwidth = myDrawable.getIntrinsicWidth();
                if (dwidth > 0) {
                    double dheight = myDrawable.getIntrinsicHeight();
                    // The width keeps the parent's spec and the height is derived from it.
                    // Example: content width 300 and drawable 150x200 give multiplier 2 and a
                    // height of 400 plus padding.
                    double multiplier = contentWidth / dwidth;
                    int newHeight = (int)(dheight * multiplier + .5) + paddingTopAndBottom;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (matchHeight) {
                double dheight = myDrawable.getIntrinsicHeight();
                if (dheight > 0) {
                    double dwidth = myDrawable.getIntrinsicWidth();
                    // Mirror of the width case: the height keeps the parent's spec and the width
                    // is scaled from it.
                    double multiplier = contentHeight / dheight;
                    int newWidth = (int) (dwidth * multiplier + .5) + paddingLeftAndRight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
