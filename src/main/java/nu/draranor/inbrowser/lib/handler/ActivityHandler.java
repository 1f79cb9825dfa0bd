/*
 * Shows each SnackEvent sent through the EventHandler singleton as a Toast or Snackbar, with one
 * listener per Activity. activateActivity creates the listener, registers it for SnackEvent and
 * records it against the activity. inactivateActivity looks it up, deregisters it and drops the
 * entry. The two calls are meant to be paired around the activity's visible life.
 */
package nu.draranor.inbrowser.lib.handler;

import android.app.Activity;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

import nu.draranor.inbrowser.beta.R;

/**
 * This class handles lifecycle bindings to EventHandler
 */
public class ActivityHandler {

    /**
     * Maps each activity to its listener. An entry, and the activity it holds, stays here until
     * inactivateActivity removes it.
     */
    private static HashMap<Activity, SnackEventEventListener> snackEventMap = new HashMap<>();
    private static final Object syncObject = new Object();

    public static void activateActivity(Activity activity, View view) {
        // A null view or an already mapped activity makes this a no-op. A second call with a
        // different view therefore keeps the first listener and its view.
        if (view != null && !snackEventMap.containsKey(activity)) {
            SnackEventEventListener snackLst = new SnackEventEventListener(view);
            EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class, snackLst);

            synchronized (syncObject) {
                snackEventMap.put(activity, snackLst);
            }
        }
    }

    public static void inactivateActivity(Activity activity) {
        if (snackEventMap.containsKey(activity)) {
            // deRegisterListener removes the listener from every event type, not only SnackEvent.
            EventHandler.getInstance().deRegisterListener(snackEventMap.get(activity));

            synchronized (syncObject) {
                snackEventMap.remove(activity);
            }
        }
    }

    private static class SnackEventEventListener implements EventHandler.EventListener<EventHandler.SnackEvent> {

        private final View rootView;

        public SnackEventEventListener(View rootView) {
            this.rootView = rootView;
        }

        @Override
        public void onEvent(EventHandler.SnackEvent event) {
            // A view carried by the event overrides the root view given at activation.
            View targetView = rootView;
            if (event.getSnackView() != null) {
                targetView = event.getSnackView();
            }


            // Below Honeycomb a short Toast is shown instead. Its duration is fixed, and the
            // event's action and snack view are ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                Toast.makeText(rootView.getContext(), event.getSnackText(), Toast.LENGTH_SHORT).show();
            } else {
                Snackbar snackbar;
                // Before Lollipop the text is coloured across its whole length and the bar
                // background is set explicitly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(targetView.getContext().getResources().getColor(R.color.white));

                    SpannableStringBuilder snackbarText = new SpannableStringBuilder(event.getSnackText());
                    snackbarText.setSpan(colorSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    snackbar = Snackbar.make(targetView, snackbarText, event.getDuration());
                    snackbar.getView().setBackgroundColor(targetView.getContext().getResources().getColor(R.color.snackbar_background));
                } else {
                    snackbar = Snackbar.make(targetView, event.getSnackText(), event.getDuration());
                }

                // The action is attached only when a click listener is present. The accent colour
                // is applied either way.
                if (event.getAction() != null)
                    snackbar.setAction(event.getActionText(), event.getAction());
                snackbar.setActionTextColor(targetView.getContext().getResources().getColor(R.color.colorAccent));
                snackbar.show();
            }
        }
    }
}
