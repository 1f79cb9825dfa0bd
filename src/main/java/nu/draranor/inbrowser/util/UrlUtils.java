/*
 * Sorts typed text into an address or a search, tests a URL's host against domain lists, and turns
 * a loaded URL into the short text the URL bar shows.
 */
package nu.draranor.inbrowser.util;

import android.net.Uri;
import android.util.Patterns;

import nu.draranor.inbrowser.lib.Inbrowser;

public class UrlUtils {

    /**
     * Typed text is a search unless it reads as an address.
     */
    public static boolean isSearch(CharSequence text) {
        return !isInputUrl(String.valueOf(text));
    }

    /**
     * An address has no spaces and either starts with a scheme ("https://…") or is a domain.
     */
    public static boolean isInputUrl(String text) {
        String input = text.trim();
        // Empty input or input with a space inside is always a search, whatever else it contains.
        if (input.isEmpty() || input.contains(" ")) {
            return false;
        }
        return input.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.+") || isDomain(input);
    }

    public static boolean isDomain(String text) {
        return !text.contains(" ") && Patterns.WEB_URL.matcher(text).matches();
    }

    /**
     * True when the URL's host is one of the domains or lies below one of them.
     */
    public static boolean findDomainInList(String url, String[] domains) {
        if (Strings.isNullOrEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (Strings.isNullOrEmpty(host)) {
            return false;
        }
        for (String domain : domains) {
            // The leading dot blocks lookalike hosts: with domain a.com, host b.a.com matches but
            // ba.com does not.
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A search URL shows its keywords; any other URL shows without its http(s):// and www.
     */
    public static String formatUrlToHiddenOrGetKeyWordsFromSearch(String url) {
        if (findDomainInList(url, Inbrowser.SEARCH_DOMAINS)) {
            String keywords = SearchKeywordsExtractor.extractSearchKeywords(url);
            if (!keywords.isEmpty()) {
                return keywords;
            }
        }
        return url.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
    }
}
