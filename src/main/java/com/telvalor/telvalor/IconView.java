package com.telvalor.telvalor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that sets the bundled icon font on itself in all three constructors, so the font
 * applies whether the view is built in code or inflated from XML. The typeface comes from
 * FontCache.loadTypeface with the font's asset path.
 */
public class IconView extends TextView {

    public IconView(Context context) {
        super(context);
        applyIconFont(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIconFont(context);
    }

    public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyIconFont(context);
    }

    private void applyIconFont(Context context) {
        Typeface typeface = FontCache.loadTypeface(context, "fonts/telvalor-icons.ttf");
        setTypeface(typeface);
    }
}
