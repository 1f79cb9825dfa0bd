/*
 * Binds a list of SearchEngine entries into RecyclerView rows that show each engine's name and
 * icon, and reports row taps by position. Each ButtonVH registers itself as its row's click
 * listener and forwards to the adapter's Callback, so taps do nothing until setCallback has been
 * called.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.model.SearchEngine;

public class SearchEngineItemAdapter extends RecyclerView.Adapter<SearchEngineItemAdapter.ButtonVH> {
	private final ArrayList<SearchEngine> mItems;
	Context mContext;
	private Callback mCallback;

	public SearchEngineItemAdapter(Context context, ArrayList<SearchEngine> items) {
		mContext = context;
		mItems = items;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public ButtonVH onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_useragent, parent, false);
		return new ButtonVH(v, this);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(ButtonVH holder, int position) {
		holder.title.setText(mItems.get(position).getName());
		holder.image.setImageDrawable(mItems.get(position).getIcon());
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	public interface Callback {
		void onItemClicked(int position);
	}

	public static class ButtonVH extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView title;
		final ImageView image;
		final SearchEngineItemAdapter adapter;

		public ButtonVH(View itemView, SearchEngineItemAdapter adapter) {
			super(itemView);
			// The title view is looked up with an id from the design support library's R rather
			// than the app's, so the inflated layout must use that id.
			title = (TextView) itemView.findViewById(android.support.design.R.id.title);
			image = (ImageView) itemView.findViewById(R.id.browserIcon);
			this.adapter = adapter;
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (adapter.mCallback == null) return;
			// getAdapterPosition gives the row's current position rather than the one it was bound
			// at. It can be RecyclerView.NO_POSITION while the adapter's data is being updated.
			adapter.mCallback.onItemClicked(getAdapterPosition());
		}
	}
}
