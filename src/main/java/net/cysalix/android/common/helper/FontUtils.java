/*
 * Applies Typefaces across a view tree. The public setCustomFont loads the normal face from the
 * app's assets, then walks the tree depth-first and gives each TextView a face chosen from its
 * String tag. The four faces are static and shared by every call.
 */
package net.cysalix.android.common.helper;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
    private static Typeface normal;
    private static Typeface bold;
    private static Typeface light;
    private static Typeface condensed;

    /**
     * Visits the first childCount children; each nested ViewGroup recurses with its own child
     * count. Buttons and other TextView subclasses are styled too.
     */
    private static void processViewGroup(ViewGroup container, int childCount) {
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                setCustomFont((TextView) child);
            } else if (child instanceof ViewGroup) {
                setCustomFont((ViewGroup) child);
            }
        }
    }

    private static void setCustomFont(TextView textView) {
        Object tag = textView.getTag();
        if (tag instanceof String) {
            // Checks run in the order bold, condensed, light, so a tag such as "bold condensed"
            // gets bold. A face that is still null is skipped. Anything unmatched, including a
            // missing or non-String tag, falls through to normal.
            if (bold != null && ((String) tag).contains("bold")) {
                textView.setTypeface(bold);
                return;
            } else if (condensed != null && ((String) tag).contains("condensed")) {
                textView.setTypeface(condensed);
                return;
            } else if (light != null && ((String) tag).contains("light")) {
                textView.setTypeface(light);
                return;
            }

        }
        textView.setTypeface(normal);
    }


    public static void setCustomFont(View container, AssetManager am) {
        // Loaded on the first call only; later calls reuse it and ignore am.
        if (normal == null) {
            normal = Typeface.createFromAsset(am, "fonts/Avenir.ttc");
        }

        if (container instanceof ViewGroup) {
            setCustomFont((ViewGroup) container);
        } else if (container instanceof TextView) {
            setCustomFont((TextView) container);
        }
    }

    private static void setCustomFont(ViewGroup container) {

        processViewGroup(container, container.getChildCount());
    }
}
