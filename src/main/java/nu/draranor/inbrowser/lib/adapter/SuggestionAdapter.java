/*
 * Shows suggestion strings as rows with an icon, the text and an add button, and routes taps to
 * two callbacks. Tapping the text calls searchCallback and tapping the button calls
 * addSuggestionCallback, each with the row's string. Click listeners are attached once, when a row
 * is inflated. They find their string through the position tag that every bind writes onto the
 * text view and the button.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.UrlUtils;

public class SuggestionAdapter extends ArrayAdapter<String> {
	private Context context;
	private int resourceId;
	private List<String> results;
	private Callback<String> addSuggestionCallback;
	private Callback<String> searchCallback;

	public SuggestionAdapter(Context context, int layoutResourceId, List<String> results,
			Callback<String> suggestionCallback, Callback<String> searchCallback) {
		super(context, layoutResourceId, results);
		this.resourceId = layoutResourceId;
		this.context = context;
		this.results = results;
		this.addSuggestionCallback = suggestionCallback;
		this.searchCallback = searchCallback;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View row = v;
		SuggestionHolder holder;

		if (row == null) {
			// Requires the context passed in to be an Activity, else inflation throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(resourceId, parent, false);

			holder = new SuggestionHolder();

			holder.textView = (TextView) row.findViewById(R.id.searchtext);
			holder.urlResourceImage = (ImageView)row.findViewById(R.id.search_image);
			holder.button = (ImageButton) row.findViewById(R.id.addsuggestionbutton);

			holder.button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v instanceof ImageButton) {
						ImageButton button = (ImageButton) v;
						// The position comes from the tag, not the getView argument, because the
						// row may since have been recycled; for example, a row inflated for
						// position 0 and rebound at 5 carries tag 5 and adds results.get(5).
						int position = (Integer) button.getTag();
						String text = results.get(position);

						addSuggestionCallback.call(text);
					}
				}
			});
			

			holder.textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v instanceof TextView) {
						int position = (Integer) v.getTag();
						String text = results.get(position);

						searchCallback.call(text);
					}
				}
			});

			row.setTag(holder);
		} else {
			holder = (SuggestionHolder) row.getTag();
		}


		String text = results.get(position);

		// Text that UrlUtils accepts as a domain gets the globe icon, and anything else gets the
		// search icon.
		if (UrlUtils.isDomain(text)) {
			holder.urlResourceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_earth));
		} else {
			holder.urlResourceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_magnify));
		}
		holder.textView.setText(text);
		// These tags must be rewritten on every bind, including reuse, since the listeners above
		// read them to pick the string.
		holder.textView.setTag(position);
		holder.button.setTag(position);

		return row;
	}

	private static class SuggestionHolder {
		private TextView textView;
		private ImageView urlResourceImage;
		private ImageButton button;
	}
}
