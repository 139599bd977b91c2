/*
 * Shows a single-choice list of languages, saves the chosen row and a language code in the
 * "app_language" preferences, and switches the app's locale. onCreateDialog reads the stored row
 * "language_int" to preselect one; a tap only updates the index field. The OK button saves that
 * index, calls doLanguageChange and then, when a SettingFragment was supplied, its updateLanguage.
 * doLanguageChange maps the row to an EnumLanguages constant, stores its code as
 * "language_string", applies the locale and recreates the activity so its views reload. The
 * activity and preferences come from a constructor or from onAttach.
 */
package com.veltera.applock.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.veltera.applock.R;
import com.veltera.applock.fragments.SettingFragment;

import java.util.Locale;

public class LanguageDialog extends DialogFragment {
    /**
     * Preferences file holding "language_int", "language_string" and the "default_language"
     * fallback that is read when the system default is chosen.
     */
    public static final String SHARED_PREFS_NAME = "app_language";
    private Activity activity;
    private SharedPreferences mSharedPref;
    /**
     * Set only by the SettingFragment constructor and null otherwise, in which case the OK handler
     * skips updateLanguage.
     */
    private SettingFragment fragment;

    /**
     * The fragment must already be attached when this runs, because its activity is dereferenced
     * at once to open the preferences.
     */
    public LanguageDialog(SettingFragment fragment) {
        this.fragment = fragment;
        activity = fragment.getActivity();
        mSharedPref = activity.getApplicationContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public LanguageDialog(Activity act) {
        activity = act;
        mSharedPref = activity.getApplicationContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * For the framework, which re-creates a shown dialog after a rotation or process restore; the
     * activity and preferences are then taken in onAttach.
     */
    public LanguageDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        // Replaces whatever a constructor set, which gives an instance built with the no-argument
        // constructor a usable activity and preferences object before onCreateDialog runs.
        mSharedPref = activity.getApplicationContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Row currently highlighted in the list. It starts from the stored value and is written only
     * on OK, so Cancel leaves the saved language unchanged.
     */
    private int index;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The default of 0 preselects the first row when no language has been saved yet.
        index = mSharedPref.getInt("language_int", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Change Language").setSingleChoiceItems(R.array.array_language_names, index, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position; nothing is persisted until OK.
                index = which;
            }
        }).setPositiveButton(R.string.text_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // commit writes synchronously, so the index is stored before the activity is
                // recreated below.
                mSharedPref.edit().putInt("language_int", index).commit();
                dialog.dismiss();
                // An exception from the locale switch or the fragment callback is printed rather
                // than thrown; by then the index has already been saved.
                try {
                    doLanguageChange(index);
                    if (fragment != null) {
                        fragment.updateLanguage(index);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }// End of onClick(DialogInterface dialog, int id)
        }).setNegativeButton(R.string.text_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }// End of onClick(DialogInterface dialog, int id)
        });
        return builder.create();
    }

    @SuppressLint("NewApi")
    protected void doLanguageChange(int index) {
        String languageToLoad = "";
        // Ordinal lookup: an index past the end of the enum throws ArrayIndexOutOfBoundsException,
        // which the OK handler catches.
        EnumLanguages enumLanguage = EnumLanguages.values()[index];
        switch(enumLanguage) {
        case Arabic:
            languageToLoad = "ar";
            break;
        case Bulgarian:
            languageToLoad = "bg";
            break;
        case Catalan:
            languageToLoad = "ca";
            break;
        case ChineseSimplified:
            languageToLoad = "zh-rCN";
            break;
        case ChineseTraditional:
            languageToLoad = "zh-rTW";
            break;
        case Czech:
            languageToLoad = "cs";
            break;
        case Danish:
            languageToLoad = "da";
            break;
        case Dutch:
            languageToLoad = "nl";
            break;
        case English:
            languageToLoad = "en";
            break;
        case Estonian:
            languageToLoad = "et";
            break;
        case Persian:
            languageToLoad = "fa";
            break;
        case Finnish:
            languageToLoad = "fi";
            break;
        case French:
            languageToLoad = "fr";
            break;
        case German:
            languageToLoad = "de";
            break;
        case Greek:
            languageToLoad = "el";
            break;
        case HaitianCreole:
            languageToLoad = "ht";
            break;
        case Hindi:
            languageToLoad = "hi";
            break;
        case Hungarian:
            languageToLoad = "hu";
            break;
        case Indonesian:
            languageToLoad = "in";
            break;
        case Italian:
            languageToLoad = "it";
            break;
        case Japanese:
            languageToLoad = "ja";
            break;
        case Korean:
            languageToLoad = "ko";
            break;
        case Latvian:
            languageToLoad = "lv";
            break;
        case Lithuanian:
            languageToLoad = "lt";
            break;
        case Malay:
            languageToLoad = "ms";
            break;
        case Norwegian:
            languageToLoad = "no";
            break;
        case Polish:
            languageToLoad = "pl";
            break;
        case Portuguese:
            languageToLoad = "pt";
            break;
        case Romanian:
            languageToLoad = "ro";
            break;
        case Russian:
            languageToLoad = "ru";
            break;
        case Slovak:
            languageToLoad = "sk";
            break;
        case Slovenian:
            languageToLoad = "sl";
            break;
        case Spanish:
            languageToLoad = "es";
            break;
        case Swedish:
            languageToLoad = "sv";
            break;
        case Thai:
            languageToLoad = "th";
            break;
        case Turkish:
            languageToLoad = "tr";
            break;
        case Ukrainian:
            languageToLoad = "uk";
            break;
        case Urdu:
            languageToLoad = "ur";
            break;
        case Vietnamese:
            languageToLoad = "vi";
            break;
        case SystemDefault:
            languageToLoad = "";
            break;
        }

        // For SystemDefault the empty string is stored here, before the fallback below replaces
        // the local variable, so the saved "language_string" stays empty for that choice.
        mSharedPref.edit().putString("language_string", languageToLoad).commit();

        Locale locale;

        // The two Chinese codes use the resource-qualifier form, so they map to
        // Locale.SIMPLIFIED_CHINESE and Locale.TRADITIONAL_CHINESE instead of being passed to new
        // Locale.
        if (languageToLoad.equalsIgnoreCase("zh-rCN") || languageToLoad.equalsIgnoreCase("zh-rTW")) {
            if (languageToLoad.equalsIgnoreCase("zh-rCN")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else {
                locale = Locale.TRADITIONAL_CHINESE;
            }
        } else {
            if (!languageToLoad.equalsIgnoreCase("")) {
                locale = new Locale(languageToLoad);
            } else {
                // An empty code (SystemDefault) falls back to the "default_language" preference,
                // or to "en" when that key was never written.
                languageToLoad = mSharedPref.getString("default_language", "en");
                locale = new Locale(languageToLoad);
            }
        }
        // Sets both the JVM default and the base context's resources, so strings loaded after the
        // recreate come from the new locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Skipped when the fragment is detached; the recreate below still runs on the stored
        // activity field.
        if (getActivity() != null) {
            getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
        }
        // recreate() only exists from API 11. It is called on the activity captured at
        // attach, not on getActivity().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Android 3.0
            activity.recreate();
        } else {
            // For older versions
            if (getActivity() != null && isAdded()) {
                // Before API 11 the activity is restarted with its own intent and the current one
                // finished, but only while the fragment is added.
                startActivity(activity.getIntent());
                getActivity().finish();
            }
        }

    }

}
