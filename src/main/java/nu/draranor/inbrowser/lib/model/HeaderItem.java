/*
 * Holds one key/value header entry with an on/off flag and converts it to and from a JSON object
 * with "key", "value" and "enabled" fields.
 */
package nu.draranor.inbrowser.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderItem {



    private String key;
    private String value;
    private boolean enabled;

    public HeaderItem(String key, String value, boolean enabled) {
        this.key = key;
        this.value = value;
        this.enabled = enabled;
    }

    public static HeaderItem parse(String result) {
        String value = "";
        String key = "";
        // These defaults survive only when the text is not valid JSON, giving empty key and value,
        // enabled.
        Boolean enabled = true;
        try {
            JSONObject obj = new JSONObject(result);
            // optString and optBoolean return empty text and false for absent fields, so parsed
            // JSON without "enabled" gives a disabled item.
            value = obj.optString("value");
            key = obj.optString("key");
            enabled = obj.optBoolean("enabled");
        } catch (JSONException e) {
        }
        return new HeaderItem(key, value, enabled);
    }

    public String toJSON() {
        try {
            return new JSONObject()
                    .put("value", value)
                    .put("key", key)
                    .put("enabled", enabled)
                    .toString();
        } catch (Exception e) {
        }
        // Reached only if building the JSON throws.
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
