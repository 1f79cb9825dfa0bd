/*
 * Runs a delayed browser exit. setKillingActivity arms it with the activity to close. When this
 * receiver's broadcast later arrives, the cache is cleared through Terminator and a toast is
 * shown. setCancelExit disarms it beforehand, and because both fields are static, arming,
 * canceling and receiving share one state.
 */
package nu.draranor.inbrowser.lib.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.util.Utils;

public class DelayedExitReciever extends BroadcastReceiver {

  private static Activity killingActivity;
  private static boolean canceled = false;

  public static void setKillingActivity(Activity killingActivity) {
    DelayedExitReciever.killingActivity = killingActivity;
    DelayedExitReciever.canceled = false;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if(killingActivity != null) {
      if(DelayedExitReciever.canceled == false) {
        DelayedExitReciever.canceled = false;
        Log.d(DelayedExitReciever.class.getName(), "Exiting browser from delay.");
        Toast.makeText(context, context.getString(R.string.rib_delayed_exited, context.getResources().getString(R.string.app_name)), Toast.LENGTH_LONG).show();
        Terminator.clearCache(killingActivity, true);
        // Cleared so a repeated broadcast does nothing more.
        killingActivity = null;
      }
    } else {
      // Reaching here with no cancel recorded means the broadcast arrived with no activity armed,
      // which is logged as an error.
      if(!DelayedExitReciever.canceled) {
        Log.e(getClass().getName(), "Failed to pause browser");
      }
    }
  }

  public static void setCancelExit(Context context) {
    if(killingActivity != null) {
      Log.d(DelayedExitReciever.class.getName(), "Delayed exit canceled");
      killingActivity = null;
      Utils.showSnackBar(context.getResources().getString(R.string.rib_delayed_exit_canceled), 0, null);
      DelayedExitReciever.canceled = true;
    }
  }
}
