/*
 * A ListView used for URL bar suggestions; it adds no behaviour of its own.
 */
package nu.draranor.inbrowser.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of suggestions under the URL bar.
 */
public class SuggestionView extends ListView {

    public SuggestionView(Context context) {
        super(context);
    }

    /**
     * This constructor is the one used when the view is inflated from a layout.
     */
    public SuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
