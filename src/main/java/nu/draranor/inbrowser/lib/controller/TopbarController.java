/*
 * Runs the browser's top bar: the URL input field, the page-load progress bar, the tabs button
 * with its counter, and showing or hiding the action bar. setRootView must run before almost any
 * other call, because nearly every method dereferences the views it stores, including the progress
 * listener registered in the constructor. Page loads flow through onPageStarted and
 * onPageFinished, which update progress and the shown URL and set pageIsLoading; while that flag
 * is true, toolbarVisible does nothing. Focusing the field switches to an immersive mode that
 * hides the tabs button and dims the page, and typing feeds debounced suggestion requests to the
 * SuggestionsController.
 */
package nu.draranor.inbrowser.lib.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.util.DimOverlay;
import nu.draranor.inbrowser.util.DomainUtils;
import nu.draranor.inbrowser.util.SearchKeywordsExtractor;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.UrlUtils;
import nu.draranor.inbrowser.util.Utils;

public class TopbarController implements TextView.OnEditorActionListener, UrlInputField.OnReloadStopIconPressedListener, UrlInputField.TextfieldOnFocusListener {

	private String TAG = "TopbarCtrl";

	/**
	 * URLs of this length or longer are not redrawn by displayUrlOrSearch, so the field keeps
	 * whatever text it had before.
	 */
	private Integer urlMaxLen = 2000; // how many chars in an url we will care to display over textfield

	private RelativeLayout
			tabsButtonHolder
	;

	private TextView tvCounter;

	private ImageView ivTabsButton;

	private UrlInputField input;

	private InbrowserWebview currentWebview;

	/**
	 * Set only by setToolbarImmersive and read through isUrlbarInFocus().
	 */
	private boolean isUrlbarInFocus = false;
	private boolean isSuggestionsShowing = false;

	private ProgressBar progressBar;

	private ActionBar toolbar;

	private ActionBarDrawerToggle mDrawerToggle;

	private AppCompatActivity mainActivity;

	private RelativeLayout webviewHolder;

	private InputMethodManager inputManager;
	private View root;
	private SuggestionsController suggestionsController;

	/**
	 * True from onPageStarted until onPageFinished; while it is true, toolbarVisible and
	 * setHttpsIcon return at once.
	 */
	private boolean pageIsLoading;
	/**
	 * Picks the colour of the https scheme in displayUrlOrSearch; onPageStarted resets it to
	 * false.
	 */
	private boolean isHttpsError;

	public TopbarController(AppCompatActivity mainActivity) {
		this.mainActivity = mainActivity;

		// Progress events can arrive for any tab; only the one whose id matches the current
		// webview's tab id moves the bar, and events are dropped while there is no current webview
		// or it has no tab id.
		EventHandler.getInstance().registerListener(EventHandler.ProgressUpdateEvent.class, new EventHandler.EventListener<EventHandler.ProgressUpdateEvent>() {
			@Override
			public void onEvent(EventHandler.ProgressUpdateEvent event) {
				if (getCurrentWebview() != null && getCurrentWebview().getTabId() != null) {
					if (event.getId().equals(getCurrentWebview().getTabId())) {
						setProgress(event.getProgress());
					}
				}
			}
		});
	}

	/**
	 * Stores the views, registers this object as the field's editor, reload/stop and focus
	 * listener, and attaches the debounced suggestions watcher.
	 */
	public void setRootView(View root, RelativeLayout webviewHolder, UrlInputField input, RelativeLayout tabsButtonHolder, ProgressBar progressBar, ActionBar supportActionBar, ActionBarDrawerToggle mDrawerToggle) {
		this.root = root;
		this.webviewHolder = webviewHolder;
		this.input = input;
		this.tabsButtonHolder = tabsButtonHolder;
		this.progressBar = progressBar;
		this.toolbar = supportActionBar;
		this.mDrawerToggle = mDrawerToggle;

		/**  Counter on tabsbutton  */
		tvCounter = (TextView) tabsButtonHolder.findViewById(R.id.opentabsbuttonCounter);

		ivTabsButton = (ImageView) tabsButtonHolder.findViewById(R.id.opentabsbutton);

		input.setOnEditorActionListener(this);
		input.setOnReloadStopIconPressedListener(this);
		input.setTextfieldOnFocusListener(this);

		input.addTextChangedListener(new TextWatcher() {

			private Timer suggestionsTimer = new Timer();
			private final long suggestionsDelay = 200;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// debounce: only the last change within the delay triggers suggestions
				suggestionsTimer.cancel();
				// Read here on the main thread, where the text is edited; the timer task only
				// carries the text of the last change.
				final String searchString = s.toString();
				// A cancelled java.util.Timer cannot schedule again, so each change gets a fresh
				// one; typing "cat" within 200 ms cancels the tasks for "c" and "ca", and only
				// "cat" reaches the suggestions.
				suggestionsTimer = new Timer();
				suggestionsTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// This runs on the timer's own thread, so the view changes are posted to
						// the main looper; nothing happens unless at least one autocomplete
						// preference is on.
						if (suggestionsController != null) {
							if (PreferencesHandler.getInstance().getprefGoogleAutocomplete() || PreferencesHandler.getInstance().getprefDomainAutocomplete()) {
								// URL-like input hides the suggestion list; anything else is sent
								// trimmed as a suggestion query.
								if (UrlUtils.isInputUrl(searchString)) {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											suggestionsController.hideSuggestions();
										}
									});
								} else {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											suggestionsController.sendSuggestion(searchString.trim());
										}
									});
								}
							}
						}
					}
				}, suggestionsDelay);
			}
		});

		inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * With fullscreen and the autohide preference on, the webview fills its parent with no margins
	 * and the toolbar hides; otherwise a top margin of the toolbar height keeps the page below the
	 * bar.
	 */
	public void pageFullscreen(boolean fullscreen, InbrowserWebview webview) {
		if (fullscreen && PreferencesHandler.getInstance().getPrefAutohideAddressbar()) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.alignWithParent = true;
			params.setMargins(0, 0, 0, 0); //substitute parameters for left, top, right, bottom
			webview.setLayoutParams(params);

			toolbarVisible(false);
			if (!pageIsLoading) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		} else {
			int toolbarHeight = Inbrowser.getToolbarHeight();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, toolbarHeight, 0, 0); //substitute parameters for left, top, right, bottom
			webview.setLayoutParams(params);
			toolbarVisible(true);
		}
	}

	/**
	 * Does nothing while fragments are on the back stack or a page is loading; showing restores
	 * the progress bar only for progress strictly between 0 and 100.
	 */
	public void toolbarVisible(boolean visible) {
		if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
			return;
		}
		if(pageIsLoading) {
			return;
		}
		if (visible) {
			toolbar.show();
			if (progressBar.getProgress() > 0 && progressBar.getProgress() < 100) {
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			toolbar.hide();
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Switching tabs syncs the bar's progress, the shown URL and the https state from the new
	 * webview; the argument must not be null because it is dereferenced at once.
	 */
	public void setCurrentWebview(InbrowserWebview currentWebview) {
		this.currentWebview = currentWebview;
		setProgress(currentWebview.getProgress());
		displayUrlOrSearch(currentWebview.getUrl());
		setHttpsIcon(currentWebview);
	}

	public void setHttpsIcon(InbrowserWebview currentWebview) {
		if (pageIsLoading) {
			return;
		}
	}

	public InbrowserWebview getCurrentWebview() {
		return currentWebview;
	}

	public void onPageStarted(String url) {
		// Clears the error flag first, so the text is redrawn with the normal https colour before
		// the new URL is shown; progress 5 makes the bar visible.
		setHttpsError(false);
		setProgress(5);
		displayUrlOrSearch(url);
		pageIsLoading = true;
	}


	public void onPageFinished() {
		setProgress(100);
		pageIsLoading = false;
	}

	private void displayUrlOrSearch(String urlString) {
		if (currentWebview == null) {
			input.setTextWithoutTriggerSuggestions("");
			return;
		}
		// The null check is on the webview's own URL, while the text shown comes from the
		// argument.
		if(currentWebview.getUrl() != null) {
			if (UrlUtils.findDomainInList(urlString, Inbrowser.SEARCH_DOMAINS)) {
				// the url is a search: extract the search keywords and display them
				String keywords = SearchKeywordsExtractor.extractSearchKeywords(urlString);
				input.setTextWithoutTriggerSuggestions(keywords);
				if (!keywords.equals("")) {
					input.showSearchIconBasedOnUrl(urlString);
				}
			} else {

				input.hideRightDrawable();

				if (URLUtil.isValidUrl(urlString)
						&& urlString.length() < urlMaxLen) {

					URL url = null;
					try {
						url = new URL(urlString);
						// Formats the ARGB colour int as hex and drops the first two digits (the
						// alpha byte): 0xFF3366CC gives "FF3366CC", and then "3366CC" for the font
						// tag.
						String HttpsColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.urltext_https)).substring(2);
						String DomainColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.urltext_domain)).substring(2);
						String PathColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.urltext_path)).substring(2);
						String ErrorColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.red_error)).substring(2);

						String protocol = "";
						String domain = "";
						String path = "";
						String htmledText = "";

						if (!Strings.isNullOrEmpty(url.getHost())) {
							// contains domain
							domain = DomainUtils.punycodeAndIdnConverter(url.getHost());
						}
						if (url.getProtocol().equals("https")) {
							// contains https -> use the error color if there was an https error
							if (isHttpsError) {
								protocol = String.format("<font color=\"#%s\">https</font><font color=\"#%s\">://</font>", ErrorColor, PathColor);
							} else {
								protocol = String.format("<font color=\"#%s\">https</font><font color=\"#%s\">://</font>", HttpsColor, PathColor);
							}
						} else if (url.getProtocol().equals("http")) {
							// plain http -> no protocol shown
							protocol = "";
						}
						try {
							if (!Strings.isNullOrEmpty(domain)) {
								domain = String.format("<font color=\"#%s\">" + domain + "</font>", DomainColor);
							}
						} catch (Exception e) {
						}
						{

							path = urlString.replace(url.getProtocol() + "://" + url.getHost(), "");
							if(path.length() > urlMaxLen) {
								return;
							}
							try {
								path = String.format("<font color=\"#%s\">%s</font>", PathColor, TextUtils.htmlEncode(path));
							} catch (Exception e) {
							}
						}
						htmledText = protocol + domain + path;

						input.setTextWithoutTriggerSuggestions(htmledText);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

				}
			}
		} else {
			input.setTextWithoutTriggerSuggestions("");
		}

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (!Strings.isNullOrEmpty(v.getText()) && currentWebview != null) {
			/**
			 * Load url
			 */
			CharSequence text = v.getText();
			if (Strings.isNullOrEmpty(text)) {
				input.setTextWithoutTriggerSuggestions("");
				return false;
			}

			setToolbarImmersive(false);
			input.hideSuggestions();

			String url = "";
			if(UrlUtils.isSearch(text)){
				url = buildHomeUrl(text.toString());
			} else {
				if (!text.toString().startsWith("http://") && !text.toString().startsWith("https://")) {
					url = "http://" + text.toString();
				}  else {
					url = text.toString();
				}
			}

			// After the load starts, focus moves to the page and the soft keyboard is closed.
			v.clearFocus();
			currentWebview.clearView();
			currentWebview.scaleBrowser(url);
			currentWebview.loadUrl(url);
			currentWebview.requestFocus(); // put focus on page
			inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);


			return true;
		}
		return false;
	}

	/**
	 * Values 1 to 99 show the bar; 0 and 100 hide it, so onPageStarted's 5 shows it and
	 * onPageFinished's 100 hides it.
	 */
	public void setProgress(int i) {
		progressBar.setProgress(i);

		if (i > 0 && i < 100) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void setText(String str) {
		input.setText(str);
	}

	@Override
	public void onTextFieldFocus(boolean hasFocus) {
		// Without a current webview, focus changes are ignored. Otherwise the webview area is
		// dimmed while the field has focus, and focus moves between the field and the page.
		if(currentWebview == null) {
			return;
		}

		DimOverlay.getInstance().dim(webviewHolder, hasFocus);

		setToolbarImmersive(hasFocus);

		if (hasFocus) {
			currentWebview.clearFocus();
			input.showClear();
		}

		if (!hasFocus) {
			currentWebview.requestFocus();
			input.hideRightDrawable();
		}
	}

	/**
	 * Gaining focus closes menus, chooses the search or browse icon from the current text and
	 * hides the tabs button. Losing focus restores the button, the drawer toggle and the padding,
	 * closes the keyboard, and redisplays the page URL if the field was left empty; that branch
	 * needs a current webview.
	 */
	public void setToolbarImmersive(Boolean hasFocus){
		if (input == null) {
			return;
		}

		if (hasFocus) {
			isUrlbarInFocus = true;
			Inbrowser.closeMenus();
			if(UrlUtils.isSearch(input.getText())){
				input.showSearch();
			} else {
				input.showBrowse();
			}

			tabsButtonHolder.setVisibility(View.GONE);


			// The Handler is bound to the calling thread's looper, so the inset padding and the
			// home-as-up change apply after the current message finishes.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					mainActivity.findViewById(R.id.urltext).setPadding(mainActivity.getResources().getDimensionPixelSize(R.dimen.urlbar_immersive_inset_left), 0, mainActivity.getResources().getDimensionPixelSize(R.dimen.urlbar_immersive_inset_right), 0);

					toolbar.setDisplayHomeAsUpEnabled(false);
				}
			});
		} else {
			isUrlbarInFocus = false;

			tabsButtonHolder.setVisibility(View.VISIBLE);

			toolbar.setDisplayHomeAsUpEnabled(true);
			mDrawerToggle.syncState();

			input.setPadding(0, 0, 0, 0);

			// hide keyboard
			inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

			if(input.getText() != null) {
				if (input.getText().toString().equals("")) {
					displayUrlOrSearch(currentWebview.getUrl());
				}
			}
		}
	}

	public void focusInput(){
		input.requestFocus();
	}

	public boolean isUrlbarInFocus(){
		return isUrlbarInFocus;
	}

	public void onPause(){
		// The field is cleared on pause unless the background preference is on.
		if(!PreferencesHandler.getInstance().getprefBackground()) {
			input.setTextWithoutTriggerSuggestions("");
		}
	}

	/**
	 * Builds on HOME_URL_BASE with the parameters in this order: engine, js=0 when JavaScript is
	 * off, q, gl and safesearch=1 when enabled; for example, the query "cats" becomes
	 * …?engine=…&q=cats&gl=….
	 */
	public String buildHomeUrl(String query){
		Uri.Builder builder = Uri.parse(Inbrowser.HOME_URL_BASE).buildUpon();
		builder.appendQueryParameter("engine", PreferencesHandler.getInstance().getPrefSearchEngine());
		if(!PreferencesHandler.getInstance().getprefJS()) {
			builder.appendQueryParameter("js", "0");
		}
		if(query != "") {
			builder.appendQueryParameter("q", query);
		}
		builder.appendQueryParameter("gl", Utils.getCountryFromCustomLocale(PreferencesHandler.getInstance().getCustomUserLocale()));
		if(PreferencesHandler.getInstance().getprefSafesearch()){
			builder.appendQueryParameter("safesearch", "1");
		}
		return builder.build().toString();
	}


	public boolean isCurrentWebview(WebView webview) {
		// If either side is null, the result is false; otherwise it is decided by equals.
		if(webview == null || currentWebview == null){
			return false;
		}
		return webview.equals(currentWebview);
	}

	public void allowUrlInputSuggestions(){
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
	}

	/**
	 * Besides setting the text, this shows both the search and the clear icons, unlike the plain
	 * setText.
	 */
	public void setTextWithoutTriggerSuggestions(String url) {
		input.setTextWithoutTriggerSuggestions(url);
		input.showSearch();
		input.showClear();

	}

	/**
	 * The counter view is looked up through the activity on every call; a null count displays as
	 * the text "null".
	 */
	public void updateTabCounter(Integer count) {
		TextView tvCounter = (TextView) mainActivity.findViewById(R.id.opentabsbuttonCounter);
		String countInString = String.valueOf(count);
		tvCounter.setText(countInString);
	}

    /**
     * Hides suggestions and then runs the same path as losing focus.
     */
    public void cancelInput() {
        input.hideSuggestions();
        onTextFieldFocus(false);
    }

	public void search(){
		// Sends the field through the keyboard-action path with action id 0 and no key event,
		// neither of which onEditorAction reads.
		onEditorAction(input, 0, null);
	}

	/**
	 * Stores the flag and redraws the field's current text with it; the return value is always
	 * false.
	 */
	public boolean setHttpsError(boolean isHttpsError) {
		this.isHttpsError = isHttpsError;
		displayUrlOrSearch(String.valueOf(input.getText()));
		return false;
	}

	public boolean isSuggestionsShowing(){
		return input.isSuggestionsShowing();
	}

	public ImageView getIvTabsButton() {
		return ivTabsButton;
	}

	public void setSuggestionsController(SuggestionsController suggestionsController) {
		this.suggestionsController = suggestionsController;
	}
}
