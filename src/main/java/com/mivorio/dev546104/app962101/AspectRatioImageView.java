/*
 * Sizes an ImageView so that it keeps the proportions of its drawable's intrinsic size along the
 * side or sides picked by the basedOn bit flags. It can also cap the space it uses to a fraction
 * of a chosen ancestor's size. The constructor reads the attributes once into final fields.
 * onMeasure works out the content headroom from the incoming specs minus padding, shrinks it by
 * any ancestor caps, then picks one of three scaling modes and passes EXACTLY specs to ImageView.
 * With no drawable, no positive intrinsic size or no flag set, ImageView measures normally.
 */
package com.mivorio.dev546104.app962101;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView subclass whose aspect ratio is determined by the intrinsic width and height
 * of the current drawable rather than being defined by the layout. It may also be constrained by a specified ratio relative to an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * True when bit 1 of basedOn is set; heightBased below tests bit 2, and both true means the
     * image must fit inside both headroom sides.
     */
    private final boolean widthBased;
    private final boolean heightBased;
    /**
     * Is -1 when the attribute is absent, which turns off the ancestor cap.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's size, defaulting to 1; when both stay 1 the ancestor search is
     * skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);

        // retrieve the attribute values
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // Example: basedOn 3 sets both flags, 1 only width, 2 only height, and 0 neither, so
        // onMeasure uses plain ImageView measuring.
        widthBased = (a.getInt(R.styleable.AspectRatioImageView_basedOn, 0) & 1) == 1;
        heightBased = (a.getInt(R.styleable.AspectRatioImageView_basedOn, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentVewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // All attributes are read before recycle, because the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Headroom is the content space inside the padding, and it can be negative when the
        // padding is larger than the spec size.
        double headRoomWidth = ((double) MeasureSpec.getSize(widthMeasureSpec)) - horizontalPadding;
        double headRoomHeight = ((double) MeasureSpec.getSize(heightMeasureSpec)) - verticalPadding;

        // The cap applies only when an ancestor id is set and at least one ratio differs from 1.
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // walk up the view ancestors only; the root's parent is not a View
            for (ViewParent p = this.getParent(); p instanceof View; p = p.getParent()) {
                View v = (View) p;
                // The nearest ancestor with a matching id is used, and the loop stops there even
                // if that ancestor has no layout params.
                if (v.getId() == parentViewId) {
                    ViewGroup.LayoutParams parentLayoutParams = v.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead, and that is 0 before its first measure.
                        double parentRelativeWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width : v.getMeasuredWidth();
                        // Example: widthRatio 0.5, ancestor 800 px and 20 px padding give a cap of
                        // 380.
                        double widthCap = widthRatio * parentRelativeWidth - horizontalPadding;
                        double parentRelativeHeight = parentLayoutParams.height > 0 ? parentLayoutParams.height : v.getMeasuredHeight();
                        double heightCap = heightRatio * parentRelativeHeight - verticalPadding;

                        // A cap only lowers the headroom, and only when it is positive; a zero or
                        // negative cap is ignored.
                        if (widthCap > 0 && headRoomWidth > widthCap) {
                            headRoomWidth = widthCap;
                        }
                        if (heightCap > 0 && headRoomHeight > heightCap) {
                            headRoomHeight = heightCap;
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (widthBased && heightBased) {
                // fit the currently set drawable
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as colour drawables that report -1,
                // cannot give a ratio, so normal measuring is used.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // constrain according to smaller dimension; an unspecified side (as in a
                    // scrolling parent) gives no headroom, so the other side alone sets the ratio
                    double ratio = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(headRoomWidth / intrinsicWidth)
                            : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(headRoomHeight / intrinsicHeight)
                            : Math.min(Math.abs(headRoomWidth / intrinsicWidth), Math.abs(headRoomHeight / intrinsicHeight));
                    // Example: headroom 300x400 and drawable 600x400 give scales 0.5 and 1.0, and
                    // the smaller 0.5 yields content 300x200; adding 0.5 before the int cast
                    // rounds to the nearest pixel, and padding is then added back.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + ratio * intrinsicWidth) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + ratio * intrinsicHeight) + verticalPadding, MeasureSpec.EXACTLY));
                }
            } else if (widthBased) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Width keeps the incoming spec, and height follows from the width headroom: a
                    // 300 headroom with a 200x100 drawable gives 150 plus vertical padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + headRoomWidth * intrinsicHeight / intrinsicWidth) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightBased) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: a 400 height headroom with a 100x200 drawable
                    // gives a width of 200 plus horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + headRoomHeight * intrinsicWidth / intrinsicHeight) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No basedOn flag is set, so ImageView measures normally.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
