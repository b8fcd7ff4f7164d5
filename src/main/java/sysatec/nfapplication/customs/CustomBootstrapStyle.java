/*
 * Color brand for bootstrap widgets that derives every state color from one color resource per
 * constant. Fills and edges darken it by fixed fractions, disabled states shift its opacity, and
 * all three text states use the same text resource. Widgets call these methods with a context,
 * which resolves the resource ids into color values.
 */
package sysatec.nfapplication.customs;

import android.content.Context;
import android.support.annotation.ColorInt;

import com.beardedhen.androidbootstrap.api.attributes.BootstrapBrand;
import com.beardedhen.androidbootstrap.utils.ColorUtils;

import sysatec.nfapplication.R;

public enum CustomBootstrapStyle implements BootstrapBrand {

    APPTHEME        (R.color.app_theme),
    BLACK           (R.color.colorBlack),
    WHITE           (R.color.colorWhite)
    ;

    /**
     * Both fields hold color resource ids, not resolved colors. Every constant uses the
     * one-argument constructor, so textColor is always white here.
     */
    private final int textColor;
    private final int color;


    CustomBootstrapStyle(int color) {
        this.color = color;
        this.textColor = android.R.color.white;
    }

    CustomBootstrapStyle(int color, int textColor){
        this.color = color;
        this.textColor = textColor;
    }

    @ColorInt public int defaultFill(Context context) {
        return ColorUtils.resolveColor(color, context);
    }

    /**
     * Darkening grows from 0.025 for the default edge through 0.125 for the active fill to 0.15
     * for the active edge, so the pressed state draws darker than the default.
     */
    @ColorInt public int defaultEdge(Context context) {
        return ColorUtils.decreaseRgbChannels(context, color, 0.025f);
    }

    @ColorInt public int activeFill(Context context) {
        return ColorUtils.decreaseRgbChannels(context, color, 0.125f);
    }

    @ColorInt public int activeEdge(Context context) {
        return ColorUtils.decreaseRgbChannels(context, color, 0.15f);
    }

    /**
     * Disabled fill and edge move opacity in opposite directions, by 165 and by -25.
     */
    @ColorInt public int disabledFill(Context context) {
        return ColorUtils.increaseOpacity(context, color, 165);
    }

    @ColorInt public int disabledEdge(Context context) {
        return ColorUtils.increaseOpacity(context, color, -25);
    }

    @ColorInt public int defaultTextColor(Context context) {
        return ColorUtils.resolveColor(textColor, context);
    }

    @ColorInt public int activeTextColor(Context context) {
        return ColorUtils.resolveColor(textColor, context);
    }

    @ColorInt public int disabledTextColor(Context context) {
        return ColorUtils.resolveColor(textColor, context);
    }

    /**
     * Returns the stored resource id. Resolve it with a context to get a color.
     */
    @ColorInt
    public int getColor(){
        return color;
    }
}
