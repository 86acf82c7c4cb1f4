/*
 * Shows the preference screen from R.xml.preferences and normalises two text preferences before
 * storing them: the share path becomes a "//host/share" form and the local path a folder under
 * /storage. Both change listeners write the cleaned text themselves and return false, so the raw
 * input is never stored. The fragment listens for shared preference changes only between onResume
 * and onPause, and it pads its view below the action bar.
 */
package com.dralarix.urlreader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The "share" and "local2" preferences, kept in fields so their listeners can write the
     * cleaned values back.
     */
    private EditTextPreference shareTextPref, localTextPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        final ListPreference listPreference = (ListPreference) findPreference("startup_preference");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Selects the first entry when nothing is stored yet, so the startup choice has a value on
        // first run.
        String prefsVal = sharedPrefs.getString("startup_preference", null);
        if (prefsVal == null) {
            listPreference.setValueIndex(0);
        }

        shareTextPref = (EditTextPreference) findPreference("share");
        localTextPref = (EditTextPreference) findPreference("local2");
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.')
                        return "";
                }
                return null;
            }
        };

        Preference helpPref = findPreference("help");
        // Help needs the host activity to be a Preferences instance, since the cast fails
        // otherwise; returning true marks the click as handled.
        helpPref.setOnPreferenceClickListener(preference -> {
            ((Preferences) getActivity()).startHelpActivity();
            return true;
        });

        shareTextPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String share = (String) newValue;
            // Normalise to a "//host/share" style path
            share = share.trim().replace("\\", "/");
            if (!share.startsWith("//")) {
                if (share.startsWith("/")) share = "/" + share;
                else share = "//" + share;
            }
            // Three leading slashes, as in "///server", are cut to two; only one character is
            // removed.
            if (share.startsWith("///")) share = share.substring(1);
            // Only one trailing slash is removed.
            if (share.endsWith("/")) share = share.substring(0, share.length() - 1);

            shareTextPref.setText(share);
            // Returning false keeps newValue from being stored; setText above has already saved
            // the normalised text.
            return false;
        });

        localTextPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String path = (String) newValue;

            // Empty input falls back to "/storage/emulated/0". Otherwise one trailing slash is
            // dropped ("/storage/ABCD/" becomes "/storage/ABCD"), and any path outside /storage,
            // such as "/sdcard/x", is replaced by the default.
            if (TextUtils.isEmpty(path)) {
                path = "/storage/emulated/0";
            } else {
                path = path.trim();
                if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                if (!path.startsWith("/storage")) path = "/storage/emulated/0";
            }

            localTextPref.setText(path);

            return false;
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Top padding clears the action bar; for example, a height of 56 gives 66 pixels.
        v.setPadding(10, Preferences.actionBarHeight + 10, 10, 10);
        return v;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the callback active only while the
        // fragment is resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
