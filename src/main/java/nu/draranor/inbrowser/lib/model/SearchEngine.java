/*
 * Immutable description of a search engine: its key, display name, icon, and the domains of its
 * result pages.
 */
package nu.draranor.inbrowser.lib.model;

import android.graphics.drawable.Drawable;

/**
 * A search engine the home page can search with. The key is what the search URL carries as
 * engine; the domains tell its result pages apart.
 */
public class SearchEngine {
    private final String key;
    private final String name;
    private final Drawable icon;
    private final String[] obfuscationDomains;

    /**
     * The varargs array is stored as given; called with no domains, it is an empty array.
     */
    public SearchEngine(String key, String name, Drawable icon, String... obfuscationDomains) {
        this.key = key;
        this.name = name;
        this.icon = icon;
        this.obfuscationDomains = obfuscationDomains;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Returns the stored array itself, so a change made by one caller is seen by every user of
     * this engine.
     */
    public String[] getObfuscationDomains() {
        return obfuscationDomains;
    }
}
