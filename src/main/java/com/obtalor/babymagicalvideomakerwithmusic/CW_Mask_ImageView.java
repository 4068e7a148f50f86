/*
 * ImageView that shows an image clipped by a mask bitmap and lets the user drag and pinch-zoom the
 * image under the mask. Images come from the styled image and mask attributes or from setImages,
 * which first scales the image to cover the mask. Each touch event updates a Matrix, redraws the
 * untransformed source through it into a new base bitmap, then combines that with the mask into a
 * mask-sized result. The result is both displayed and returned by getBitmap. Keeping the source
 * unchanged means repeated gestures never resample an already-transformed image.
 */
package com.obtalor.babymagicalvideomakerwithmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CW_Mask_ImageView extends ImageView implements View.OnTouchListener {

    /**
     * sourceBitmap is the unmoved, scaled image; baseBitmap is its transformed copy, redrawn on
     * each touch; maskBitmap decides which pixels stay and sets the result size.
     */
    Bitmap sourceBitmap, baseBitmap, maskBitmap;
    private Bitmap resultBitmap;
    TypedArray typedAttrs;
    public static final int[] frameAttrs = new int[]{R.attr.frame, R.attr.image, R.attr.mask};
    int imageId = 0, maskId = 0, spareIndex = 0;
    boolean flagI = false;
    public static Paint paint2;
    boolean transformEnabled = false;
    float[] cornerPoints = null;

    @SuppressLint("ResourceType")
    public CW_Mask_ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        typedAttrs = getContext().obtainStyledAttributes(attrs, frameAttrs, 0, 0);
        // Indexes follow frameAttrs: 1 is image and 2 is mask, and index 0 (frame) is not read.
        // Both must be set for a masked image to be built here.
        imageId = typedAttrs.getResourceId(1, 0);
        maskId = typedAttrs.getResourceId(2, 0);
        if (imageId != 0 && maskId != 0) {
            baseBitmap = BitmapFactory.decodeResource(getResources(), imageId);
            sourceBitmap = baseBitmap;
            maskBitmap = BitmapFactory.decodeResource(getResources(),
                    maskId);
            applyMask();
        }
        setOnTouchListener(this);
        typedAttrs.recycle();
    }

    /**
     * matrix is the current transform; savedMatrix holds it at the start of a gesture, so moves
     * are applied from that fixed point rather than accumulated.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private int touchMode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private float rotationAngle = 0f;
    private float spareScale = 0f;
    private float[] touchCoords = null;

    /**
     * Angle in degrees, from -180 to 180, of the line from the second pointer to the first.
     */
    private float getRotationAngle(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * The result is mask-sized. DST_IN keeps base pixels only where the mask is opaque and scales
     * their alpha by the mask's alpha; base pixels beyond the mask's bounds are dropped. Requires
     * baseBitmap and maskBitmap to be set.
     */
    private void applyMask() {
        Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(),
                maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mCanvas.drawBitmap(baseBitmap, 0, 0, null);
        mCanvas.drawBitmap(maskBitmap, 0, 0, paint);
        paint.setXfermode(null);

        if (transformEnabled && cornerPoints != null) {
            paint2 = new Paint();
        }
        setImageBitmap(result);
        resultBitmap = result;
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Redraws the untransformed source through matrix into a new bitmap of the current base size,
     * so parts moved outside are cut off. Any exception, such as a missing bitmap, is printed and
     * baseBitmap is left as it was.
     */
    private void applyMatrixToBase() {
        try {
            Bitmap result = Bitmap.createBitmap(baseBitmap.getWidth(),
                    baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(result);
            mCanvas.drawBitmap(sourceBitmap, matrix, null);
            baseBitmap = result;
            updateCornerPoints(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the corners (0,0), (w,0), (0,h) and (w,h) through the matrix's affine part into x,y
     * pairs in entries 0 to 7; entry 8 stays 0. Example: scale 2 with translation (10,20) on a
     * 100x50 bitmap gives (10,20), (210,20), (10,120) and (210,120).
     */
    public void updateCornerPoints(Bitmap bmp) {
        cornerPoints = new float[9];
        float[] m = new float[9];
        matrix.getValues(m);
        float[] ps = cornerPoints;
        ps[0] = (m[0] * 0.0f) + (m[1] * 0f) + m[2];
        ps[1] = (0.0f * m[3]) + (0f * m[4]) + m[5];
        ps[2] = (m[0] * bmp.getWidth()) + (m[1] * 0f) + m[2];
        ps[3] = (bmp.getWidth() * m[3]) + (m[4] * 0f) + m[5];
        ps[4] = (0.0f * m[0]) + (bmp.getHeight() * m[1]) + m[2];
        ps[5] = (0.0f * m[3]) + (bmp.getHeight() * m[4]) + m[5];
        ps[6] = (m[0] * bmp.getWidth()) + (m[1] * bmp.getHeight()) + m[2];
        ps[7] = (bmp.getWidth() * m[3]) + (bmp.getHeight() * m[4]) + m[5];
    }

    /**
     * Stores the images without redrawing; the masked result appears on the next applyMask call,
     * made by onTouch or setTransformation.
     */
    public void setImages(Bitmap baseBitmap, Bitmap maskBitmap) {

        this.baseBitmap = scaleToFit(baseBitmap, maskBitmap);

        this.sourceBitmap = this.baseBitmap;
        this.maskBitmap = maskBitmap;
        setOnTouchListener(this);
    }

    /**
     * Scales base, keeping its aspect ratio, until both sides are at least 10 pixels larger than
     * the mask; a null mask returns base unchanged. Example: a 400x600 base with a 500x500 mask
     * becomes 510x765.
     */
    public Bitmap scaleToFit(Bitmap base, Bitmap mask) {
        if (mask == null)
            return base;
        int w2 = mask.getWidth(), w1;
        int h2 = mask.getHeight(), h1;
        if (base.getWidth() < base.getHeight()) {
            w1 = w2 + 10;
            h1 = base.getHeight() * w1 / base.getWidth();
            if (h1 < h2) {
                int scaledHeight = h1;
                h1 = h2 + 10;
                w1 = w1 * h1 / scaledHeight;
            }

        } else {
            // Landscape or square base: fit the height first. Example: base 600x500 with mask
            // 900x500 gives 612x510, which is too narrow, so the width becomes 910 and the height
            // 510 * 910 / 612 = 758 with integer division.
            h1 = h2 + 10;
            w1 = base.getWidth() * h1 / base.getHeight();
            if (w1 < w2) {
                int scaledWidth = w1;
                w1 = w2 + 10;
                h1 = h1 * w1 / scaledWidth;
            }
        }

        return Bitmap.createScaledBitmap(base, w1, h1, true);
    }

    public Bitmap getBitmap() {
        return resultBitmap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // One finger drags; a second finger more than 10 pixels away switches to zoom about the
        // midpoint. Every event, including lifting a finger, ends by redrawing the base and
        // reapplying the mask, and returning true consumes it.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                touchMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    touchMode = ZOOM;
                }
                touchCoords = new float[4];
                touchCoords[0] = event.getX(0);
                touchCoords[1] = event.getX(1);
                touchCoords[2] = event.getY(0);
                touchCoords[3] = event.getY(1);
                rotationAngle = getRotationAngle(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // After either finger lifts, the mode is NONE, so the remaining finger does not
                // drag until a new touch starts.
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    matrix.set(savedMatrix);
                    // The offset is measured from the down point against the saved matrix, so
                    // moves do not compound.
                    matrix.postTranslate(event.getX() - start.x,
                            event.getY() - start.y);
                }

                if (touchMode == ZOOM) {
                    float[] f = new float[9];
                    float newDist = spacing(event);
                    float addedScale;
                    if (newDist > 5f) {
                        matrix.set(savedMatrix);
                        float scale = (newDist / oldDist);
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                    matrix.getValues(f);
                    float scale_x = f[Matrix.MSCALE_X];
                    float scale_y = f[Matrix.MSCALE_Y];
                    // Clamps the x scale to the range 0.2 to 2.5 by scaling back to the limit; for
                    // example, a scale of 3.0 is multiplied by 2.5 / 3.0. The y scale is brought
                    // to the same limit by its own factor.
                    if (scale_x <= 0.2f) {
                        addedScale = 0.2f / scale_x;
                        matrix.postScale(addedScale, 0.2f / scale_y, mid.x, mid.y);
                    } else if (scale_x >= 2.5f) {
                        addedScale = 2.5f / scale_x;
                        matrix.postScale(addedScale, 2.5f / scale_y, mid.x, mid.y);
                    }
                }

                break;
        }
        touchCoords = null;
        applyMatrixToBase();
        applyMask();
        System.gc();
        return true;
    }

    /**
     * applyMask runs before transformEnabled changes, so it sees the previous value.
     */
    public void setTransformation(boolean on) {
        if (on)
            setOnTouchListener(this);
        else
            setOnTouchListener(null);
        applyMask();
        transformEnabled = on;
    }
}
