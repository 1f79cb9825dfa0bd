/*
 * Recovers the search words from a results URL so the address bar can show them.
 */
package nu.draranor.inbrowser.util;

import android.net.Uri;

public class SearchKeywordsExtractor {

    /**
     * The words of a search URL, taken from its q parameter; "" when it has none.
     */
    public static String extractSearchKeywords(String url) {
        try {
            // getQueryParameter returns the first q value, decoded, so q=a%20b gives "a b"; any
            // exception while parsing also gives "".
            String keywords = Uri.parse(url).getQueryParameter("q");
            return keywords == null ? "" : keywords;
        } catch (Exception e) {
            return "";
        }
    }
}
