/*
 * Robolectric tests that drive MainActivity and FragmentSecond into DownloadWorker runs through
 * WorkManager, and then check what the run wrote and printed. setUp places a stub core in the
 * native library directory for installCore to copy. It also tees System.out into a buffer, so that
 * awaitCore can poll both the work states and the core's printed lines. Some tests skip the
 * screens and enqueue DownloadWorker directly with a stored work directory.
 */
package org.bitbucket.valroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bitbucket.valroria.combapp.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @Before
    public void setUp() throws IOException {
        // Each test gets its own WorkManager instance, built from a default configuration.
        startWorkManager(new Configuration.Builder().build());
        // These static flags are shared with the app code, so they are reset here: no run is under
        // way, and opening the second screen may enqueue one.
        DownloadWorker.running.set(false);
        FragmentSecond.workPending.set(true);
        // Android unpacks the packaged core into the native library directory
        File libs = new File(context.getApplicationInfo().dataDir, "lib");
        libs.mkdirs();
        // installCore copies from nativeLibraryDir, so it must point at the directory that holds
        // the stub.
        context.getApplicationInfo().nativeLibraryDir = libs.getPath();
        Files.copy(Paths.get("stubs/libcore_0_3_7_arm64.so"), libs.toPath().resolve("libcore_0_3_7_arm64.so"));
        // Every byte still reaches the real stdout and is also kept in output. Autoflush is on so
        // that lines show while a run is still going.
        System.setOut(new PrintStream(new FilterOutputStream(originalOut) {
            @Override
            public void write(int b) throws IOException {
                output.write(b);
                super.write(b);
            }
        }, true));
    }

    /** Sets WorkManager up as its initializer does on Android, with the given configuration. */
    private void startWorkManager(Configuration configuration) {
        // setDelegate replaces the instance that WorkManager.getInstance returns, so later calls
        // in the test use this configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    @After
    public void tearDown() {
        System.setOut(originalOut);
    }

    /**
     * With install set, the core file is copied before the first button navigates to
     * FragmentSecond, whose view creation enqueues the run. Idling the main looper lets the
     * navigation and the enqueue happen.
     */
    private Activity startApp(boolean install) {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (install) {
            activity.findViewById(R.id.button_install).performClick();
        }
        activity.findViewById(R.id.button_first).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits, bounded, until every DownloadWorker run has finished and the core's output shows. */
    private List<WorkInfo> awaitCore(String lastLine) throws Exception {
        List<WorkInfo> infos = null;
        // At most 500 polls with a 20 ms sleep each, about 10 s plus idle time. On timeout the
        // last infos are returned anyway, and the caller's assertions fail.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // WorkManager tags each request with its worker class name by default, so this finds
            // runs from both FragmentSecond and runCore.
            infos = WorkManager.getInstance(context).getWorkInfosByTag(DownloadWorker.class.getName()).get();
            // An empty lastLine is contained in any output, so awaitCore("") waits only until at
            // least one run exists and all runs have finished.
            if (!infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished())
                    && output.toString().contains(lastLine)) {
                break;
            }
            Thread.sleep(20);
        }
        return infos;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void firstScreenShowsItsViewsAndLeadsToSecond() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] {R.id.button_first, R.id.button_install, R.id.button_settings, R.id.imageView, R.id.textview_first}) {
            assertNotNull(activity.findViewById(id));
        }
        activity.findViewById(R.id.button_first).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.FragmentSecond,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        // Lets the run enqueued by opening the second screen finish before the test ends.
        awaitCore("");
    }

    @Test
    public void installThenSecondScreenRunsCoreInDefaultWorkDir() throws Exception {
        startApp(true);
        List<WorkInfo> infos = awaitCore("indexBytes=0");
        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());
        // With nothing stored, both values are 0 and there is no btcmode line. The config must
        // land under dataDir/Haircomb and be echoed to stdout.
        String config = "pruneRam=0\nindexBytes=0\n";
        assertEquals(config, read(new File(context.getApplicationInfo().dataDir, "Haircomb/config.txt")));
        assertTrue(output.toString().contains(config));
        // The finished run must set the flag back, so that a later visit to the second screen can
        // start the core again.
        assertTrue(FragmentSecond.workPending.get());
    }

    @Test
    public void configHoldsStoredSettingsInStoredWorkDir() throws Exception {
        File workdir = new File(context.getFilesDir(), "core");
        workdir.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("core-workdir", workdir.getPath())
                .putInt("core-prune-ram", 5).putInt("core-index-bytes", 7).putBoolean("testnet", true).commit();
        startApp(true);
        awaitCore("btcmode=testnet");
        // Stored ints and the testnet flag appear in the config in this order, and the absolute
        // stored work directory is used as it is.
        assertEquals("pruneRam=5\nindexBytes=7\nbtcmode=testnet\n", read(new File(workdir, "config.txt")));
    }

    /**
     * Enqueues directly, bypassing FragmentSecond and its workPending flag, so one test can start
     * several runs.
     */
    private void runCore(String storedWorkdir, String lastLine) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("core-workdir", storedWorkdir).commit();
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(DownloadWorker.class));
        awaitCore(lastLine);
    }

    @Test
    public void storedWorkDirResolvesUnderStorageThenDataDir() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.button_install).performClick();
        File underStorage = new File(Environment.getExternalStorageDirectory(), "core");
        File underData = new File(context.getApplicationInfo().dataDir, "datacore");
        underStorage.mkdirs();
        underData.mkdirs();
        // Each relative name exists under only one of the two roots, so each run shows that this
        // root is searched.
        runCore("core", "Ended core software");
        assertTrue(new File(underStorage, "config.txt").exists());
        runCore("datacore", "Ended core software");
        assertTrue(new File(underData, "config.txt").exists());
        // A value that matches nothing is kept as it is: no config is written and no core runs
        output.reset();
        runCore("nowhere", "Cannot run program");
        assertTrue(output.toString().contains("Error creating config"));
        assertFalse(new File("nowhere").exists());
    }

    @Test
    public void secondRunWhileOneRunsStartsNoCore() throws Exception {
        // Pretends a run is under way: the work still succeeds, but nothing is created and the
        // core never ends because it never starts.
        DownloadWorker.running.set(true);
        startApp(true);
        List<WorkInfo> infos = awaitCore("");
        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());
        assertFalse(new File(context.getApplicationInfo().dataDir, "Haircomb").exists());
        assertFalse(output.toString().contains("Ended core software"));
    }

    @Test
    public void stoppedRunEndsItsCore() throws Exception {
        // A core that runs until it is ended, on an executor that interrupts its thread on stop
        File core = context.getFileStreamPath("libcore_0_3_7_arm64.so");
        Files.write(core.toPath(), "#!/bin/sh\nexec sleep 60\n".getBytes());
        core.setExecutable(true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // WorkManager is restarted on a single-thread executor that the test owns, so shutdownNow
        // can interrupt the worker's thread.
        startWorkManager(new Configuration.Builder().setExecutor(executor).build());
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(DownloadWorker.class));
        ProcessHandle coreProcess = null;
        // Polls for up to about 10 s until the test process has a child process, which is the
        // started core.
        for (int i = 0; i < 500 && coreProcess == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            coreProcess = ProcessHandle.current().children().findFirst().orElse(null);
        }
        executor.shutdownNow();
        // Fails with a timeout unless the core process exits within 10 s of the interrupt.
        coreProcess.onExit().get(10, TimeUnit.SECONDS);
    }
}
