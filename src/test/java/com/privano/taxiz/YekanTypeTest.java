/*
 * Checks, under Robolectric with native graphics so text is really measured, that YekanType uses
 * its asset faces rather than a fallback and applies the bold face to a TextView. It also checks
 * that bitmap sizes follow the text: a null line still has the normal line height, and a block
 * keeps the requested width but grows taller when its text wraps.
 */
package com.privano.taxiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 11: the Yekan faces load from assets and render text into bitmaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YekanTypeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bothFacesLoadFromAssets() {
        assertFalse(YekanType.isFallback(context));
        assertNotSame(Typeface.DEFAULT_BOLD, YekanType.bold(context));
        TextView view = new TextView(context);
        // Passing true is expected to set the same bold typeface that bold() returns.
        YekanType.apply(context, view, true);
        assertEquals(YekanType.bold(context), view.getTypeface());
    }

    @Test
    public void bitmapsAreSizedByTextAndWidth() {
        Bitmap line = YekanType.line(context, "سرویس آزاد", 14, Color.BLACK, false);
        Bitmap empty = YekanType.line(context, null, 14, Color.BLACK, false);
        // Null text still yields a 1-pixel-wide bitmap rather than a zero-sized one.
        assertEquals(1, empty.getWidth());
        assertTrue(line.getWidth() > 1);
        assertEquals(line.getHeight(), empty.getHeight());

        Bitmap one = YekanType.block(context, "مبدا", 14, Color.BLACK, true, 300);
        Bitmap wrapped = YekanType.block(context, "مبدا: میدان آزادی مقصد: میدان انقلاب کرایه: ۹۰۰۰۰ تومان", 14, Color.BLACK, true, 300);
        assertEquals(300, one.getWidth());
        assertEquals(300, wrapped.getWidth());
        // The longer text wraps within 300 pixels into more lines, so the block gets taller.
        assertTrue(wrapped.getHeight() > one.getHeight());
        // Empty text with width 0 still gives a width of 1.
        assertEquals(1, YekanType.block(context, "", 14, Color.BLACK, false, 0).getWidth());
    }
}
