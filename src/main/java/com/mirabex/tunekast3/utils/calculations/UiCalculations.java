/*
 * Scales views' layout width and height by the screen width in dp divided by 320. Each view's
 * first-seen size is remembered, so calling again scales from that size rather than from the last
 * result. The Activity and ViewContainer overloads look the view up and pass it to the
 * synchronized setup(key, view).
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.utils.ViewContainer;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sizes views in proportion to the screen width. Layouts are designed for a 320 dp wide screen;
 * each view keeps its designed size, so sizing it again doesn't compound.
 */
public class UiCalculations {

    private static final float DESIGN_WIDTH_DP = 320f;

    /**
     * Weak keys let a discarded view drop its entry. The pair holds width then height, as first
     * read.
     */
    private final Map<View, int[]> designedSizes = new WeakHashMap<View, int[]>();

    public void setup(int viewId, Activity activity) {
        setup(viewId, activity.findViewById(viewId));
    }

    public void setup(int viewId, ViewContainer viewContainer) {
        setup(viewId, viewContainer.getView(viewId));
    }

    /**
     * Sizes the view for the given key; a missing view or one without layout params is left alone.
     */
    public synchronized void setup(int key, View view) {
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int[] designed = designedSizes.get(view);
        if (designed == null) {
            designed = new int[]{params.width, params.height};
            designedSizes.put(view, designed);
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // widthPixels / (320 × density) is the screen's dp width over 320: 640 px at density 1
        // gives 2, so 80×40 becomes 160×80, and 1080 px at density 3 gives 1.125.
        float ratio = metrics.widthPixels / (DESIGN_WIDTH_DP * metrics.density);
        // MATCH_PARENT and WRAP_CONTENT are negative and stay as they are.
        if (designed[0] > 0) {
            params.width = Math.round(designed[0] * ratio);
        }
        if (designed[1] > 0) {
            // Rounds to the nearest pixel: 45 × 1.125 = 50.625 gives 51.
            params.height = Math.round(designed[1] * ratio);
        }
        // Setting the params back makes the view request a layout with the new size.
        view.setLayoutParams(params);
    }
}
