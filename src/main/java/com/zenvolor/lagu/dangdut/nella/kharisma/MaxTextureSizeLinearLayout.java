/*
 * Records the canvas's maximum bitmap width and height into the static MaxTextureSize fields on
 * the first draw, then stops further drawing of this layout. The values are only written when the
 * canvas is hardware accelerated.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // A LinearLayout without a background normally skips onDraw. Clearing the flag forces one
    // onDraw so the sizes can be read.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Get maximum allowed texture size
    // Canvas.getMaximumBitmapWidth was added in API Level 14
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      int texture_width = canvas.getMaximumBitmapWidth();
      int texture_height = canvas.getMaximumBitmapHeight();

      MaxTextureSize.width = texture_width;
      MaxTextureSize.height = texture_height;
    }

    // Skip further onDraw calls
    setWillNotDraw(true);
  }
}
