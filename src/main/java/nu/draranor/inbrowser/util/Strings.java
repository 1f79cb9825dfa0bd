/*
 * Emptiness check that treats null like an empty text; a text of spaces counts as not empty.
 */
package nu.draranor.inbrowser.util;

public class Strings {

    public static boolean isNullOrEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }
}
