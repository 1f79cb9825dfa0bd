/*
 * Lists, adds, toggles and removes custom request headers, and stores every change through
 * PreferencesHandler right away. onCreateView reloads items from the saved headers. The add button
 * and each row's switch and remove button all change that same list. save writes the whole list
 * back and refreshes the adapter, which is built over items itself.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.HeaderItem;
import nu.draranor.inbrowser.util.FragmentUtils;

/**
 * The custom headers sent with each load: add one, switch one on or off, remove one. Every change
 * is saved at once.
 */
public class HeadersFragment extends Fragment {
    /**
     * Shared by the adapter and the click handlers; it is changed in place and never replaced, so
     * the adapter always sees the current entries.
     */
    private final List<HeaderItem> items = new ArrayList<>();
    private ArrayAdapter<HeaderItem> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_headers, container, false);
        Toolbar toolbar = view.findViewById(R.id.headers_toolbar);
        FragmentUtils.showBackArrow(toolbar, getActivity());

        // Cleared first because the fragment instance, and this list with it, can outlive its
        // view; without the clear, a recreated view would append the saved headers a second time.
        items.clear();
        items.addAll(PreferencesHandler.getInstance().getPrefCustomHeaders().values());
        adapter = new HeaderAdapter(getContext(), items);
        ((ListView) view.findViewById(R.id.headers_list)).setAdapter(adapter);

        final EditText key = view.findViewById(R.id.header_key);
        final EditText value = view.findViewById(R.id.header_value);
        view.findViewById(R.id.header_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(key.getText())) {
                    return;
                }
                // Iterates a copy so that removing from items inside the loop does not throw
                // ConcurrentModificationException. Any header with the same key, compared
                // case-sensitively, is dropped. Adding 'Accept: a' over an existing 'Accept: b'
                // therefore leaves one entry, at the end of the list.
                for (HeaderItem item : new ArrayList<>(items)) {
                    if (item.getKey().equals(key.getText().toString())) {
                        items.remove(item);
                    }
                }
                // New headers start enabled; an empty value is allowed, and only an empty key is
                // refused above.
                items.add(new HeaderItem(key.getText().toString(), value.getText().toString(), true));
                key.setText("");
                value.setText("");
                save();
            }
        });
        return view;
    }

    /**
     * Must follow every change to items: it persists the full list and redraws the rows.
     */
    private void save() {
        PreferencesHandler.getInstance().saveCustomHeaders(items);
        adapter.notifyDataSetChanged();
    }

    private class HeaderAdapter extends ArrayAdapter<HeaderItem> {
        HeaderAdapter(Context context, List<HeaderItem> items) {
            super(context, R.layout.header_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.header_item, parent, false);
            final HeaderItem item = getItem(position);
            ((TextView) row.findViewById(R.id.header_text)).setText(item.getKey() + ": " + item.getValue());
            SwitchCompat enabled = row.findViewById(R.id.header_enabled);
            // The listener is detached before setChecked because a recycled row still carries the
            // listener of the item it showed before; otherwise setting the state would flip and
            // save that other item.
            enabled.setOnCheckedChangeListener(null);
            enabled.setChecked(item.isEnabled());
            enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setEnabled(isChecked);
                    save();
                }
            });
            row.findViewById(R.id.header_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the HeaderItem by equality, then saves.
                    items.remove(item);
                    save();
                }
            });
            return row;
        }
    }
}
