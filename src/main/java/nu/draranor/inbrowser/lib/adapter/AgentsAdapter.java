/*
 * A RecyclerView adapter for picking one user agent from entries. It holds the selected index and
 * the custom agent text, which the caller reads back through getChoice and getCustomAgent. The
 * last entry is always the custom one, and its text field is shown only while that row is
 * selected.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.List;

import nu.draranor.inbrowser.beta.R;

/**
 * The user agent choices as radio buttons. The last entry is "Custom", which shows a field for
 * the custom agent string.
 */
public class AgentsAdapter extends RecyclerView.Adapter<AgentsAdapter.AgentVH> {
    private final List<String> entries;
    private String customAgent;
    /**
     * An index into entries, not a view position kept by any holder.
     */
    private int choice;

    public AgentsAdapter(List<String> entries, String customAgent, int choice) {
        this.entries = entries;
        this.customAgent = customAgent;
        this.choice = choice;
    }

    public int getChoice() {
        return choice;
    }

    public String getCustomAgent() {
        return customAgent;
    }

    @Override
    public AgentVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AgentVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.agent_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final AgentVH holder, int position) {
        // The last row is the custom one. With 4 entries, row 3 is custom.
        boolean custom = position == entries.size() - 1;
        holder.radio.setText(entries.get(position));
        holder.radio.setChecked(position == choice);
        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int previous = choice;
                // getAdapterPosition gives the row's current position even after the holder has
                // been rebound. Both rows are refreshed, so the old radio unchecks and the custom
                // field shows or hides.
                choice = holder.getAdapterPosition();
                notifyItemChanged(previous);
                notifyItemChanged(choice);
            }
        });
        // The text field is visible only on the custom row and only while it is selected.
        holder.custom.setVisibility(custom && position == choice ? View.VISIBLE : View.GONE);
        if (custom) {
            // Rebinding restores the field from customAgent. The watcher then stores the same text
            // back.
            holder.custom.setText(customAgent);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    class AgentVH extends RecyclerView.ViewHolder {
        final RadioButton radio;
        final EditText custom;

        AgentVH(View itemView) {
            super(itemView);
            radio = (RadioButton) itemView.findViewById(R.id.agent_radio);
            custom = (EditText) itemView.findViewById(R.id.agent_custom);
            // Added once per holder in the constructor, so rebinding does not stack watchers.
            // Every edit updates customAgent at once.
            custom.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    customAgent = s.toString();
                }
            });
        }
    }
}
