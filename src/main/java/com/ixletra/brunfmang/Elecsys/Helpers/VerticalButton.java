/*
 * A button that draws its text turned a quarter turn so it reads vertically. It measures as an
 * ordinary horizontal button and then swaps width and height. A bottom vertical gravity is turned
 * into top and selects top-to-bottom reading. Any other gravity gives bottom-to-top reading.
 */
package com.ixletra.brunfmang.Elecsys.Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

public class VerticalButton extends AppCompatButton {
    final boolean topDown;

    public VerticalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int gravity = getGravity();
        // For example, BOTTOM|CENTER_HORIZONTAL becomes TOP|CENTER_HORIZONTAL and topDown is true;
        // TOP or CENTER_VERTICAL keep their gravity and topDown is false.
        if ( Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = true;
        }
        else
            topDown = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped so the superclass lays the text out horizontally, and then
        // the results are swapped back. A 200×48 text layout gives a 48×200 view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        Rect b = new Rect();
        textPaint.getTextBounds(getText().toString(), 0, getText().length(), b);

        // Once the text is rotated, its height runs across the view's width.
        int width_text = b.height(); // the width of text
        int space = getCompoundPaddingLeft();
        // Offset that centres the text across the width. With a measured width of 48, left padding
        // 8 and text height 20, it is (48 − 4) / 2 − 10 = 12.
        int                  start     = Math.abs((( getMeasuredWidth() - space / 2) /2) - (width_text/2));
        canvas.save();

        if (topDown) {
            // Shifting by the width before a +90° turn keeps the rotated text inside the view and
            // running downward. The else branch shifts by the height and turns −90° so the text
            // runs upward.
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        // In the rotated frame, x moves along the button's length and y moves across it, so start
        // shifts the text sideways.
        canvas.translate(getCompoundPaddingLeft(), start); //1st offset the text to the starting position of text
        // The text layout is drawn directly instead of through super.onDraw, so the text appears
        // only in the rotated frame. restore then undoes the rotation and translations.
        getLayout().draw(canvas);
        canvas.restore();
    }
}
