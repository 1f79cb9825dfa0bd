/*
 * Checks the state right after start(): exactly one focused tab on Inbrowser.HOME_URL, its WebView
 * as the only child of webviewholder, the counter showing "1" and the drawer adapter holding one
 * entry.
 */
package nu.draranor.inbrowser.lib;

import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest extends BrowserTestBase {

    @Test
    public void startOpensOneFocusedHomeTab() {
        start();
        Tab tab = inbrowser.getTabController().getFocusedTab();
        assertEquals(1, inbrowser.getTabController().getTabs().size());
        assertEquals(Inbrowser.HOME_URL, tab.getUrl());
        RelativeLayout holder = inbrowser.findViewById(R.id.webviewholder);
        assertEquals(1, holder.getChildCount());
        // assertSame requires the very WebView instance owned by the tab to be the attached child.
        assertSame(tab.getWebView(), holder.getChildAt(0));
        assertEquals("1", ((TextView) inbrowser.findViewById(R.id.opentabsbuttonCounter)).getText().toString());
        assertEquals(1, inbrowser.getTabListAdapter().getCount());
    }
}
