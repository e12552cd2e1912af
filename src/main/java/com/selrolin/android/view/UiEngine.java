package com.selrolin.android.view;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class UiEngine {

    /**
     * Sets the typeface of a text view, or of every text view inside a group. Other views and null
     * are left alone.
     */
    public static void applyCustomFont(View view, Typeface typeface) {
        // Button and EditText are TextViews, so they get the face too.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion reaches nested groups at any depth. Views added after this call are not
            // touched.
            for (int i = 0; i < group.getChildCount(); i++)
                applyCustomFont(group.getChildAt(i), typeface);
        }
    }

    /**
     * The app's condensed faces, loaded once from assets/fonts when first used (after the
     * application is created). A missing file gives the system condensed face.
     */
    public static class Fonts {
        /**
         * The fields are loaded in order on first use of Fonts. If that happens before the
         * application exists, getContext() is null, the NullPointerException is caught below, and
         * every face falls back.
         */
        public static final Typeface HELVETICANEUELTPRO_CN = load("HelveticaNeueLTPro-Cn.otf", Typeface.NORMAL);
        public static final Typeface HELVETICANEUELTPRO_BDCN = load("HelveticaNeueLTPro-BdCn.otf", Typeface.BOLD);
        public static final Typeface HELVETICANEUELTPRO_LTCN = load("HelveticaNeueLTPro-LtCn.otf", Typeface.NORMAL);
        public static final Typeface HELVETICANEUELTPRO_MDCN = load("HelveticaNeueLTPro-MdCn.otf", Typeface.BOLD);
        public static final Typeface HELVETICANEUELTPRO_TH_CN = load("HelveticaNeueLTPro-ThCn.otf", Typeface.NORMAL);
        public static final Typeface HELVETICANEUELTSTD_CN = load("HelveticaNeueLTStd-Cn.otf", Typeface.NORMAL);
        public static final Typeface HELVETICANEUELTSTD_MDCN = load("HelveticaNeueLTStd-MdCn.otf", Typeface.BOLD);

        private static Typeface load(String fileName, int fallbackStyle) {
            try {
                return Typeface.createFromAsset(AlphaTaxiApplication.getContext().getAssets(), "fonts/" + fileName);
            } catch (RuntimeException e) {
                return Typeface.create("sans-serif-condensed", fallbackStyle);
            }
        }
    }
}
