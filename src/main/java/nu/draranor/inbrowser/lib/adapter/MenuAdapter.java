/*
 * Adapts a list of MenuModel entries into menu rows that show each model's title and icon, and
 * passes a tap to the model's own click listener. getView inflates a row only when no recycled
 * view is given. It caches the row's two child views in a Holder stored as the row's tag, then
 * rebinds text, icon and click listener for the current position.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.model.MenuModel;

public class MenuAdapter extends ArrayAdapter<MenuModel> {
	private Context context;
	private int layoutResourceId;
	private List<MenuModel> data;

	public MenuAdapter(Context context, int layoutResourceId, List<MenuModel> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View row = v;
		Holder holder;
		MenuModel m = data.get(position);
		if (row == null) {
			// The cast requires the constructor's context to be an Activity; any other Context
			// throws ClassCastException on the first inflated row.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = createHolder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}
		// The listener is replaced on every bind, not only at inflation, because a recycled row
		// must fire the click of the model now at this position.
		row.setOnClickListener(createOnClickListener(m));
		setDataOnHolder(holder, m);
		return row;
	}

	private Holder createHolder(View row) {
		Holder holder;
		holder = new Holder();
		holder.title = (TextView) row.findViewById(R.id.menuitemtext);
		holder.image = (ImageView) row.findViewById(R.id.imageView);
		return holder;
	}

	private void setDataOnHolder(Holder holder, MenuModel m) {
		holder.title.setText(m.getTitle());
		holder.image.setImageDrawable(context.getResources().getDrawable(m.getIconResource()));
	}

	private OnClickListener createOnClickListener(final MenuModel m) {
		return new OnClickListener() {
			public void onClick(View v) {
				m.getClickListerner().onClick();
			}
		};
	}

	static class Holder {
		TextView title;
		ImageView image;
	}
}
