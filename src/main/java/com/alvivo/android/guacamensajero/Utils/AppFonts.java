/*
 * Returns label typefaces from the platform's sans-serif families through Typeface.create; the
 * semi-bold one is the medium family at normal style, not a bolded regular face.
 */
package com.alvivo.android.guacamensajero.Utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces for the screens' labels: the platform's sans-serif family.
 */
public class AppFonts {
    public static Typeface getBold(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    public static Typeface getSemiBold(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getRegular(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
