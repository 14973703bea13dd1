package org.bitbucket.valroria;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bitbucket.valroria.combapp.R;

/**
 * Second screen. Its view starts the core through DownloadWorker while workPending is set.
 */
public class FragmentSecond extends Fragment {

    /**
     * Set while no core run is under way; cleared when one is enqueued, set again by DownloadWorker
     * when the core ends.
     */
    public static AtomicBoolean workPending = new AtomicBoolean(true);

    public FragmentSecond() {
        super(R.layout.fragment_second);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (workPending.getAndSet(false)) {
            WorkManager.getInstance(requireContext())
                    .enqueue(new OneTimeWorkRequest.Builder(DownloadWorker.class).build());
        }
    }
}
