/*
 * Dims the canvas with a translucent black everywhere except an oval inscribed in the canvas
 * bounds, which stays clear. Each onDraw rebuilds the oval path, turns it into an inverse clip,
 * and paints the dimming color only through that clip.
 */
package com.solvania.sdk.AutoML;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {

    int canvasWidth, canvasHeight, offsetX, offsetY;

    private Paint fillPaint, strokePaint;
    private Path clipPath = new Path();

    public FocusView(Context context) {
        super(context);
        initPaints();
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(Color.TRANSPARENT);
        fillPaint.setStrokeWidth(10);

        strokePaint = new Paint();
        strokePaint.setColor(Color.TRANSPARENT);
        strokePaint.setStrokeWidth(10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onDraw runs on every redraw, so the path is emptied first; otherwise addOval would keep
        // adding ovals to it.
        clipPath.reset();

        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        // Both offsets come to zero, since canvasWidth and canvasHeight were just read from this
        // canvas; a 1080x1920 canvas gives oval bounds from 0,0 to 1080,1920.
        offsetX = (canvas.getWidth() - canvasWidth) / 2;
        offsetY = (canvas.getHeight() - canvasHeight) / 2;

        clipPath.addOval(new RectF(offsetX, offsetY, canvasWidth+offsetX, canvasHeight+offsetY), Path.Direction.CCW);
        // INVERSE_EVEN_ODD makes the path cover everything outside the oval, so the clip below
        // keeps the corners and leaves out the oval.
        clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        canvas.drawCircle(canvas.getWidth(), canvas.getHeight(), 500, fillPaint);

        canvas.drawPath(clipPath, strokePaint);
        // The clip has to be set before drawColor, or the color would cover the oval as well.
        canvas.clipPath(clipPath);

        canvas.drawColor(Color.parseColor("#A6000000"));
    }
}
