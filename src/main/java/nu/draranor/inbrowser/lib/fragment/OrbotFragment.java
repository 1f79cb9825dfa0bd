/*
 * Shows a message about the Tor connection state, chosen by the orbotRunning argument, with a
 * button that goes back. The values travel in the arguments bundle from newInstance to
 * onCreateView.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nu.draranor.inbrowser.beta.R;

/**
 * Tells the user that Tor cannot be reached: Orbot is either not running, or running without a
 * working connection.
 */
public class OrbotFragment extends Fragment {
    private static final String ARG_LANGUAGE = "language";
    private static final String ARG_ORBOT_RUNNING = "orbotRunning";

    /**
     * Both values go into the arguments so that they survive recreation of the fragment.
     */
    public static OrbotFragment newInstance(String language, boolean orbotRunning) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_LANGUAGE, language);
        arguments.putBoolean(ARG_ORBOT_RUNNING, orbotRunning);
        OrbotFragment fragment = new OrbotFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orbot, container, false);
        ((TextView) view.findViewById(R.id.orbot_text)).setText(getArguments().getBoolean(ARG_ORBOT_RUNNING)
                ? R.string.orbot_no_connection : R.string.orbot_not_running);
        view.findViewById(R.id.orbot_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the hosting activity, so going back does whatever that activity's
                // back handling does.
                getActivity().onBackPressed();
            }
        });
        return view;
    }
}
