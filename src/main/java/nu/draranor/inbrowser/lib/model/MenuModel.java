/*
 * Bundles a side-menu entry's title, its icon resource, and the action to run when it is tapped.
 * The nested listener interface has a single callback with no arguments.
 */
package nu.draranor.inbrowser.lib.model;

/**
 * One entry of the side menu.
 */
public class MenuModel {

    public interface ClickListerner {
        void onClick();
    }

    private final CharSequence title;
    private final int iconResource;
    private final ClickListerner clickListerner;

    public MenuModel(CharSequence title, int iconResource, ClickListerner clickListerner) {
        this.title = title;
        this.iconResource = iconResource;
        this.clickListerner = clickListerner;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getIconResource() {
        return iconResource;
    }

    public ClickListerner getClickListerner() {
        return clickListerner;
    }
}
