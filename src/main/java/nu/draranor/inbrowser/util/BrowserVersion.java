/*
 * Works out which app variant this is from the package of the R class it was compiled against, and
 * maps that to a display name; the version number is a fixed string.
 */
package nu.draranor.inbrowser.util;

import nu.draranor.inbrowser.beta.R;

/**
 * Tells which app this build is, from the package its R class is generated in.
 */
public class BrowserVersion {

    public enum Version {
        INBROWSER, INBROWSER_BETA, POCKETBROWSER
    }

    private static final String VERSION_NUMBER = "1.0";

    public static Version getVersion() {
        String packageName = R.class.getPackage().getName();
        // The beta test comes first, so a package ending in .beta is the beta even if it also
        // contains pocketbrowser; any other package falls back to INBROWSER.
        if (packageName.endsWith(".beta")) {
            return Version.INBROWSER_BETA;
        } else if (packageName.contains("pocketbrowser")) {
            return Version.POCKETBROWSER;
        }
        return Version.INBROWSER;
    }

    public static String getVersionname() {
        switch (getVersion()) {
            case INBROWSER_BETA:
                return "InBrowser Beta";
            case POCKETBROWSER:
                return "PocketBrowser";
            default:
                return "InBrowser";
        }
    }

    public static String getVersionNumber() {
        return VERSION_NUMBER;
    }
}
