/*
 * Picasso transformation that works out a target size from the source bitmap, with height 70% of
 * width, and passes it to BitmapUtils.triming.
 */
package sysatec.nfapplication.transformations;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import sysatec.nfapplication.images.BitmapUtils;

public class TimelineTextTransformation implements Transformation {
  @Override
  public Bitmap transform(Bitmap source) {
    int targetWidth,targetHeight;
    // Landscape keeps 80% of the width, e.g. 1000x600 gives 800x560; square or portrait keeps the
    // full width, e.g. 600x1000 gives 600x420, with casts truncating fractions.
    if( source.getWidth() > source.getHeight() ) {
      targetWidth = (int) (source.getWidth() * 0.80);
      targetHeight = (int) (targetWidth * 0.70);
    }else{
      targetWidth = source.getWidth();
      targetHeight = (int) (targetWidth * 0.70);
    }
    return BitmapUtils.triming(source, targetWidth, targetHeight);
  }

  @Override
  public String key() {
    // Constant key, so Picasso's cache treats every use of this transformation as the same.
    return "Timeline text";
  }
}
