/*
 * Renders a marker icon. The setters store the style: a left drawable resource, the background,
 * the text colour and size, and the padding. makeIcon builds a throwaway TextView with that style,
 * measures it at its natural size, lays it out and draws it into a new ARGB bitmap of exactly that
 * size. Setter changes affect only later makeIcon calls.
 */
package com.calretro.busquerysystem.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Draws an image with a text beside it into a Bitmap (a marker icon). */
public class IconGenerator {
    private final Context context;
    /**
     * A drawable resource id drawn left of the text; the default 0 draws no image.
     */
    private int imageType;
    private Drawable background;
    private int textColor = Color.BLACK;
    /**
     * In sp; the TextView scales it to pixels with the display's font scaling.
     */
    private int textSize = 14;
    /**
     * In pixels, as TextView.setPadding takes them.
     */
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    public IconGenerator(Context context) {
        this.context = context;
    }

    public void setImageType(int drawable) {
        imageType = drawable;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextSize(int sp) {
        textSize = sp;
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public Bitmap makeIcon(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablesWithIntrinsicBounds(imageType, 0, 0, 0);
        view.setBackground(background);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // UNSPECIFIED lets the view take whatever size its text, drawable and padding need.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        // The view is never attached to a window, so this call gives it its bounds; without it,
        // draw would run with zero bounds.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
