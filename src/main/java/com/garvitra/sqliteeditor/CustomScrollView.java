package com.garvitra.sqliteeditor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView whose height never exceeds maxHeight.
 */
public class CustomScrollView extends ScrollView {

    private int maxHeight;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomScrollView);
        // Index 0 is the first attribute of the styleable. Default example: 1920 px / 3 = 640 px,
        // heightPixels being pixels already.
        maxHeight = a.getDimensionPixelSize(0,
                G.displayMetrics.heightPixels / 3
                // default value: a third of the display height
        );
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec. Shorter content wraps, and taller content is capped
        // at maxHeight and scrolls.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
