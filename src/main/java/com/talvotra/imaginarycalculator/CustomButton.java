/*
 * Draws a button entirely in onDraw: a full-area background, a rounded body inset by margin,
 * gradient shading on its edges derived from the body color, an outline, a translucent overlay
 * while pressed, and a label it centers itself. The setters only store values in fields,
 * converting unit-tagged sizes to pixels through changeSize, and onDraw reads those fields on the
 * next draw. onTouchEvent keeps the pressed flag that onDraw checks and requests a redraw whenever
 * that flag changes. An optional GestureDetector, set from outside, sees every touch event before
 * the button's own handling.
 */
package com.talvotra.imaginarycalculator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class CustomButton extends AppCompatButton {

    /**
     * Optional; when set, it receives every touch event, including events on a disabled button,
     * before the pressed state is updated.
     */
    private GestureDetector gestureDetector;

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    /**
     * Reused for every draw, so settings such as style, shader and dither carry over from one
     * onDraw call to the next.
     */
    private Paint paint = new Paint();
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; onDraw adds the pressed overlay
     * only while it is set and the button is enabled.
     */
    private boolean touchDownFlg = false;
    private int backgroundColor = 0xffffffff;
    private int buttonColor     = 0xffffffff;
    private int strokeColor     = 0xff000000;
    private int textColor       = 0xff000000;
    /**
     * Distance in pixels from each view edge to the button body; the shadow and highlight bands
     * start here.
     */
    private float margin        = 15.0f;
    private float strokeWidth   = 3.0f;
    /**
     * Measured from the view edge, not from the body: each band runs between margin and
     * shadowWidth, so a band is only visible when shadowWidth is larger than margin.
     */
    private float shadowWidth   = 3.0f;
    private float textSize      = 50.0f;
    /**
     * Added to the computed baseline, so a positive value moves the label down.
     */
    private float textVerticalAdd = 0.0f;
    private float round         = 5.0f;

    @Override
    public void setBackgroundColor(int color) {
        // Only records the color for onDraw, which fills the whole view area with it; the
        // inherited setter is not called.
        backgroundColor = color;
    }
    public void setButtonColor(int color) {
        buttonColor = color;
    }
    public void setStrokeColor(int color) {
        strokeColor = color;
    }
    @Override
    public void setTextColor(int color) {
        // Stored for the label drawn in onDraw; a disabled button uses a fixed gray instead.
        textColor = color;
    }
    public void setMargin(int unit, float size) {
        margin = changeSize(unit, size);
    }
    public void setMargin(float size) {
        margin = size;
    }
    public void setStrokeWidth(int unit, float size) {
        strokeWidth = changeSize(unit, size);
    }
    public void setStrokeWidth(float size) {
        strokeWidth = size;
    }
    public void setShadowWidth(int unit, float size) {
        shadowWidth = changeSize(unit, size);
    }
    public void setShadowWidth(float size) {
        shadowWidth = size;
    }
    @Override
    public void setTextSize(int unit, float size) {
        // The inherited setter runs as well so the inherited text size follows, while the pixel
        // value kept here is what the label's Paint uses.
        super.setTextSize(unit, size);
        textSize = changeSize(unit, size);
    }
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // The inherited setter takes scaled pixels, so the label's Paint gets the same size.
        textSize = changeSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
    public void setTextVerticalAdd(int unit, float size) {
        textVerticalAdd = changeSize(unit, size);
    }
    public void setTextVerticalAdd(float size) {
        textVerticalAdd = size;
    }
    public void setRound(int unit, float size) {
        round = changeSize(unit, size);
    }
    public void setRound(float size) {
        round = size;
    }

    //Converts a size in the given TypedValue unit to pixels
    private float changeSize(int unit, float size) {
        // Without a Context, the system resources supply the display metrics.
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        DisplayMetrics dm = r.getDisplayMetrics();

        switch (unit) {
            case TypedValue.COMPLEX_UNIT_PX:
                return size;
            case TypedValue.COMPLEX_UNIT_DIP:
                // Density-independent pixels use CalcInfo.density rather than the metrics'
                // density, so setMargin(COMPLEX_UNIT_DIP, 5) with a density of 2 gives 10 pixels.
                return size * CalcInfo.density;
            case TypedValue.COMPLEX_UNIT_SP:
                return size * dm.scaledDensity;
            case TypedValue.COMPLEX_UNIT_PT:
                // Points are 1/72 inch and millimetres 1/25.4 inch, all scaled by the horizontal
                // dpi; at 320 xdpi, 9 pt gives 40 pixels.
                return size * dm.xdpi * (1.0f/72.0f);
            case TypedValue.COMPLEX_UNIT_IN:
                return size * dm.xdpi;
            case TypedValue.COMPLEX_UNIT_MM:
                return size * dm.xdpi * (1.0f/25.4f);
        }
        // Unknown units fall through, and the size is used unchanged as pixels.
        return size;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The inherited drawing runs first and is then painted over by the full-size background
        // rectangle, so with an opaque background color the visible label comes from the drawText
        // call at the end.
        super.onDraw(canvas);

        int xc = getWidth();
        int yc = getHeight();

        paint.setAntiAlias(true);

        //Background
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, xc, yc, paint);

        //Button body
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);

        int color = buttonColor;
        // A disabled button ignores buttonColor and uses a fixed light gray body.
        if (!isEnabled()) {
            color = 0xffcccccc;
        }
        paint.setColor(color);

        // The body's channels feed two derived shades: the highlight moves each channel 70 percent
        // of the way to 255, and the shadow keeps 65 percent of it. For a red channel of 100 that
        // gives 209 and 65.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        //Highlight shade
        int ar1 = 255 - (int)((255 - r) * 0.3f);
        int ag1 = 255 - (int)((255 - g) * 0.3f);
        int ab1 = 255 - (int)((255 - b) * 0.3f);
        //Shadow shade
        int dr2 = (int)(r * 0.65f);
        int dg2 = (int)(g * 0.65f);
        int db2 = (int)(b * 0.65f);

        RectF rectF = new RectF(margin, margin, xc - margin, yc - margin);
        canvas.drawRoundRect(rectF, round, round, paint);

        //Shadow on the bottom and right edges
        LinearGradient lg;
        // Bottom band from yc - shadowWidth down to the body edge, fading from transparent to
        // alpha 160; with margin 10, shadowWidth 30 and height 80 it covers y 50 to 70.
        lg = new LinearGradient(xc / 2, yc - shadowWidth, xc / 2, yc - margin, Color.argb(0, dr2, dg2, db2), Color.argb(160, dr2, dg2, db2), Shader.TileMode.CLAMP);
        paint.setShader(lg);
        rectF = new RectF(margin, yc - shadowWidth, xc - margin, yc - margin);
        canvas.drawRoundRect(rectF, round, round, paint);

        // Same band on the right edge, running horizontally.
        lg = new LinearGradient(xc - shadowWidth, yc / 2, xc - margin, yc / 2, Color.argb(0, dr2, dg2, db2), Color.argb(160, dr2, dg2, db2), Shader.TileMode.CLAMP);
        paint.setShader(lg);
        rectF = new RectF(xc - shadowWidth, margin, xc - margin, yc - margin);
        canvas.drawRoundRect(rectF, round, round, paint);

        //Highlight on the top and left edges
        lg = new LinearGradient(xc / 2, margin, xc / 2, shadowWidth, Color.argb(255, ar1, ag1, ab1), Color.argb(0, ar1, ag1, ab1), Shader.TileMode.CLAMP);
        // Top band from the body edge at margin down to shadowWidth, fading from the opaque
        // highlight to transparent; the left band below mirrors it.
        paint.setShader(lg);
        rectF = new RectF(margin, margin, xc - margin, shadowWidth);
        canvas.drawRoundRect(rectF, round, round, paint);

        lg = new LinearGradient(margin, yc / 2, shadowWidth, yc / 2, Color.argb(255, ar1, ag1, ab1), Color.argb(0, ar1, ag1, ab1), Shader.TileMode.CLAMP);
        paint.setShader(lg);
        rectF = new RectF(margin, margin, shadowWidth, yc - margin);
        canvas.drawRoundRect(rectF, round, round, paint);

        // A translucent white spot of radius 0.55 * shadowWidth, centered at that same offset, is
        // drawn only inside the top-left corner square where the two highlight bands overlap.
        RadialGradient rg = new RadialGradient(shadowWidth * 0.55f, shadowWidth * 0.55f, shadowWidth * 0.55f, Color.argb(160, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP);
        paint.setShader(rg);
        rectF = new RectF(margin, margin, shadowWidth, shadowWidth);
        canvas.drawRoundRect(rectF, round, round, paint);

        //Outline
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        // The shader was cleared just above so the outline, overlay and label use plain colors.
        // The rectangle grows by half the stroke width because the stroke is centered on the path,
        // which puts its inner edge on the body edge.
        rectF = new RectF(margin - strokeWidth / 2.0f, margin - strokeWidth / 2.0f, xc - margin + strokeWidth / 2.0f, yc - margin + strokeWidth / 2.0f);
        canvas.drawRoundRect(rectF, round, round, paint);

        //Pressed overlay
        if (isEnabled() && touchDownFlg) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.argb(128, 0, 198, 255));
            // Inset by half the corner radius rather than by margin, so the overlay reaches into
            // the margin whenever round / 2 is smaller than margin.
            rectF = new RectF(round / 2.0f, round / 2.0f, xc - round / 2.0f, yc - round / 2.0f);
            canvas.drawRoundRect(rectF, round, round, paint);
        }

        //Label
        paint.setStyle(Paint.Style.FILL);
        // A disabled button draws its label in a fixed mid gray.
        if (isEnabled()) {
            color = textColor;
        } else {
            color = 0xff888888;
        }
        paint.setColor(color);
        paint.setTextSize(textSize);

        String text = getText().toString();
        float sizeX = paint.measureText(text);
        // The label is centered by its measured width. Subtracting half of descent + ascent
        // (ascent is negative) centers the glyph box vertically: height 80, ascent -28 and descent
        // 7 give a baseline of 40 + 10.5 = 50.5, before textVerticalAdd is added.
        canvas.drawText(text, xc / 2 - sizeX / 2.0f, yc / 2 - (paint.descent() + paint.ascent()) / 2.0f + textVerticalAdd, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        // A disabled button consumes nothing and skips the inherited handling, so no click fires;
        // the detector above has still seen the event.
        if (!isEnabled()) return false;

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The flag and the redraw change only on a transition, so a repeated DOWN causes
                // no extra redraw; other actions, such as moves, leave the flag as it is.
                if (!touchDownFlg) {
                    touchDownFlg = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchDownFlg) {
                    touchDownFlg = false;
                    invalidate();
                }
                break;
        }
        // The inherited handler still runs, and it is what delivers clicks to an OnClickListener.
        return super.onTouchEvent(event);
    }
}
