/*
 * Pairs a locale code with a display label; compareTo orders countries by label.
 */
package nu.draranor.inbrowser.lib.model;

/**
 * A locale choice: its language_COUNTRY code and the label shown for it. Sorted by label.
 */
public class Country implements Comparable<Country> {
    private final String code;
    private final String label;

    public Country(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int compareTo(Country other) {
        // String.compareTo compares UTF-16 code units, so the order is case-sensitive: 'zulu'
        // sorts after 'Zambia'.
        return label.compareTo(other.label);
    }
}
