/*
 * Darkens or lightens an ARGB color by scaling each RGB channel by a coefficient, leaving alpha
 * unchanged.
 */
package app.util2;

import android.graphics.Color;

public abstract class ColorUtils {
    public static int darken(int color, double coef) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = darkenChannel(red, coef);
        green = darkenChannel(green, coef);
        blue = darkenChannel(blue, coef);

        return Color.argb(Color.alpha(color), red, green, blue);
    }

    private static int darkenChannel(int red, double coef) {
        // The channel becomes c*(1-coef), floored at 0; 200 with coef 0.25 gives 150, and any coef
        // above 1 gives 0.
        return (int) Math.max(red - red * coef, 0);
    }

    public static int lighten(int color, double coef) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = lightenChannel(red, coef);
        green = lightenChannel(green, coef);
        blue = lightenChannel(blue, coef);

        return Color.argb(Color.alpha(color), red, green, blue);
    }

    private static int lightenChannel(int red, double coef) {
        // The channel becomes c*(1+coef), capped at 255, so 200 with 0.5 gives 255 and a channel
        // at 0 stays 0.
        return (int) Math.min(red + red * coef, 255);
    }
}
