/*
 * Receives a script for the focused tab and works one-shot. It first unregisters every receiver
 * that ReadURLBroadcastReciever registered, itself included. It then loads the script, from the
 * intent extras or else from the ordered-broadcast result extras, into the focused tab's WebView
 * through loadUrl.
 */
package nu.draranor.inbrowser.lib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.util.Strings;

public class LastpassBroadcastReciever extends BroadcastReceiver {

  private TabController tabController;

  public LastpassBroadcastReciever(TabController tabController) {
    this.tabController = tabController;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Clearing existing
    ReadURLBroadcastReciever.clearRecivers(context);

    String script = "";
    if(intent.getExtras() != null) {
      script = intent.getExtras().getString("script");
    }

    // Fall back to the ordered broadcast result extras
    if(Strings.isNullOrEmpty(script)) {
      Bundle bundle = getResultExtras(true);
      script = bundle.getString("script");
    }

    // Nothing is loaded when there is no controller, no script or no focused WebView.
    if(this.tabController != null && !Strings.isNullOrEmpty(script) && this.tabController.getCurrentFocusedTabWebview() != null) {
      this.tabController.getCurrentFocusedTabWebview().loadUrl(script);
    }
  }
}
