/*
 * Robolectric tests of the settings screen. It is opened through the intent that the first
 * screen's settings button starts. Entries are clicked by their index on the preference screen: 0
 * picks the work directory (request 1002), 1 resets it, and 2 picks core files (request 1001).
 * Each test checks the picker intent that is started, any permission request, and how picker
 * results land in the default shared preferences.
 */
package org.bitbucket.valroria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.bitbucket.valroria.combapp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;
    private SharedPreferences prefs;
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void openSettingsFromFirstScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    }

    private void clickEntry(int index) {
        // SettingsActivity places its fragment in android.R.id.content, so it is looked up there.
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.getPreferenceScreen().getPreference(index).performClick();
    }

    /** Clicks the entry at index and returns the picker intent that it starts for requestCode. */
    private Intent click(int index, int requestCode) {
        clickEntry(index);
        // Taking the next started intent consumes it, so repeated clicks in one test each check
        // their own picker intent.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(FilePickerActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private Uri uri(File file) {
        return FileProvider.getUriForFile(settings, "org.bitbucket.valroria.combapp.provider", file);
    }

    @Test
    public void directoryEntryAsksPermissionsAndStartsAtStoredDirectory() {
        // Only the read permission is granted, yet the entry still asks for writing and document
        // management under request code 1003.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent picker = click(0, 1002);
        // Mode 1 with multiple selection off means a single directory pick.
        assertEquals(1, picker.getIntExtra("nononsense.intent.MODE", -1));
        assertFalse(picker.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", true));
        // With no stored directory, the picker opens at the external storage root.
        assertEquals(storage.getPath(), picker.getStringExtra("nononsense.intent.START_PATH"));
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_DOCUMENTS},
                request.requestedPermissions);

        File relative = new File(storage, "core");
        relative.mkdirs();
        prefs.edit().putString("core-workdir", "core").commit();
        // A relative stored value such as "core" opens at storage/core, which exists.
        assertEquals(relative.getPath(), click(0, 1002).getStringExtra("nononsense.intent.START_PATH"));
        String absolute = settings.getFilesDir().getPath();
        prefs.edit().putString("core-workdir", absolute).commit();
        picker = click(0, 1002);
        // An absolute stored value is passed as the start path unchanged.
        assertEquals(absolute, picker.getStringExtra("nononsense.intent.START_PATH"));

        // The result carries a FileProvider URI under the app's provider authority. It is stored
        // as the plain file path, not as the URI.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri(relative)));
        assertEquals(relative.getPath(), prefs.getString("core-workdir", null));
        // A cancelled pick changes nothing
        shadowOf(settings).receiveResult(click(0, 1002), Activity.RESULT_CANCELED, new Intent().setData(uri(storage)));
        assertEquals(relative.getPath(), prefs.getString("core-workdir", null));
    }

    @Test
    public void resetEntryRemovesWorkDirectory() {
        prefs.edit().putString("core-workdir", "core").commit();
        clickEntry(1);
        // The reset entry removes the key entirely rather than storing an empty value.
        assertFalse(prefs.contains("core-workdir"));
    }

    @Test
    public void fileEntryPicksSeveralFilesFromStorageRoot() {
        prefs.edit().putString("core-files", new File(storage, "core").getPath()).commit();
        // Although core-files already holds a path, the files picker still starts at the storage
        // root.
        Intent picker = click(2, 1001);
        // Mode 0 with multiple selection on means several files can be picked.
        assertEquals(0, picker.getIntExtra("nononsense.intent.MODE", -1));
        assertEquals(true, picker.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false));
        assertEquals(storage.getPath(), picker.getStringExtra("nononsense.intent.START_PATH"));

        File first = new File(storage, "a.dat");
        File second = new File(storage, "b.dat");
        // Several picks come back in the PATHS list with ALLOW_MULTIPLE set, not in the intent's
        // data. They are stored in their given order, one path a line.
        Intent result = new Intent().putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
                .putStringArrayListExtra("nononsense.intent.PATHS",
                        new ArrayList<>(Arrays.asList(uri(first).toString(), uri(second).toString())));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals(first.getPath() + "\n" + second.getPath(), prefs.getString("core-files", null));
    }
}
