/*
 * Lists TabsHistoryItem entries in the tab-row layout, showing each entry's title, formatted URL
 * and favicon, with the row's overflow button area hidden. getUrl gives callers the raw URL of an
 * entry by position. Rows are reused when given, but their child views are looked up again on
 * every bind.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.model.TabsHistoryItem;
import nu.draranor.inbrowser.util.UrlUtils;

public class TabHistoryAdapter extends ArrayAdapter<TabsHistoryItem> {
	public TabHistoryAdapter(Context context, ArrayList<TabsHistoryItem> tabsHistoryItems) {
		// The resource id 0 is never used for inflation, since getView inflates tab_list_item
		// itself.
		super(context, 0, tabsHistoryItems);
	}

	public String getUrl(int position) {
		return  getItem(position).url;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TabsHistoryItem item = getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.tab_list_item,
					parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.tab_title);
		TextView url = (TextView) convertView.findViewById(R.id.tab_url);
		ImageView favicon = (ImageView) convertView.findViewById(R.id.tab_favicon);
		convertView.findViewById(R.id.tabsOverflowButtonHolder).setVisibility(View.GONE);

		MarginLayoutParams titleParams = (MarginLayoutParams) title.getLayoutParams();
		// The right margin is set to 30 pixels on each bind, and the other margins from the layout
		// are kept; setMargins takes pixels, not dp.
		titleParams.setMargins(titleParams.leftMargin, titleParams.topMargin, 30, titleParams.bottomMargin);


		MarginLayoutParams urlParams = (MarginLayoutParams) url.getLayoutParams();
		urlParams.setMargins(urlParams.leftMargin, urlParams.topMargin, 30, urlParams.bottomMargin);

		// The row shows the formatter's output in place of the raw URL, using the same formatter
		// as the tab list.
		url.setText(UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch(item.url));
		title.setText(item.title);
		try {
			// A null favicon clears the image, so a reused row shows no earlier entry's icon. Any
			// exception from setting the bitmap is swallowed.
			if (item.favicon != null)
				favicon.setImageBitmap(item.favicon);
			else
				favicon.setImageDrawable(null);
		} catch (Exception ignored) {
		}

		return convertView;
	}
}
