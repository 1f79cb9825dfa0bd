/*
 * Answers a request for the current page address. The address, an autofill flag and a fresh action
 * name go into both the result extras and the intent, and a LastpassBroadcastReciever is
 * registered for that action name. The static list keeps those receivers until clearRecivers
 * unregisters them all.
 */
package nu.draranor.inbrowser.lib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;

import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.util.Strings;

public class ReadURLBroadcastReciever extends BroadcastReceiver {

  private TabController tabController;
  private String intentNamePrefix;

  private static ArrayList<LastpassBroadcastReciever> registeredRecievers = new ArrayList<LastpassBroadcastReciever>();

  public ReadURLBroadcastReciever(TabController tabController, String intentNamePrefix) {
    this.tabController = tabController;
    this.intentNamePrefix = intentNamePrefix;
  }


  @Override
  public void onReceive(Context context, Intent intent) {
    Random random = new Random();
    // The action name is the prefix, a dot, a random number and a UUID, for example "p.123456"
    // followed by the UUID text, so each request listens on its own name.
    long secret = System.nanoTime() & random.nextLong();
    String intentName = intentNamePrefix + "." + String.valueOf(secret) + UUID.randomUUID();
    // Passing true makes getResultExtras create an empty bundle when none exists, so the puts
    // below never meet null.
    Bundle bundle = getResultExtras(true);
    String url = "";
    if(this.tabController != null) url = this.tabController.getCurrentURL();
    if(!Strings.isNullOrEmpty(url)) {
      bundle.putString("url", url);
      intent.putExtra("url", url);
      bundle.putBoolean("autofill", true);
      intent.putExtra("autofill", true);
      bundle.putString("i", intentName);
      intent.putExtra("i", intentName);

      LastpassBroadcastReciever broadcastReciever = new LastpassBroadcastReciever(this.tabController);
      context.registerReceiver(broadcastReciever, new IntentFilter(intentName));
      registeredRecievers.add(broadcastReciever);
    } else {
      // With no address, "error" is returned instead and no receiver is registered.
      bundle.putString("url", "error");
      intent.putExtra("url", "error");
    }
  }

  public static void clearRecivers(Context context) {
    Iterator<LastpassBroadcastReciever> iterator = registeredRecievers.iterator();
    while(iterator.hasNext()) {
      LastpassBroadcastReciever broadcastReciever = iterator.next();
      try {
        context.unregisterReceiver(broadcastReciever);
      } catch (IllegalArgumentException ex) {
        Log.e(ReadURLBroadcastReciever.class.getName(), "Error unregister LastPass reciever ", ex);
      }
      // The entry is removed even when unregistering failed, so the list is always empty
      // afterwards.
      iterator.remove();
    }
  }
}
