/*
 * Holds one domain suggestion row, its URL, icon, colour and id, each with a getter and setter, so
 * the fields can be read and changed between loading and saving.
 */
package nu.draranor.inbrowser.lib.model;

/**
 * Entity of the DOMAIN_SUGGESTION table that DomainSuggestionDao reads and writes.
 */
public class DomainSuggestion {
    private String url;
    private String icon;
    private String color;
    /**
     * A primitive long, so an unset id is 0 rather than null.
     */
    private long id;

    public DomainSuggestion(String url, String icon, String color, long id) {
        this.url = url;
        this.icon = icon;
        this.color = color;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
