/*
 * Builds the side-drawer entries once, in the constructor. Each entry is a MenuModel with a title,
 * icon and click callback that calls an Inbrowser navigation method and then closes the drawer.
 * The help entry is left out for POCKETBROWSER. A Tor entry is added when the Tor preference is
 * "forced" or "enabled", coloured by whether Orbot was running at construction. buildMenuAdapter
 * wraps a filtered copy of the entries in a MenuAdapter.
 */
package nu.draranor.inbrowser.lib.handler;

import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;

import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.adapter.MenuAdapter;
import nu.draranor.inbrowser.lib.model.MenuModel;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Tor;

/**
 * This class handles the side-menu
 */
public class MenuHandler {

    private final Inbrowser inbrowser;
    private final DrawerLayout drawerLayout;

    /**
     * Insertion order here is the order shown in the menu.
     */
    private final List<MenuModel> menuItems = new LinkedList<>();

    public MenuHandler(final Inbrowser inbrowser, DrawerLayout drawerLayout) {
        this.inbrowser = inbrowser;
        this.drawerLayout = drawerLayout;

        menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.startpage)), R.drawable.ic_home, new MenuModel.ClickListerner() {
            @Override
            public void onClick() {
                inbrowser.gotoStartUrl();
                hideDrawer();
            }
        }));
        menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.settings)), R.drawable.ic_settings, new MenuModel.ClickListerner() {
            @Override
            public void onClick() {
                inbrowser.gotoPreferences();
                hideDrawer();
            }
        }));
        if (inbrowser.browserVersion != BrowserVersion.Version.POCKETBROWSER) {
            menuItems.add(new MenuModel(new SpannableString("InBrowser " + inbrowser.getString(R.string.help)), R.drawable.ic_help_circle, new MenuModel.ClickListerner() {
                @Override
                public void onClick() {
                    inbrowser.gotoSupport();
                    hideDrawer();
                }
            }));
        }
        menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.changelog)), R.drawable.ic_changelog, new MenuModel.ClickListerner() {
            @Override
            public void onClick() {
                inbrowser.gotoChangelog();
                hideDrawer();
            }
        }));
        menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.downloads)), R.drawable.ic_folder_download, new MenuModel.ClickListerner() {
            @Override
            public void onClick() {
                inbrowser.gotoDownloads();
                hideDrawer();
            }
        }));

        //tor FAQ
        if (PreferencesHandler.getInstance().getprefTor().equals("forced") || PreferencesHandler.getInstance().getprefTor().equals("enabled")) {
            String orbotString;
            Integer orbotColor;
            // Orbot state is read only here, so the label and colour do not change until a new
            // MenuHandler is built.
            if (Tor.isOrbotRunning()) {
                orbotString = inbrowser.getString(R.string.orbot_tor_is_active);
                orbotColor = Color.parseColor("#00c853");
            } else {
                orbotString = inbrowser.getString(R.string.orbot_tor_is_inactive);
                orbotColor = Color.parseColor("#FF6E40");
            }

            SpannableString ss = new SpannableString(orbotString);
            ForegroundColorSpan fcs = new ForegroundColorSpan(orbotColor);
            // The colour span covers the whole label, from 0 to its length.
            ss.setSpan(fcs, 0, orbotString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            menuItems.add(new MenuModel(ss, R.drawable.ic_tor, new MenuModel.ClickListerner() {
                @Override
                public void onClick() {
                    inbrowser.gotoTorFaq();
                    hideDrawer();
                }
            }));
        }
    }

    /**
     * Closes the left-hand drawer. A null drawerLayout, passed in at construction, makes this a
     * no-op.
     */
    public void hideDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Each call builds a new list, leaving out any entry whose title equals the exit string, so
     * the adapter never shares menuItems.
     */
    public MenuAdapter buildMenuAdapter() {
        List<MenuModel> subMenu = new LinkedList<>();
        for (MenuModel entry : menuItems) {
            // Skip the exit entry
            if (!entry.getTitle().equals(inbrowser.getString(R.string.exit))) {
                subMenu.add(entry);
            }
        }

        return new MenuAdapter(inbrowser, R.layout.menu_item, subMenu);
    }
}
