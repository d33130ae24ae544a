package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Screen scaling: the layouts are laid out in pixels for a 720-pixel-wide design, and one factor,
 * the shorter screen side against those 720 pixels, resizes them (1.5 on a 1080x1920 screen).
 */
public class FixScale {
    private static final float DESIGN_WIDTH = 720f;
    private static float scale = 1f;
    // Scaling of freshly inflated views is on; list rows switch it on before each row is inflated.
    public static boolean Scale = true;

    public static void initial(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        scale = Math.min(dm.widthPixels, dm.heightPixels) / DESIGN_WIDTH;
    }

    public static float GetScale() {
        return scale;
    }

    // Resizes a freshly inflated view tree: sizes, margins, paddings and text sizes.
    public static void changeAllViewSize(View view) {
        if (!Scale || view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0) params.width = Math.round(params.width * scale);
            if (params.height > 0) params.height = Math.round(params.height * scale);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(Math.round(margins.leftMargin * scale), Math.round(margins.topMargin * scale),
                        Math.round(margins.rightMargin * scale), Math.round(margins.bottomMargin * scale));
            }
            view.setLayoutParams(params);
        }
        view.setPadding(Math.round(view.getPaddingLeft() * scale), Math.round(view.getPaddingTop() * scale),
                Math.round(view.getPaddingRight() * scale), Math.round(view.getPaddingBottom() * scale));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                changeAllViewSize(group.getChildAt(i));
            }
        }
    }
}
