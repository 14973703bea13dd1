package org.bitbucket.valroria;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.nononsenseapps.filepicker.FilePickerActivity;

import androidx.core.app.ActivityCompat;

/**
 * Settings entry that opens FilePickerActivity in mode 0 with multiple selection. It always starts
 * at the external storage root and ignores any stored value.
 */
public class FileEditTextPreference extends Preference {

    public FileEditTextPreference(Context context) {
        super(context);
        initClickListener();
    }

    public FileEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickListener();
    }

    public FileEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClickListener();
    }

    public final void initClickListener() {
        /* Set a click listener on the preference */
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context context = getContext();
                Intent i = new Intent(context, FilePickerActivity.class);

                // Configure initial directory by specifying a String.
                // You could specify a String like "/storage/emulated/0/", but that can
                // dangerous. Always use Android's API calls to get paths to the SD-card or
                // internal memory.
                i.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                i.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_FILE);
                String startpath = Environment.getExternalStorageDirectory().getPath();
                i.putExtra("nononsense.intent.START_PATH", startpath);

                SettingsActivity act = SettingsActivity.instance;

                Bundle opts = new Bundle();

                // Code 1001 differs from the 1002 used by DirEditTextPreference, so the results of
                // the two pickers can be told apart.
                ActivityCompat.startActivityForResult(act, i, 1001, opts);
                return false;
            }
        });
    }
}
