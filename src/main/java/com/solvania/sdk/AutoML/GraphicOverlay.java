/*
 * Keeps a list of Graphic objects and draws each one in onDraw while holding a private lock.
 * Before drawing, it derives a center-crop scale and offsets that fit an imageWidth by imageHeight
 * image to the view, and stores them in a Matrix that can be mirrored. A layout change sets dirty,
 * and the matrix is recomputed only on the next draw after that.
 */
package com.solvania.sdk.AutoML;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GraphicOverlay extends View {
    public  GraphicOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> dirty = true);
    }

    private   final Object lock = new Object();

    private  final List<Graphic> graphics = new ArrayList<>();

    private  final Matrix transform = new Matrix();

    private  int imageWidth;

    private  int imageHeight;

    private  float scale = 1;

    private  float offsetX;

    private float offsetY;

    private  boolean mirrored;

    private boolean dirty = true;

    /**
     * Subclasses draw straight onto the overlay's canvas during onDraw, while the lock is held.
     */
    public abstract static class Graphic {

        public abstract void draw(Canvas canvas);
    }



    /**
     * Scales the image so it covers the view, then centers the overflow. A 1080x1920 view (aspect
     * 0.5625) with a 480x640 image (aspect 0.75) takes the else branch: scale 1920/640 = 3, scaled
     * width 1440, offsetX (1440-1080)/2 = 180, shifted left by the translate.
     */
    private void updateMatrix()
    {
        // dirty stays true while either image size is zero or less, so the matrix is built on the
        // first draw after both sizes become positive.
        if (!dirty || imageWidth <= 0 || imageHeight <= 0)
            return;

        float viewAspect = getWidth() / (float) getHeight();
        float imageAspect = imageWidth / (float) imageHeight;

        offsetX = 0;
        offsetY = 0;

        if (viewAspect > imageAspect)
        {
            scale = getWidth() / (float) imageWidth;

            float actualHeight = getWidth() / imageAspect;
            offsetY = (actualHeight - getHeight()) / 2;
        }
        else
        {
            scale = getHeight() / (float) imageHeight;

            float actualWidth = getHeight() * imageAspect;
            offsetX = (actualWidth - getWidth()) / 2;
        }

        transform.reset();
        transform.setScale(scale, scale);
        transform.postTranslate(-offsetX, -offsetY);

        // The flip is applied after scale and translate, around the view's center, so mirrored
        // content stays centered.
        if (mirrored)
            transform.postScale(-1, 1, getWidth() / 2f, getHeight() / 2f);

        dirty = false;
    }

    /**
     * Returns the live list, not a copy; onDraw walks this same list under the lock.
     */
    public List<Graphic> getGraphic()
    {
        return graphics;
    }

    public int getImageHeight()
    {
        return imageHeight;
    }

    public int getImageWidth()
    {
        return imageWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock)
        {
            updateMatrix();

            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
