/*
 * Bitmap helpers for shrinking, cropping and loading images. resize scales a bitmap down to fit a
 * box while keeping its aspect ratio. triming center-crops to a given size, or falls back to a
 * 10:7 crop when the size does not fit, and square center-crops to a square and then fits it to a
 * side length. zip decodes an image from a content URI, subsampling large sources by a power of
 * two. The first three recycle their input when they return a different bitmap, so callers must
 * not use the passed bitmap afterwards.
 */
package sysatec.nfapplication.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Returns the input unchanged when it is null or already fits both limits. Images are only
     * scaled down, never enlarged.
     */
    public static Bitmap resize (final Bitmap curBitmap, final double newWidth, final double newHeight){
        if (curBitmap != null) {
            final int Width = curBitmap.getWidth();
            final int Height = curBitmap.getHeight();
            if ((Width > newWidth) || (Height > newHeight)) {
                // 元画像とリサイズしたい比率を計算
                final float scaleW = (float) newWidth / Width;
                final float scaleH = (float) newHeight / Height;

                // 両方の比率を含むように再計算
                final float scaleResult = Math.min(scaleW, scaleH);

                // 画像を再作成
                final Matrix matrix = new Matrix();
                matrix.postScale(scaleResult, scaleResult);
                final Bitmap resizedBitmap = Bitmap.createBitmap(curBitmap, 0, 0, Width, Height, matrix, false);
                // createBitmap can return the source itself, so the input is recycled only when a
                // new bitmap was made.
                if (resizedBitmap != curBitmap) {
                    curBitmap.recycle();
                }
                return resizedBitmap;
            }
        }
        return curBitmap;
    }

    public static Bitmap triming (final Bitmap curBitmap, final int newWidth, final int newHeight){
        final double Width = curBitmap.getWidth();
        final double Height = curBitmap.getHeight();
        // These offsets center the crop. A negative offset means the requested size is larger than
        // that dimension.
        int startX = (int)((Width - newWidth) / 2);
        int startY = (int)((Height - newHeight) / 2);
        Log.d("size", "newHeight is " + newHeight + ", newWidth is " + newWidth);
        Log.d("start", "startX is " + startX + ", startY is " + startY);

        int cuttedH = newHeight;
        int cuttedW = newWidth;

        // When the requested box does not fit, this crops the largest centered area whose height
        // is 0.7 times its width. Example: 1000x600 gives height min(600, 700) = 600, width 857,
        // startX 71 and startY 0.
        if ((startX < 0) || (startY < 0)){
            cuttedH = (int)Math.min(Height, Width * 0.7);
            cuttedW = (int)(cuttedH / 0.7);
            startX = (int)((Width - cuttedW) / 2);
            startY = (int)((Height - cuttedH) / 2);
        }

        // With a null matrix the pixels are copied without scaling.
        final Bitmap resizedBitmap = Bitmap.createBitmap(curBitmap, startX, startY, cuttedW, cuttedH, null, true);

        if (resizedBitmap != curBitmap) {
            curBitmap.recycle();
        }
        return resizedBitmap;
    }

    public static Bitmap square (final Bitmap curBitmap, final int sides){
        final int WIDTH = curBitmap.getWidth();
        final int HEIGHT = curBitmap.getHeight();
        int startX = 0;
        int startY = 0;
        int cutedW = WIDTH;
        int cutedH = HEIGHT;

        // The shorter side becomes the side of the square, and the longer side is trimmed equally
        // at both ends. Example: 400x600 gives a 400x400 crop starting at y = 100.
        if (HEIGHT > WIDTH) {
            cutedH = cutedW;
            startY = (HEIGHT - WIDTH) / 2;
        }
        else {
            cutedW = cutedH;
            startX = (WIDTH - HEIGHT) / 2;
        }
        final Bitmap resizedBitmap = Bitmap.createBitmap(curBitmap, startX, startY, cutedW, cutedH, null, true);
        if (resizedBitmap != curBitmap) {
            curBitmap.recycle();
        }
        // The square is then scaled down to fit sides by sides. resize recycles this intermediate
        // crop if it makes a new bitmap.
        return resize(resizedBitmap, sides, sides);
    }

    public static Bitmap zip(Context context, Uri image_uri){
        try {
            // 1回目, 画像の情報を取得するためだけに呼ぶ
            InputStream is = context.getContentResolver().openInputStream(image_uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are decoded. The stream is consumed, so it is opened again for the real decode.
            BitmapFactory.decodeStream(is, null, options);
            Log.v("image", "Original Image Size: " + options.outWidth + " x " + options.outHeight);
            is.close();

            // 2回目, decodeしてBitmapを返す
            int maxSize = 500;

            is = context.getContentResolver().openInputStream(image_uri);
            // These are the ratios of each side to 500 px. Subsampling applies only when both
            // ratios exceed 2, that is, when both sides are over 1000 px.
            float ratioWidth = (float)options.outWidth / maxSize;
            float ratioHeight = (float)options.outHeight / maxSize;
            Bitmap bmp;
            if( ratioWidth > 2 && ratioHeight > 2 ) {
                // A fresh Options is needed because the first one still has inJustDecodeBounds
                // set.
                options = new BitmapFactory.Options();
                // The sample size is the largest power of two not above the floored smaller ratio.
                // Example: 4000x3000 gives ratios 8 and 6; the loop sets 2 and then 4, so the
                // image decodes at 1000x750.
                int ratio = (int)Math.floor( ratioWidth > ratioHeight ? ratioHeight : ratioWidth );
                for( int i = 2; i <= ratio; i *= 2 ) {
                    options.inSampleSize = i;
                }
                bmp = BitmapFactory.decodeStream(is, null, options);
                Log.v("image", "Sample Size: 1/" + options.inSampleSize);
            }
            else {
                bmp = BitmapFactory.decodeStream(is);
            }
            is.close();
            return bmp;
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        // Reached when opening or reading a stream throws. decodeStream can also return null on
        // its own for data it cannot decode.
        return null;
    }
}
