package sysatec.nfapplication.transformations;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import sysatec.nfapplication.images.BitmapUtils;

public class TimelineTextTransformation implements Transformation {
  @Override
  public Bitmap transform(Bitmap source) {
    int targetWidth2,targetHeight2;
    if( source.getWidth() > source.getHeight() ) {
      targetWidth2 = (int) (source.getWidth() * 0.80);
      targetHeight2 = (int) (targetWidth2 * 0.70);
    }else{
      targetWidth2 = source.getWidth();
      targetHeight2 = (int) (targetWidth2 * 0.70);
    }
    return BitmapUtils.triming(source, targetWidth2, targetHeight2);
  }

  @Override
  public String key() {
    return "Timeline text";
  }
}
