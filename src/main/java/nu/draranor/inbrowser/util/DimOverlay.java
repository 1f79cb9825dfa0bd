/*
 * Keeps one overlay view for the whole app through a lazily made singleton; each dim call first
 * takes the previous overlay out of whatever parent holds it, then adds a new full-size overlay to
 * the holder when dim is true.
 */
package nu.draranor.inbrowser.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lays a translucent dark view over a holder, so the page is dimmed while the URL bar is edited.
 */
public class DimOverlay {

    private static DimOverlay instance;
    private View overlay;

    public static DimOverlay getInstance() {
        if (instance == null) {
            instance = new DimOverlay();
        }
        return instance;
    }

    public void dim(ViewGroup holder, boolean dim) {
        // Removing first means repeated dim(true) calls never stack overlays and dim(false) only
        // removes; the field keeps the removed view, which the next call checks for a parent.
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        if (dim) {
            overlay = new View(holder.getContext());
            overlay.setBackgroundColor(0x80000000);
            holder.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
