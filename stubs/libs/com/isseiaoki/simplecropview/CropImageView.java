// Stand-in for SimpleCropView's CropImageView (not served by Maven Central): a square crop of the picture.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the bitmap with a frame around the largest centred square, the part that getCroppedBitmap
 * returns.
 */
public class CropImageView extends ImageView {
    Paint framePaint = new Paint();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
    }

    // 切り抜く範囲（画像の座標で、中央の最大の正方形）
    Rect cropRect(Bitmap bitmap) {
        // The crop area is fixed to this centred square and cannot be moved or resized by touch,
        // unlike SimpleCropView, where the user drags and resizes the frame.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }

    Bitmap getBitmap() {
        return getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            // 画像の座標から画面の座標に直して枠を描く
            RectF frame = new RectF(cropRect(bitmap));
            getImageMatrix().mapRect(frame);
            frame.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(frame, framePaint);
        }
    }

    public Bitmap getCroppedBitmap() {
        Bitmap bitmap = getBitmap();
        Rect rect = cropRect(bitmap);
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }
}
