/*
 * A ScrollView that fades only its bottom edge, since the top edge strength is always 0. The
 * non-zero solid color, parsed from the hex string on each call, lets View draw the fade as a
 * gradient of that color. The four constructors mirror ScrollView's so the view can be created
 * from code or XML.
 */
package com.meltelix.torrnado.ui.helper;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class FadingEdgeScrollView extends ScrollView {
    public FadingEdgeScrollView(Context context) {
        super(context);
    }

    public FadingEdgeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingEdgeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FadingEdgeScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getSolidColor() {
        return Color.parseColor("#dddddd");
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 0;
    }
}
