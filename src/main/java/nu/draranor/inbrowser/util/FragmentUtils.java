/*
 * Static helpers for the app's secondary screens: adding a fragment over the content frame, giving
 * a toolbar a tinted back arrow tied to the activity's back handling, and showing or hiding the
 * main toolbar and action bar around such a screen.
 */
package nu.draranor.inbrowser.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import nu.draranor.inbrowser.beta.R;

public class FragmentUtils {

    /**
     * Shows the fragment over the main screen, in the content frame that also holds the toolbar.
     */
    public static void showFragment(String tag, Fragment fragment, boolean addToBackStack, FragmentManager fragmentManager, int enterAnimation, int exitAnimation, Context context) {
        // The same animations serve entering and popping, so going back plays enterAnimation on
        // the returning view and exitAnimation on the leaving one. add leaves the fragments below
        // in place, so the screen underneath shows again when this one is removed.
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(enterAnimation, exitAnimation, enterAnimation, exitAnimation)
                .add(R.id.content_frame, fragment, tag);
        // Without a back stack entry, back does not remove this fragment; the tag names both the
        // fragment and its entry.
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit only schedules the transaction, so findFragmentById finds the fragment only after
        // the main looper has run it.
        transaction.commit();
    }

    /**
     * Gives the toolbar the back arrow, tinted in the primary colour so it shows on the screens'
     * toolbars; tapping it goes back.
     */
    public static void showBackArrow(Toolbar toolbar, final Activity activity) {
        Drawable backIcon = ContextCompat.getDrawable(activity, R.drawable.md_nav_back);
        // SRC_ATOP keeps the icon's shape and paints it in colorPrimary.
        backIcon.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the arrow behaves like the system back key.
                activity.onBackPressed();
            }
        });
    }

    /**
     * Shows or hides the main toolbar, and the action bar with it when withActionBar is set.
     */
    public static void showHideOriginalToolbar(boolean show, Toolbar toolbar, ActionBar actionBar, boolean withActionBar) {
        if (toolbar != null) {
            // GONE rather than INVISIBLE, so the layout takes back the toolbar's space.
            toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // A null toolbar or action bar is skipped, so callers can pass only what they have.
        if (withActionBar && actionBar != null) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }
}
