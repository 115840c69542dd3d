/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the aspect
 * mode bits, an optional ancestor id and two ratios from XML attributes. onMeasure first takes the
 * space the measure specs offer, minus padding. It may shrink that space to a fraction of the
 * named ancestor's size, then derives one or both dimensions from the drawable. The derived sizes
 * go to the parent class as EXACTLY specs with padding added back.
 */
package com.valleza;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that adapts to image aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
  /**
   * Set from bit 1 of aspectMode; together with the height flag it picks one of the four branches
   * in onMeasure.
   */
  private final boolean widthRatioEnabled;
  private final boolean heightRatioEnabled;

  /**
   * View.NO_ID when the attribute is absent, which turns off the ancestor limit.
   */
  private final int parentViewId;
  /**
   * Fractions of the ancestor's size; both default to 1, and with both at 1 the ancestor search is
   * skipped entirely.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
        defStyle, 0);
    // The mode is a bit mask: 1 derives height from width, 2 derives width from height, and 3
    // keeps the image inside both.
    widthRatioEnabled = (ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
    heightRatioEnabled = (ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
    parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
    widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    // The TypedArray must be recycled once every value has been copied into the final fields.
    ta.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();

    // Both values may be negative when the padding exceeds the spec size.
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    // The ancestor limit needs a target id and at least one ratio other than 1.
    if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
      // Find parent view that defines size.
      View parent = getParent() instanceof View ? (View) getParent() : null;
      // Walks up the ancestors until one has the configured id. If none matches, parent ends up
      // null at the window's root, which is not a View, and no limit is applied.
      while (parent != null && parent.getId() != parentViewId) {
        parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
      }

      if (parent != null) {
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        if (lp != null) {
          // A fixed positive layout width wins; MATCH_PARENT or WRAP_CONTENT fall back to the
          // measured width. For example, a width of 400 with ratio 0.5 and padding 20 gives a
          // limit of 180.
          double parentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
          double limitWidth = parentWidth * widthRatio - paddingWidth;

          double parentHeight = lp.height > 0 ? lp.height : parent.getMeasuredHeight();
          double limitHeight = parentHeight * heightRatio - paddingHeight;

          // The limit only ever shrinks the available size, and a non-positive limit is ignored.
          if (limitWidth > 0 && availableWidth > limitWidth) {
            availableWidth = limitWidth;
          }

          if (limitHeight > 0 && availableHeight > limitHeight) {
            availableHeight = limitHeight;
          }
        }
      }
    }

    Drawable drawable = getDrawable();
    // Without a drawable there is no ratio to keep, so default measuring applies.
    if (drawable == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    if (widthRatioEnabled && heightRatioEnabled) {
      double intrinsicWidth = drawable.getIntrinsicWidth();
      double intrinsicHeight = drawable.getIntrinsicHeight();
      if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // Calculate scaling factor for the available value in each dimension
        double wfactor = Math.abs(availableWidth / intrinsicWidth);
        double hfactor = Math.abs(availableHeight / intrinsicHeight);
        // The smaller factor keeps the image inside both bounds. For example, 300x300 available
        // with a 600x400 drawable gives factors 0.5 and 0.75, so the view becomes 300x200.
        double factor = Math.min(wfactor, hfactor);

        // Round to nearest with 0.5 offset
        int scaledWidth = (int) (intrinsicWidth * factor + 0.5d);
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
        int scaledHeight = (int) (intrinsicHeight * factor + 0.5d);

        super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddingWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(scaledHeight + paddingHeight, MeasureSpec.EXACTLY));
      }
    } else if (widthRatioEnabled) {
      double intrinsicWidth = drawable.getIntrinsicWidth();
      if (intrinsicWidth <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        double intrinsicHeight = drawable.getIntrinsicHeight();

        // (width / INTR_WIDTH) == (height / INTR_HEIGHT)
        int scaledHeight = (int) (availableWidth * intrinsicHeight / intrinsicWidth + 0.5d);

        // The width spec passes through unchanged; only the height is forced.
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(scaledHeight + paddingHeight, MeasureSpec.EXACTLY));
      }
    } else if (heightRatioEnabled) {
      double intrinsicHeight = drawable.getIntrinsicHeight();
      if (intrinsicHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        double intrinsicWidth = drawable.getIntrinsicWidth();

        // (width / INTR_WIDTH) == (height / INTR_HEIGHT)
        int scaledWidth = (int) (availableHeight * intrinsicWidth / intrinsicHeight + 0.5d);

        // The mirror of the width mode: the width is forced and the height spec passes through.
        super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddingWidth, MeasureSpec.EXACTLY),
            heightMeasureSpec);
      }
    } else {
      // With neither bit set the view measures like a plain ImageView.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
