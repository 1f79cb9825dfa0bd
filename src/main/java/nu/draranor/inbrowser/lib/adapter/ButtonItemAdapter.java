/*
 * A RecyclerView adapter that shows a text array as dialog rows and reports taps by position
 * through its own Callback interface. The holder keeps a reference to the adapter, so it reads the
 * callback at tap time and a callback set after the rows exist still works.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nu.draranor.inbrowser.beta.R;

/**
 * A dialog list of plain text entries. Clicks are reported as a position, through Callback.
 */
public class ButtonItemAdapter extends RecyclerView.Adapter<ButtonItemAdapter.ButtonVH> {
    private final CharSequence[] mItems;
    private final Context mContext;
    private Callback mCallback;

    public ButtonItemAdapter(Context context, CharSequence[] items) {
        mContext = context;
        mItems = items;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public ButtonVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the user agent dialog row with its browser icon hidden.
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_useragent, parent, false);
        v.findViewById(R.id.browserIcon).setVisibility(View.GONE);
        return new ButtonVH(v, this);
    }

    @Override
    public void onBindViewHolder(ButtonVH holder, int position) {
        holder.title.setText(mItems[position]);
    }

    @Override
    public int getItemCount() {
        return mItems.length;
    }

    public interface Callback {
        void onItemClicked(int position);
    }

    /**
     * The holder is static, so it reaches the callback through the adapter reference it is given.
     */
    static class ButtonVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final ButtonItemAdapter adapter;

        ButtonVH(View itemView, ButtonItemAdapter adapter) {
            super(itemView);
            // The title view id comes from the support design library's R, not the app's.
            title = (TextView) itemView.findViewById(android.support.design.R.id.title);
            this.adapter = adapter;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped while no callback is set. The position is read at tap time and
            // passed on as it is.
            if (adapter.mCallback != null) {
                adapter.mCallback.onItemClicked(getAdapterPosition());
            }
        }
    }
}
