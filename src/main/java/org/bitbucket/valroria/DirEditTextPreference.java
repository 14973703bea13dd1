/*
 * Preference that, when clicked, opens a directory picker whose result is delivered to the
 * settings activity. On API 23 and later the click handler first asks for whichever storage
 * permissions are not yet granted. It then sets the picker to return a single directory without
 * creating folders, and picks a start path from the persisted value. Both the permission request
 * and the picker launch go through the shared SettingsActivity.instance, so that activity must
 * exist when the preference is clicked.
 */
package org.bitbucket.valroria;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;

import androidx.core.content.ContextCompat;

public class DirEditTextPreference extends Preference {

    public DirEditTextPreference(Context context) {
        super(context);
        initClickListener();
    }

    public DirEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickListener();
    }

    public DirEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClickListener();
    }

    /**
     * Called by every constructor, so each instance gets the same click behaviour however it was
     * inflated.
     */
    public final void initClickListener() {
        /* Set a click listener on the preference */
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context context = getContext();
                Intent i = new Intent(context, FilePickerActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SettingsActivity act = SettingsActivity.instance;
                    // Each entry is checked in turn, and only those not granted are copied into
                    // neededpermissions, packed from index 0, with cx counting them.
                    String[] listpermissions = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.MANAGE_DOCUMENTS};
                    String[] neededpermissions = new String[listpermissions.length];
                    int cx = 0;
                    for (int ix = 0; ix < listpermissions.length; ix++) {
                        String permission = listpermissions[ix];
                        int permissionCheck = ContextCompat.checkSelfPermission(act, permission);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        } else {
                            continue;
                        }
                        neededpermissions[cx] = listpermissions[ix];
                        cx += 1;
                    }
                    // Trims the array to its first cx entries; e.g. if only READ_EXTERNAL_STORAGE
                    // is missing, cx is 1 and the request holds just that permission.
                    String[] fillneededpermissions = new String[cx];
                    for (int ix = 0; ix < cx; ix++) {
                        fillneededpermissions[ix] = neededpermissions[ix];
                    }
                    androidx.core.app.ActivityCompat.requestPermissions(act, fillneededpermissions, 1003);
                }

                i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                i.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);

                // Configure initial directory by specifying a String.
                // You could specify a String like "/storage/emulated/0/", but that can
                // dangerous. Always use Android's API calls to get paths to the SD-card or
                // internal memory.
                String startpath = Environment.getExternalStorageDirectory().getPath();
                // The persisted string is tried first as a full path, then relative to external
                // storage. For example, a stored "Haircomb" that is not itself a directory becomes
                // the external root plus "/Haircomb" if that exists. If neither is a directory, or
                // nothing is stored, the picker opens at the external storage root.
                String loadstring = getPersistedString(null);
                if (loadstring != null && !loadstring.equals("")) {
                    File candidateDir = new File(loadstring);
                    if (candidateDir.isDirectory()) {
                        startpath = loadstring;
                    }
                    else {
                        candidateDir = new File(startpath+ File.separator+loadstring);
                        if (candidateDir.isDirectory()) {
                            startpath = startpath+ File.separator+loadstring;
                        }
                    }
                }
                i.putExtra("nononsense.intent.START_PATH", startpath);
                SettingsActivity act = SettingsActivity.instance;
                Bundle opts = new Bundle();
                // The chosen directory comes back to SettingsActivity.instance under request code
                // 1002. Returning false leaves the click unmarked as handled.
                androidx.core.app.ActivityCompat.startActivityForResult(act, i, 1002, opts);
                return false;
            }
        });
    }
}
