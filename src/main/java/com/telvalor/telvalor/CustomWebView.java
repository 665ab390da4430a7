/*
 * WebView subclass that, after being destroyed, clears a static field of a framework class that it
 * looks up by reflection. The static block finds the field once. If that class or field is absent,
 * the reference stays null and destroy only calls super. loadUrl and onDraw just pass through to
 * WebView.
 */
package com.telvalor.telvalor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.lang.reflect.Field;

public class CustomWebView extends WebView
{
    /**
     * Null when the reflective lookup failed.
     */
    private static Field configCallbackField;
    static
    {
        try
        {
            Class<?> clazz = Class.forName("android.webkit.BrowserFrame");
            configCallbackField = clazz.getDeclaredField("sConfigCallback");
            configCallbackField.setAccessible(true);
        }
        catch (Exception e)
        {
        }
    }

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void destroy()
    {
        super.destroy();
        try
        {
            // Clear the framework's static config callback after destroying the view
            if (configCallbackField != null)
                configCallbackField.set(null, null);
        }
        catch (Exception e)
        {
            // Failure to clear the field is rethrown unchecked; AccountLogin.closeLogin catches it
            // and prints it.
            throw new RuntimeException(e);
        }
    }

    @Override public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }
}
