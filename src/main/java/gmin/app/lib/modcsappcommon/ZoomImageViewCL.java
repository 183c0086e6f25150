/*
 * Scales the shown image with a pinch gesture. A ScaleGestureDetector calls onScale, which keeps a
 * running zoom between 1 and maxZoom and applies each change as a post-scale of an image matrix
 * around the pinch focus. Back at zoom 1 the view returns to fit-centre. Above 1 it switches to
 * matrix scaling, starting from the matrix that the fit-centre layout produced.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user zooms with two fingers, up to setMaxZoom
 */
public class ZoomImageViewCL extends ImageView {
    private float maxZoom = 3f;
    private float zoom = 1f;
    private final Matrix zoomMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;

    public ZoomImageViewCL(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageViewCL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, zoom 2.5 with maxZoom 3 and a scale factor of 1.5 gives 3.75, which
                // is clamped to 3. The factor then becomes 3/2.5 = 1.2, the step actually applied
                // to the matrix.
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                if (zoom == 1f) {
                    setScaleType(ScaleType.FIT_CENTER);
                    return true;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    // Copying the current image matrix first keeps the image where fit-centre
                    // placed it, so the first step scales from that layout instead of from the
                    // identity.
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
    }

    /**
     * A value below 1 makes onScale always clamp to 1, so pinching never enlarges the image.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true consumes every touch, so the detector keeps receiving the whole gesture.
        return true;
    }
}
