/*
 * Call setDefaultFont before any views pick up the face. Pass the name of a static Typeface field,
 * such as MONOSPACE, and the path of a font file under assets.
 */
package ua.landefen.quiktrak.Tools;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Puts a font from the assets in place of one of Typeface's static default faces, so that every
 * view using that face shows the font.
 */
public class FontsOverride {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        // The font is loaded before the field lookup, so a bad asset name throws before any field
        // is touched.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            // If the name matches no field, the error is only printed and the default face stays
            // as it was.
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // A null target is how a static field is written.
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
