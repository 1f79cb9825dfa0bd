/*
 * Rewrites the host of a URL from its ASCII punycode form into Unicode for display; a URL without
 * a host, or whose host cannot be converted, keeps its text.
 */
package nu.draranor.inbrowser.util;

import android.net.Uri;

import java.net.IDN;

public class DomainUtils {

    /**
     * Shows a punycode host ("xn--...") in its Unicode form. A host that cannot be converted is
     * returned as it is.
     */
    public static String punycodeAndIdnConverter(String host) {
        try {
            return IDN.toUnicode(host);
        } catch (Exception e) {
            return host;
        }
    }

    public static String fixPunycodeAndIdnInUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (Strings.isNullOrEmpty(host)) {
            return url;
        }
        return url.replaceFirst(java.util.regex.Pattern.quote(host), punycodeAndIdnConverter(host));
    }
}
