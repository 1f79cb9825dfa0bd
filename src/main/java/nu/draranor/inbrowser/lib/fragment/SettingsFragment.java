/*
 * Builds the browser's settings screen from a preference XML resource and keeps the summaries of
 * its list preferences in step with their stored values. onCreatePreferences looks up the
 * preferences and hides those that do not fit the SDK level or browser version. It fills the
 * search engine and locale lists at runtime, installs click and change handlers, and then
 * registers the fragment as a shared-preference listener. Later changes go through
 * onSharedPreferenceChanged, which refreshes the summary, may show a restart notice, and logs some
 * choices. The text zoom and user agent dialogs save their results through PreferencesHandler, and
 * the fragment hides the host's toolbar while its view exists, restoring it in onDestroyView.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.adapter.AgentsAdapter;
import nu.draranor.inbrowser.lib.handler.DomainSuggestionHandler;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.Country;
import nu.draranor.inbrowser.lib.model.SearchEngine;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Utils;

/**
 * Acts as its own shared-preference listener; the registration lasts from onCreatePreferences
 * until onDestroyView, so the summaries refresh only while the view exists.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up with the key "prefBackground", the same key as prefBackground, so both fields
     * point at one checkbox; its checked state decides whether the delay list is enabled and which
     * summary that list shows.
     */
    private CheckBoxPreference prefRib;
    private ListPreference prefRibDelay;
    private ListPreference prefCustomLocaleListPreference;
    private ListPreference prefTheme;
    private ListPreference prefSearchengine;
    private ListPreference prefTor;
    private ListPreference prefLanguage;
    private Preference prefAgent;
    private CheckBoxPreference prefBackground;
    private Preference customHeaders;
    private Preference prefTextZoom;
    private CheckBoxPreference prefTextreflow;
    private Toolbar originalToolbar;


    private String browserName;
    private BrowserVersion.Version browserVersion;
    /**
     * Holds the text zoom last saved from the dialog; 0 means none was chosen yet, so the summary
     * code falls back to the value stored in PreferencesHandler.
     */
    private Integer newTextZoomValue = 0;
    /**
     * Set in onAttach and again in onCreatePreferences; used for every string lookup and dialog in
     * this fragment.
     */
    private Context context;
    /**
     * Kept as a field so the dialog's save callback can read the row the user picked and any
     * custom text they entered.
     */
    private AgentsAdapter adapter;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before any findPreference call, or the lookups below return null.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        context = getContext();
        browserVersion = BrowserVersion.getVersion();
        browserName = BrowserVersion.getVersionname();
        String browserVersionValue = BrowserVersion.getVersionNumber();

        //INIT PREFERENCES
        prefRib = (CheckBoxPreference) findPreference("prefBackground");
        prefRibDelay = (ListPreference) findPreference("prefRibDelay");
        prefCustomLocaleListPreference = (ListPreference) findPreference("prefCustomLanguage");
        prefTheme = (ListPreference) findPreference("prefTheme");
        prefSearchengine = (ListPreference) findPreference("prefSearchengine");
        prefTor = (ListPreference) findPreference("prefTor");
        prefTextZoom = findPreference("prefTextZoom");
        prefTextreflow = (CheckBoxPreference) findPreference("prefTextreflow");
        prefLanguage = (ListPreference) findPreference("prefLang");
        prefAgent = findPreference("prefAgent");
        prefBackground = (CheckBoxPreference) findPreference("prefBackground");
        customHeaders = findPreference("customHeaders");


        //INIT METHODS
        showHideSettingsBasedOnSdkVersion();
        checkifRibIsActive();
        loadDeviceLocals();
        setupSearchEngines();
        setupUserAgents();
        // Registered before the summaries are first set; from here on, each stored change is
        // routed to onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        customClickListners();
        setDefaultDescriptionsBasedOnValues();
        setupCustomHeaders();

        // Gives a title such as "Name v.1.2" in which only the first browserName.length()
        // characters are bold, so the version suffix stays in normal weight.
        Spannable title = new SpannableString(browserName
                + " v." + browserVersionValue);
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, browserName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        findPreference("static_about").setTitle(title);

        Spannable companyName = new SpannableString(context.getString(R.string.about_companyname, "Example Vendor"));
        // The span covers the whole string, so the entire summary is drawn in the hint colour.
        companyName.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(context.getResources(), R.color.text_color_hint, null)), 0, companyName.length(), 0);
        findPreference("static_about").setSummary(companyName);
    }

    private void setupCustomHeaders() {
        // Returns false, so the preference's default click handling still runs after
        // HeadersFragment is shown.
        customHeaders.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentUtils.showFragment("headerFragment", new HeadersFragment(), false, getFragmentManager(), R.anim.scale_and_fade_in, R.anim.scale_and_fade_out, getActivity());
                return false;
            }
        });
    }

    private void customClickListners() {
        Preference prefDomainSuggestions  = findPreference("prefDomainSuggestions");
        prefDomainSuggestions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A checkbox preference passes a Boolean, so only switching suggestions on
                // triggers a reload; switching them off just stores the value.
                if(newValue.equals(true)) {
                    DomainSuggestionHandler.reloadDomainSuggestions(getActivity(), false);
                }
                return true;
            }
        });

        prefTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // On API 11 to 22, picking any theme other than "light" shows a notice; the change
                // is still accepted because the listener returns true.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (!newValue.toString().equals("light")) {
                        new MaterialDialog.Builder(context)
                                .title(getString(R.string.notice))
                                .content(getString(R.string.device_rotation_disabled_settings_content))
                                .positiveText(R.string.ok)
                                .show();
                    }
                }
                return  true;
            }
        });

        findPreference("prefTextZoom").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is built but not yet shown, so its custom view can be filled with the
                // current value first.
                final MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                        .title(context.getResources().getText(R.string.textzoom_title))
                        .customView(R.layout.widget_seekbarpreference, false)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                AppCompatSeekBar seekBar = materialDialog.getCustomView().findViewById(R.id.seekbar_textcontrol);
                                // Storing the value in the field lets the prefTextZoom summary
                                // show it, since the non-zero field takes priority over the stored
                                // value.
                                newTextZoomValue = seekBar.getProgress();
                                PreferencesHandler.getInstance().setPrefTextZoom(newTextZoomValue);
                            }
                        })
                        .build();

                final View preferenceDialogView = materialDialog.getCustomView();
                final AppCompatSeekBar seekbar = preferenceDialogView.findViewById(R.id.seekbar_textcontrol);
                // Starts the seek bar at the saved zoom, so the label below shows, for example,
                // "100%" before any drag.
                seekbar.setProgress(PreferencesHandler.getInstance().getPrefTextZoom());
                final TextView seekBarValue = preferenceDialogView.findViewById(R.id.seekbar_textcontrol_value);
                seekBarValue.setText(seekbar.getProgress() + "%");

                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Snaps the value down to a multiple of 5, with a floor of 10: 47 becomes
                        // 45, and 7 becomes 10. The setProgress call fires this listener again
                        // with the snapped value, which maps to itself.
                        progress =  (progress / 5) * 5;
                        if(progress <= 10) {
                            progress = 10;
                        }
                        seekbar.setProgress(progress);
                        seekBarValue.setText(progress + "%");

                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                materialDialog.show();

                return  true;
            }
        });

        findPreference("static_follow_pia").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An exception reaches the catch only from the direct startActivity branch of
                // confirmedStartActivity; in the confirmation branch the launch happens later in
                // the dialog callback.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.examplevendor.android"));
                    confirmedStartActivity(intent,"");
                } catch(Exception e) {
                    // As a fallback, the vendor's web page opens as a new browser tab through the
                    // event bus.
                    EventHandler.getInstance().sendEvent(EventHandler.NewTabEvent.class, new EventHandler.NewTabEvent() {
                        @Override
                        public UUID getId() {
                            return UUID.randomUUID();
                        }

                        @Override
                        public String getUrl() {
                            return "https://www.examplevendor.example";
                        }
                    });

                    // The back press pops the settings screen after the tab request has been sent.
                    getActivity().onBackPressed();
                }
                return  true;
            }
        });

        findPreference("static_licence").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the bundled licence page from the app's assets in a new tab, then leaves
                // settings.
                EventHandler.getInstance().sendEvent(EventHandler.NewTabEvent.class, new EventHandler.NewTabEvent() {
                    public UUID getId() {
                        return UUID.randomUUID();
                    }

                    public String getUrl() {
                        return "file:///android_asset/licenses.html";
                    }
                });

                getActivity().onBackPressed();

                return  true;
            }

        });

    }

    /**
     * Starts the activity at once unless Terminator is enabled; in that case the user must confirm
     * leaving the app first. The url parameter is not read here.
     */
    private void confirmedStartActivity(final Intent intent, String url) {
        if (!Terminator.isEnabled()) {
            startActivity(intent);
        } else {
            new MaterialDialog.Builder(context)
                    .title(context.getString(R.string.leaving_inbrowser_title,context.getString(R.string.app_name)))
                    .content(context.getString(R.string.leaving_inbrowser,context.getString(R.string.app_name)))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                // NO_HISTORY keeps the external activity out of the back stack;
                                // NEW_TASK, SINGLE_TOP and CLEAR_TOP launch it in its own task
                                // without stacking duplicates.
                                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                SettingsFragment.this.startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    })
                    .show();
        }
    }

    private void setupSearchEngines() {

        // Two parallel arrays: index i holds engine i's display name as the entry and its key as
        // the stored value.
        final String[] searchEngineEntries = new String[Inbrowser.getSearchEngines().size()];
        final String[] searchEngineValues = new String[Inbrowser.getSearchEngines().size()];

        int count = 0;
        for (SearchEngine item : Inbrowser.getSearchEngines()) {
            searchEngineEntries[count] = item.getName();
            searchEngineValues[count] = item.getKey();
            count++;
        }

        prefSearchengine.setEntries(searchEngineEntries);
        prefSearchengine.setEntryValues(searchEngineValues);

    }

    /**
     * Builds one entry per distinct language_country pair. Locales without a display country, such
     * as plain "en", are skipped. A locale "en_US" gives code "en_US" and a label like "United
     * States (English)" in the device language.
     */
    private void loadDeviceLocals() {
        if (prefCustomLocaleListPreference != null) {
            try {
                Locale[] locales = Locale.getAvailableLocales();
                ArrayList<Country> countries = new ArrayList<Country>(locales.length);
                Map<String, String> countryMap = new HashMap<>();
                for (Locale locale : locales) {
                    // The map's keys and values are the same code; this check only stops a code
                    // from being added twice.
                    if (!Strings.isNullOrEmpty(locale.getDisplayCountry()) && !countryMap.containsValue(locale.getLanguage() + "_" + locale.getCountry())) {
                        countries.add(new Country(locale.getLanguage() + "_" + locale.getCountry(), locale.getDisplayCountry() + " (" + locale.getDisplayLanguage() + ")"));
                        countryMap.put(locale.getLanguage() + "_" + locale.getCountry(), locale.getLanguage() + "_" + locale.getCountry());
                    }
                }
                // Sorted by Country's natural order before "auto" is inserted, so "auto" always
                // stays the first entry.
                Collections.sort(countries);
                countries.add(0, new Country("auto", context.getString(R.string.pref_locale_auto)));
                final String[] localeEntries = new String[countries.size()];
                final String[] localeEntryValues = new String[countries.size()];

                int index = 0;
                for (Country country : countries) {
                    localeEntries[index] = country.getLabel();
                    localeEntryValues[index] = country.getCode();
                    index++;
                }

                if(localeEntries.length > 0 && localeEntryValues.length > 0) {
                    prefCustomLocaleListPreference.setEntries(localeEntries);
                    prefCustomLocaleListPreference.setEntryValues(localeEntryValues);
                    prefCustomLocaleListPreference.setDefaultValue("auto");
                }
            } catch (Exception e) {
                // If building the list fails, the preference is hidden.
                Log.d("Preferences", e.getMessage());
                prefCustomLocaleListPreference.setVisible(false);
            }
        }
    }

    private void setDefaultDescriptionsBasedOnValues() {
        // Text zoom can only be edited while text reflow is off; onSharedPreferenceChanged keeps
        // this in step afterwards.
        prefTextZoom.setEnabled(!prefTextreflow.isChecked());

        List<String> summaryOptions = new ArrayList<>();
        summaryOptions.add("prefRibDelay");
        summaryOptions.add("prefCustomLanguage");
        summaryOptions.add("prefTheme");
        summaryOptions.add("prefSearchengine");
        summaryOptions.add("prefTor");
        summaryOptions.add("prefTextZoom");
        summaryOptions.add("prefLang");

        // Fills each summary once at startup, because the listener only reacts to later changes.
        for (String r : summaryOptions) {
            updateDescriptionForPreference(r);
        }
    }

    private void checkifRibIsActive() {
        // The POCKETBROWSER build hides both background preferences in
        // showHideSettingsBasedOnSdkVersion, so their enabled state is left alone.
        if (browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            return;
        } else {
            prefRibDelay.setEnabled(prefRib.isChecked());
        }
    }

    /**
     * Hides each preference that the running API level, browser version or device maker does not
     * support. It must run after the field lookups in onCreatePreferences.
     */
    @SuppressLint("NewApi")
    private void showHideSettingsBasedOnSdkVersion() {
        Preference preferenceTheme = findPreference("prefTheme");
        /*Android Version Sanity Check */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            prefTextZoom.setVisible(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            findPreference("prefZoomControl").setVisible(false);
        }

        if (browserVersion != BrowserVersion.Version.POCKETBROWSER) {
            // Incognito is offered only in the POCKETBROWSER build, and run-in-background only
            // outside it.
            findPreference("prefIncognito").setVisible(false);
        }

        if (browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            prefRib.setVisible(false);
            prefRibDelay.setVisible(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            findPreference("prefZoomControl").setVisible(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findPreference("prefLastpass").setVisible(false);
        }

        /*Hide Additional Settings On Older Versiones Than Honeycomb*/
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            customHeaders.setVisible(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            findPreference("prefTextZoom").setVisible(false);
            preferenceTheme.setVisible(false);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            findPreference("prefGoogleAutocomplete").setVisible(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            findPreference("prefSwipeToRefresh").setVisible(false);
        }

        // Samsung devices on API 28 and above never see the theme choice, whatever their API level
        // allows otherwise.
        if (android.os.Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            findPreference("prefTheme").setVisible(false);
        }


    }

    /**
     * Each key first updates its summary and the restart notice. Keys that
     * updateDescriptionForPreference does not handle leave the summaries unchanged; the branches
     * below enable dependent items and log the new choice.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateDescriptionForPreference(key);
        notifyUserIfRestartIsRequired(key);
        if (key.equals("prefBackground")) {
            // The prefBackground key also refreshes the delay list's summary through
            // updateDescriptionForPreference, because that method maps this key to prefRibDelay.
            prefRibDelay.setEnabled(prefRib.isChecked());
            final String ribOptionFinal;
            if (!prefBackground.isChecked()) {
                ribOptionFinal = "disabled";
            } else {
                ribOptionFinal = "enable";
            }

            // The double-brace HashMap is an anonymous subclass filled in its initializer; the
            // captured value must be final, hence ribOptionFinal.
            Utils.setCustomLogEvent("Settings", new HashMap() {{
                put("Run In Background", ribOptionFinal);
            }});

        } else if (key.equals("prefTor")) {

            // When Tor is disabled, nothing is logged and no toast appears; the summary and
            // restart notice have already been handled above.
            if(prefTor.getValue().equals("disabled")) {
                return;
            }

            final String torSettingForLog = prefTor.getValue().toString();

            Utils.setCustomLogEvent("Settings", new HashMap() {{
                put("TOR", torSettingForLog);
            }});

            String torSupportString = null;
            if(prefTor.getValue().equals("enabled")) {
                torSupportString = context.getString(R.string.tor_support_enabled);
            } else if (prefTor.getValue().equals("forced")) {
                torSupportString = context.getString(R.string.tor_support_forced, browserName);
            }

            // The toast text depends on the mode: the "forced" message is formatted with the
            // browser name.
            Toast.makeText(context, torSupportString, Toast.LENGTH_LONG).show();
        } else if (key.equals("prefTextreflow")) {
            prefTextZoom.setEnabled(!prefTextreflow.isChecked());
        } else if (key.equals("prefAgent")) {

        } else if (key.equals("prefSearchengine")) {

            // getEntry is null when the stored value matches none of the runtime entries, so
            // nothing is logged.
            if(prefSearchengine.getEntry() == null) {
                return;
            }

            final String searchEngineForLog = prefSearchengine.getEntry().toString();
            Utils.setCustomLogEvent("SearchEngine", new HashMap() {{
                put("Settings", searchEngineForLog);
            }});

        } else if (key.equals("prefTheme")) {

            // Guards against an unset theme value before it is converted to a string for the log.
            if(prefTheme.getValue() == null) {
                return;
            }

            final String themeForLog = prefTheme.getValue().toString();

            Utils.setCustomLogEvent("Settings", new HashMap() {{
                put("Theme", themeForLog);
            }});
        }
    }

    private void notifyUserIfRestartIsRequired(String key) {
        // Any of these keys shows the restart snackbar; other keys take effect without one.
        List<String> restartIsRequiredList = Arrays.asList("prefTor", "prefLang", "prefTheme", "prefZoomControl", "prefLastpass","prefSecure", "prefSwipeToRefresh");
        if (restartIsRequiredList.contains(key)) {
            Utils.showSnackBar(context.getString(R.string.restart_required), Snackbar.LENGTH_SHORT, null);
        }
    }

    /**
     * Opens a dialog whose rows are the built-in agent names plus a final "Custom" row. The values
     * list gains the stored custom agent only when one exists. The initial choice is the first
     * value equal to the active agent, or 0 if none matches. Example: with 3 built-ins and an
     * active custom agent "X", "X" becomes value 3, so the "Custom" row is preselected.
     */
    private void setupUserAgents() {
        prefAgent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                FragmentActivity activity = getActivity();
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

                String[] agentEntries = getResources().getStringArray(R.array.agentOptions);
                List<String> agentEntriesNew = new ArrayList<>(Arrays.asList(agentEntries));

                String[] agentValues = getResources().getStringArray(R.array.agentValues);
                final List<String> agentValuesNew = new ArrayList<>(Arrays.asList(agentValues));

                String prefAgent = PreferencesHandler.getInstance().getPrefAgent();
                String customAgent = PreferencesHandler.getInstance().getPrefCustomAgent();

                // Added unconditionally, so the entries list is one longer than the values list
                // whenever no custom agent is stored.
                agentEntriesNew.add("Custom");


                if (!TextUtils.isEmpty(customAgent)) {
                    agentValuesNew.add(customAgent);
                }

                int choice = 0;
                for (int i = 0; i < agentValuesNew.size(); i++) {
                    String agent = agentValuesNew.get(i);
                    if (agent.equals(prefAgent)) {
                        choice = i;
                        break;
                    }
                }

                Log.d("Preferences", "choice = " + choice);

                adapter = new AgentsAdapter(agentEntriesNew, customAgent, choice);
                new MaterialDialog.Builder(activity)
                        .adapter(adapter, layoutManager)
                        .title(R.string.useragent_pref_title)
                        .positiveText(R.string.save)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // On save, both lists are rebuilt from resources. A non-empty
                                // custom text (not the literal "null") is appended to both, so the
                                // "Custom" row's index maps to it. Otherwise an index past the
                                // built-ins falls back to 0. Example: 3 built-ins, "Custom" picked
                                // with empty text gives choice 3 ≥ 3, so choice becomes 0 and the
                                // first built-in is saved.
                                int choice = adapter.getChoice();

                                String[] agentEntries = getResources().getStringArray(R.array.agentOptions);
                                List<String> agentEntriesNew = new ArrayList<>(Arrays.asList(agentEntries));

                                String[] agentValues = getResources().getStringArray(R.array.agentValues);
                                List<String> agentValuesNew = new ArrayList<>(Arrays.asList(agentValues));


                                String customAgentRaw = adapter.getCustomAgent();

                                // User string
                                if (!TextUtils.isEmpty(customAgentRaw) && !customAgentRaw.equals("null")) {
                                    agentEntriesNew.add(customAgentRaw);
                                    agentValuesNew.add(customAgentRaw);
                                    // The custom text is stored whenever one is entered, even if
                                    // the chosen row is a built-in agent; the active agent is then
                                    // the built-in one.
                                    PreferencesHandler.getInstance().setPrefCustomAgent(customAgentRaw);
                                } else {
                                    if (choice >= agentValuesNew.size()) {
                                        choice = 0;
                                    }
                                    PreferencesHandler.getInstance().setPrefCustomAgent("");
                                }

                                final String pref = agentValuesNew.get(choice);
                                Log.d("Preferences", "choice = " + choice);
                                Log.d("Preferences", "prefChoice = " + customAgentRaw);
                                PreferencesHandler.getInstance().setPrefAgent(pref);

                                // The label comes from the rebuilt entries, so a custom agent is
                                // announced by its raw string, not by the word "Custom".
                                Utils.showSnackBar(context.getText(R.string.active_agent) + ": " + agentEntriesNew.get(choice), Snackbar.LENGTH_SHORT, null);

                                Utils.setCustomLogEvent("UserAgent", new HashMap() {{
                                    put("Permanent Agent", pref);
                                }});

                            }
                        })
                        .negativeText(R.string.cancel)
                        .show();

                // Returns false, so the default click handling of the preference still runs.
                return false;
            }
        });
    }

    /**
     * Writes summaries as "[current value] description". Example: run-in-background on with delay
     * "15000" gives "[" plus the rib_seconds_15 text plus "] " plus the rib_delayed_summary text.
     * A key that matches no branch leaves preference null and changes nothing.
     */
    private void updateDescriptionForPreference(String key) {
        Preference preference = null;
        String per = "";
        String prefString = "";
        // The prefBackground key also lands here, because the delay summary depends on whether the
        // background checkbox is on.
        if (key.equals("prefRibDelay") || key.equals("prefBackground")) {
            preference = prefRibDelay;
            per = context.getString(R.string.rib_delayed_summary);
            if (!prefRib.isChecked()) {
                prefString = context.getString(R.string.rib_disabled);
            } else {
                String delayValue = prefRibDelay.getValue();
                // Delay values are matched as exact strings; a value not listed leaves prefString
                // empty, giving "[] " in front of the description.
                if (delayValue.equals("0")) {
                    prefString = context.getString(R.string.indefinitely);
                } else if (delayValue.equals("5000")) {
                    prefString = context.getString(R.string.rib_seconds_5);
                } else if (delayValue.equals("15000")) {
                    prefString = context.getString(R.string.rib_seconds_15);
                } else if (delayValue.equals("30000")) {
                    prefString = context.getString(R.string.rib_seconds_30);
                }
            }
        } else if (key.equals("prefCustomLanguage")) {
            preference = prefCustomLocaleListPreference;
            per = context.getString(R.string.pref_locale_summary);
            String val = prefCustomLocaleListPreference.getValue();
            if (val.equals("auto")) {
                prefString = context.getString(R.string.pref_locale_auto);
            } else {
                // A value such as "pt_BR" splits into language "pt" and country "BR" for display;
                // a value without an underscore falls back to the automatic label.
                if (val.contains("_")) {
                    String[] localeInfo = val.split("_");
                    Locale language = new Locale(localeInfo[0], localeInfo[1]);
                    prefString = language.getDisplayCountry() + " (" + language.getDisplayLanguage() + ")";
                } else {
                    prefString = context.getString(R.string.pref_locale_auto);
                }
            }

        } else if (key.equals("prefTheme")) {

            preference = prefTheme;
            per = context.getString(R.string.theme_summary);

            if (prefTheme.getValue().equals("light")) {
                prefString = context.getString(R.string.light);
            } else if (prefTheme.getValue().equals("dark")) {
                prefString = context.getString(R.string.dark);
            } else if (prefTheme.getValue().equals("auto")) {
                prefString = context.getString(R.string.theme_automatic);
            } else if (prefTheme.getValue().equals("system")) {
                prefString = context.getString(R.string.theme_system);
            }
        } else if (key.equals("prefSearchengine")) {

            // Returns before setting a summary when the stored value matches no runtime entry, so
            // the existing summary stays.
            if(prefSearchengine.getEntry() == null) {
                return;
            }

            preference = prefSearchengine;
            per = context.getString(R.string.searchengine_summary);
            prefString = prefSearchengine.getEntry().toString();

        } else if (key.equals("prefTor")) {
            preference = prefTor;
            per = context.getString(R.string.orbot_pref_summary);
            if (prefTor.getValue().equals("enabled")) {
                prefString = context.getString(R.string.orbot_pref_enabled);
            } else if (prefTor.getValue().equals("forced")) {
                prefString = context.getString(R.string.orbot_pref_forced);
            } else {
                // Any value other than "enabled" or "forced" is shown as disabled.
                prefString = context.getString(R.string.orbot_pref_disabled);
            }
        } else if (key.equals("prefTextZoom")) {
            preference = prefTextZoom;
            per = context.getString(R.string.textzoom_summary);

            // The zero check makes the first summary use the stored zoom; after a dialog save, the
            // field already holds the new value.
            if (newTextZoomValue == 0) {
                newTextZoomValue = PreferencesHandler.getInstance().getPrefTextZoom();
            }
            prefString = newTextZoomValue + "%";
        } else if (key.equals("prefLang")) {

            // A null entry means the stored language is not among the list's entries, so the
            // summary is left as it is.
            if (prefLanguage.getEntry() == null) {
                return;
            }

            preference = prefLanguage;
            per = context.getString(R.string.ui_language_summary);
            prefString = prefLanguage.getEntry().toString();

        }

        if (preference != null) {
            preference.setSummary(new SpannableString("[" + prefString + "] " + per));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host's own toolbar is found through the container and hidden while settings are
        // shown; onDestroyView restores it using this field.
        originalToolbar = container.findViewById(R.id.toolbar);
        FragmentUtils.showHideOriginalToolbar(false, originalToolbar, ((AppCompatActivity)getActivity()).getSupportActionBar(),true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the list dividers entirely by making them transparent and zero in height.
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);

        // The settings layout has its own toolbar, which gets the title and a back arrow here.
        Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
        toolbar.setTitle(context.getString(R.string.settings));
        FragmentUtils.showBackArrow(toolbar, getActivity());

    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreatePreferences, so summary updates stop once the view
        // is gone; the host toolbar is shown again.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        FragmentUtils.showHideOriginalToolbar(true, originalToolbar, ((AppCompatActivity)getActivity()).getSupportActionBar(),true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set early so the context is available before onCreatePreferences assigns it again from
        // getContext.
        this.context = context;
    }
}
