/*
 * Shows the open tabs in a drawer list, where each row has a loading spinner or favicon, a title,
 * a formatted URL and an overflow button, and highlights the focused tab. getView binds a Tab to a
 * row, tags the row with the tab's id and registers a CallbackImplementation with the tab. Later
 * changes to the tab's title, URL or loading state are then written straight into the row. Tapping
 * a row rebuilds the list from the TabController, focuses that tab and closes the drawer, while
 * the overflow button goes to the TabPopupHandler. update and the highlight check share one lock
 * object.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.handler.TabPopupHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabData;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.DomainUtils;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.UrlUtils;

public class TabListAdapter extends ArrayAdapter<Tab> {
	private List<Tab> tabs;
	private Activity context;
	private DrawerLayout drawerLayout;
	private AnimationDrawable spinnerAnimation;
	private TabController tabController;
	/**
	 * Used only as a lock. update and hightlightFocusedTab synchronize on it, so the highlight
	 * check never reads the tab count while the list is being rebuilt.
	 */
	private Object tabHighlight = new Object();
	private TabPopupHandler handler;

	public TabListAdapter(Activity context, final DrawerLayout drawerLayout, List<Tab> tabs, TabController tabController,
			TabPopupHandler handler) {
		super(context, R.layout.tab_list_layout, tabs);
		this.context = context;
		this.drawerLayout = drawerLayout;
		this.tabs = tabs;
		this.tabController = tabController;
		this.handler = handler;
	}

	/**
	 * Rebuilds the adapter's contents from the controller's current tabs. ArrayAdapter's clear and
	 * add change the list given to the constructor, which is the tabs field that getView and the
	 * highlight check read.
	 */
	public void update() {
		synchronized (tabHighlight) {
			this.clear();
			this.notifyDataSetInvalidated();
			for (int i = 0; i < tabController.getTabs().size(); i++) {
				this.add(tabController.getTabs().get(i));
			}
			this.notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;

		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			// Inflated with a null parent, so layout params from the layout's root element are not
			// applied.
			view = inflater.inflate(R.layout.tab_list_item, null);
		} else {
			view = convertView;
		}

		final Tab item = tabs.get(position);
		// Adds a callback that rewrites this row view when the tab's data changes. A tab keeps one
		// per row view, however often the row is drawn; it writes only while the row still shows
		// its tab.
		item.addTitleUpdatedCallback(new CallbackImplementation(view, item));

		ImageView faviconView = (ImageView) view
				.findViewById(R.id.tab_favicon);
		ImageView tabSpinner = (ImageView) view
				.findViewById(R.id.tab_spinner);
		TextView title = (TextView) view.findViewById(R.id.tab_title);
		TextView url = (TextView) view.findViewById(R.id.tab_url);
		View tabsOverflowButton = view.findViewById(R.id.tabsOverflowButton);

		if (item.isLoading()) {
			tabSpinner.setVisibility(View.VISIBLE);
			faviconView.setVisibility(View.GONE);
			startSpinner(tabSpinner);
		} else {
			stopSpinner(tabSpinner);
			tabSpinner.setVisibility(View.GONE);
			faviconView.setVisibility(View.VISIBLE);
			faviconView.setImageBitmap(item.getFavicon());
		}

		title.setText(item.getTitle());
		url.setText(getUrl(item.getUrl()));
		// Both CallbackImplementation and the highlight check compare against this tab id tag to
		// tell whether the row still shows the tab.
		view.setTag(item.getTabId());
		view.setOnClickListener(new TabSelectionClickListener(item));

		tabsOverflowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.tabsOverflowButton(v);
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes long presses, so a long press does not also select the
				// tab.
				return true;
			}
		});

		hightlightFocusedTab(view, item);

		return view;
	}

	/**
	 * Resets both text colours, then chooses between the selected and the plain background, left
	 * padding and button drawable. The selected look applies only when the controller's focused
	 * tab is this tab, the row's tag still holds this tab's id and more than one tab is open. With
	 * a single tab, the row always gets the plain look.
	 */
	private void hightlightFocusedTab(View view, Tab tab) {
		((TextView) view.findViewById(R.id.tab_title)).setTextColor(ResourcesCompat.getColor(context.getResources(),
				R.color.text_color, null));
		((TextView) view.findViewById(R.id.tab_url)).setTextColor(ResourcesCompat.getColor(context.getResources(),
				R.color.text_color_hint, null));
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.roundButtonBackground);
		synchronized (tabHighlight) {
			if (tabController.getFocusedTabId().equals(tab.getTabId()) &&
					getTagAsUUID(view).equals(tab.getTabId()) &&
					tabs.size() > 1) {
				view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(),
						R.color.bg_gray, null));
				view.setPadding(
						view.getResources().getDimensionPixelOffset(R.dimen.tablist_padding),
						view.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom),
						0,
						view.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom));
				layout.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(),
						R.drawable.roundbutton_tab_selected, null));
			} else {
				view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.screen_background, null));
				view.setPadding(
						0,
						view.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom),
						0,
						view.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom));
				layout.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(),
						R.drawable.roundbutton_tab, null));
			}
		}
	}

	/**
	 * Falls back to a fixed UUID when the row has no UUID tag, so callers can call equals without
	 * a null check.
	 */
	private UUID getTagAsUUID(View view) {
		if (view.getTag() != null && view.getTag() instanceof UUID) {
			return (UUID) view.getTag();
		} else {
			return UUID.fromString("00000000-0000-0000-0000-000000000000");
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Null or empty URLs show as empty text, and other URLs have their punycode and IDN forms
	 * converted before formatting.
	 */
	private String getUrl(String url) {
		if (Strings.isNullOrEmpty(url)) {
			return "";
		}

		String formatedUrl = DomainUtils.fixPunycodeAndIdnInUrl(url);
		return UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch(formatedUrl);
	}

	private void startSpinner(ImageView spinner) {
		spinner.setImageResource(R.drawable.loading);
		final AnimationDrawable animation = (AnimationDrawable) spinner
		.getDrawable();
		spinnerAnimation = animation;

		// start() is posted to the view's queue rather than called directly. An AnimationDrawable
		// started before its view is attached may not animate. The posted run starts this row's
		// drawable, whichever row was drawn last.
		spinner.post(new Runnable() {
					 @Override
					 public void run() {
						 animation.start();
					 }
				 }
		);
	}

	/**
	 * Loads the spinner drawable and stops it, recording it in spinnerAnimation as startSpinner
	 * does.
	 */
	private void stopSpinner(ImageView spinner) {
		spinner.setImageResource(R.drawable.loading);
		spinnerAnimation = (AnimationDrawable) spinner.getDrawable();
		spinnerAnimation.stop();
	}

	private final class CallbackImplementation implements Callback<TabData> {
		private View v;
		private Tab tab;

		public CallbackImplementation(View v, Tab tab) {
			this.v = v;
			this.tab = tab;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof CallbackImplementation && ((CallbackImplementation) other).v == v;
		}

		@Override
		public int hashCode() {
			// The hash uses the row view alone, matching equals, which ignores the tab.
			return v.hashCode();
		}

		@Override
		public void call(TabData tabData) {
			if (!getTagAsUUID(v).equals(tab.getTabId())) {
				return;
			}
			TextView title = (TextView) v.findViewById(R.id.tab_title);
			TextView url = (TextView) v.findViewById(R.id.tab_url);
			ImageView favicon = (ImageView) v.findViewById(R.id.tab_favicon);
			ImageView tabSpinner = (ImageView) v.findViewById(R.id.tab_spinner);

			title.setText(tabData.getTitle());

			if (tab.isLoading()) {
				tabSpinner.setVisibility(View.VISIBLE);
				favicon.setVisibility(View.GONE);
				startSpinner(tabSpinner);
			} else {
				tabSpinner.setVisibility(View.GONE);
				favicon.setVisibility(View.VISIBLE);
				stopSpinner(tabSpinner);
				// A missing favicon shows the launcher icon here.
				if (tabData.getFavicon() == null) {
					favicon.setImageBitmap(BitmapFactory.decodeResource(
							v.getResources(), R.mipmap.ic_launcher));
				} else {
					favicon.setImageBitmap(tabData.getFavicon());
				}
			}

			url.setText(getUrl(tabData.getUrl()));
			hightlightFocusedTab(v, tab);
		}
	}

	private final class TabSelectionClickListener implements View.OnClickListener {
		private final Tab tab;

		private TabSelectionClickListener(Tab tab) {
			this.tab = tab;
		}

		@Override
		public void onClick(View v) {
			TabListAdapter.this.update();
			tab.setFocus();
			drawerLayout.closeDrawers();
		}
	}
}
