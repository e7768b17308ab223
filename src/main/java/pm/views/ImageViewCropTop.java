package pm.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Scales its image to fill the view and keeps the top: what does not fit is cut off at the bottom
 * (or the right).
 */
public class ImageViewCropTop extends ImageView {

  public ImageViewCropTop(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ScaleType.MATRIX);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    updateMatrix(getWidth(), getHeight());
  }

  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    updateMatrix(r - l, b - t);
    return super.setFrame(l, t, r, b);
  }

  private void updateMatrix(int width, int height) {
    Drawable d = getDrawable();
    if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
      return;
    }
    float scale = Math.max((float) width / d.getIntrinsicWidth(), (float) height / d.getIntrinsicHeight());
    Matrix matrix = new Matrix();
    matrix.setScale(scale, scale);
    setImageMatrix(matrix);
  }
}
