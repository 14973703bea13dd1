/*
 * Shows the preference screen in a fragment and writes file-picker results back to the default
 * shared preferences, under a key chosen by the picker's request code. The most recently created
 * activity is kept in a static field.
 */
package org.bitbucket.valroria;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bitbucket.valroria.combapp.R;

/**
 * Settings screen. Its entries ask permissions and start the pickers through {@link #instance};
 * the pickers' results are stored here.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Set again by each onCreate, so it always refers to the last settings activity created.
     */
    public static SettingsActivity instance;

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // On recreation the fragment manager restores the fragment itself, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * Stores the directory picked for 1002 under "core-workdir" and the files picked for 1001,
     * one path a line, under "core-files".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String key = requestCode == 1002 ? "core-workdir" : requestCode == 1001 ? "core-files" : null;
        // A cancelled pick or an unknown request code leaves the stored value untouched.
        if (resultCode != RESULT_OK || key == null) {
            return;
        }
        List<File> picked = new ArrayList<>();
        for (Uri uri : Utils.getSelectedFilesFromResult(data)) {
            picked.add(Utils.getFileForUri(uri));
        }
        // TextUtils.join uses each File's path, so picks a.dat and b.dat are stored as their two
        // paths with a newline between them, and a single directory pick is stored as one bare
        // path.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(key, TextUtils.join("\n", picked)).apply();
    }
}
