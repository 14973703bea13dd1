package org.bitbucket.valroria;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bitbucket.valroria.combapp.R;

/**
 * Launcher: hosts the navigation from FragmentFirst to FragmentSecond, and the first screen's
 * install and settings buttons.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Copies the core that Android unpacked with the app to the file that DownloadWorker runs.
     */
    public void installCore(View view) {
        String coreFile = "libcore_0_3_7_arm64.so";
        File installed = getFileStreamPath(coreFile);
        try {
            installed.getParentFile().mkdirs();
            Files.copy(new File(getApplicationInfo().nativeLibraryDir, coreFile).toPath(),
                    installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            installed.setExecutable(true);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.toString());
        }
    }

    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
