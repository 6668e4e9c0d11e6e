/*
 * A SwitchCompat that, when a switch text appearance is applied, also sets the appearance's text
 * size on the parent class's private text paint by reflection. SSSettings finds its sound switch
 * as this class, and the three constructors only forward to SwitchCompat.
 */
package com.zalmeno.speedysnowboarding;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.lang.reflect.Field;

public class SwitchCompatFix extends SwitchCompat {
    public SwitchCompatFix(Context context) {
        super(context);
    }

    public SwitchCompatFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchCompatFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Applies the appearance's text size to SwitchCompat's private text paint
    @Override
    public void setSwitchTextAppearance(Context context, int resid)
    {
        // Reads only textSize from the style resource; index 0 in the result corresponds to that
        // single attribute.
        TypedArray appearance =
                context.obtainStyledAttributes(resid,
                        new int[] { android.R.attr.textSize });

        // If the style does not set textSize, the default 0 is used and the paint size becomes 0.
        int dimensionPixelSize = appearance.getDimensionPixelSize(0, 0);

        try
        {
            // Looks up the private field by name on SwitchCompat itself, because getDeclaredField
            // does not search subclasses or superclasses.
            Field mTextPaintField =
                    SwitchCompat.class.getDeclaredField("mTextPaint");

            // The field is private, so reflection has to switch off access checks before reading
            // it.
            mTextPaintField.setAccessible(true);

            TextPaint mTextPaint = (TextPaint) mTextPaintField.get(this);

            mTextPaint.setTextSize(dimensionPixelSize);

        }
        catch (NoSuchFieldException e)
        {
            // A missing field is only logged; the text size is left unchanged and the superclass
            // call below still runs.
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        // The TypedArray is recycled on every path, because the catches swallow the reflection
        // exceptions.
        appearance.recycle();

        // The superclass call runs after the size is set, so the rest of the appearance is still
        // applied as usual.
        super.setSwitchTextAppearance(context, resid);
    }
}
