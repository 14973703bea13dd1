/*
 * Preference that, when clicked, clears the stored core working directory, so the download worker
 * falls back to its default directory on its next run.
 */
package org.bitbucket.valroria;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class DirResetTextPreference extends Preference {

    public DirResetTextPreference(Context context) {
        super(context);
        initClickListener();
    }

    public DirResetTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickListener();
    }

    public DirResetTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClickListener();
    }

    public final void initClickListener() {
        /* Set a click listener on the preference */
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = prefs.edit();
                // A null value removes the key, so DownloadWorker reads null for core-workdir and
                // calls createWorkDir instead. commit writes synchronously before the click
                // returns.
                edit.putString("core-workdir",null);
                edit.commit();
                return false;
            }
        });
    }
}
