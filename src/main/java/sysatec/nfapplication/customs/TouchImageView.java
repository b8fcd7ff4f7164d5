/*
 * Pinch zoom for an image. The detector's factor is clamped so the running scale stays between 1
 * and MAX_SCALE, and the change is applied to a copy of the current image matrix around the focus
 * point. Back at scale 1 the view restores the scale type it had at construction; above 1 it
 * switches to MATRIX.
 */
package sysatec.nfapplication.customs;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageView that the user zooms with two fingers, between its own size and MAX_SCALE times.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 5f;

    ScaleGestureDetector scaleDetector;
    ScaleType baseScaleType;
    /**
     * Zoom relative to the base display; 1 means unzoomed.
     */
    float scale = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured when the view is constructed, i.e. the type from XML or the default.
        baseScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, with scale 4 and a detector factor of 2, min(2, 5/4) gives 1.25 and
                // max(0.25, 1.25) keeps 1.25, so scale becomes exactly 5.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                if (scale <= 1f) {
                    // 元の大きさに戻ったら元の表示に戻す
                    scale = 1f;
                    setScaleType(baseScaleType);
                } else {
                    // 今の表示を指の中心で拡大縮小する
                    Matrix matrix = new Matrix(getImageMatrix());
                    // The focus point is shifted by the padding because the image matrix applies
                    // inside the padded area.
                    matrix.postScale(factor, factor,
                            detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Every touch is consumed here without calling super, so click handling on this view and
        // touch handling in its parents get nothing.
        return true;
    }
}
