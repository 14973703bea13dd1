/*
 * Background worker that runs a native core binary as a child process and waits for it to exit.
 * doWork uses the static running flag to keep runs from overlapping, and promotes itself to a
 * foreground task with a notification. It then resolves a working directory from preferences or
 * creates a default one, and writes config.txt there from the prune, index-size and testnet
 * preferences. It launches the binary in that directory while two threads relay its output. When
 * the process ends or the wait is interrupted, it sets FragmentSecond.workPending and clears
 * running so a later run can start.
 */
package org.bitbucket.valroria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.foreground.SystemForegroundService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bitbucket.valroria.combapp.R;

import util.StreamGobbler;

public class DownloadWorker extends Worker {

    /**
     * Allows only one core process at a time. doWork() sets it and clears it after the process ends.
     */
    public static AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Tries the app data directory plus dirname first, and falls back to external storage plus
     * dirname when the first cannot be made a directory. The returned path ends with a separator.
     */
    public static String createWorkDir(Context c,String dirname) {
        String slash = File.separator;        String workdir = slash + dirname + slash;
        System.out.println("default-workdir:"+workdir);
        String packageLocation = c.getApplicationInfo().dataDir;
        File workDirectory = new File(packageLocation  + slash + workdir);
        try {
            workDirectory.mkdirs();
            if (!workDirectory.isDirectory()) {
                // mkdirs also returns false when the directory already exists, so success is
                // judged by isDirectory. A failure is turned into an exception to reach the
                // external-storage fallback.
                throw new Exception();
            }
            workdir = packageLocation  + slash + workdir;
        }
        catch (Exception e) {
            String sd = Environment.getExternalStorageDirectory().getPath();
            workDirectory = new File(sd + File.separator + workdir);

            try {
                workDirectory.mkdirs();
                if (!workDirectory.isDirectory()) {
                    throw new Exception();
                }
                workdir = sd + slash + workdir;
            }
            catch (Exception e2) {
            }
        }
        return workdir;
    }

    public DownloadWorker(Context c, WorkerParameters params) {
        super(c, params);
        manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    NotificationManager manager;


    @Override
    public final ListenableWorker.Result doWork() {

        // getAndSet tests and claims the flag in one atomic step. So when a second worker starts
        // while a core is running, it returns success at once without touching the flag or
        // launching anything.
        if (running.getAndSet(true)) {
                return ListenableWorker.Result.success();
        }

                Context ctx = getApplicationContext();

                // Mark the Worker as important
                String progress = ctx.getString(R.string.notification_title);
                String channelid = ctx.getString(R.string.notification_channel_id);
                ForegroundInfo foregroundInfo = createForegroundInfo(progress,channelid);
                // Requests foreground execution with the notification from createForegroundInfo,
                // so the long wait on the core runs as a foreground service.
                setForegroundAsync(foregroundInfo);

                //load config
                Process coreProcess = null;
                try {

                    String coreFile;

                    coreFile = "libcore_0_3_7_arm64.so";

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, which is the path exec launches below.
                    File coreBinary = getApplicationContext()
                            .getFileStreamPath(coreFile);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String workdir = prefs.getString("core-workdir",null);
                    // A stored directory is tried as given, then under external storage, then
                    // under the app data directory, then under an external_files root. The first
                    // that is a directory becomes workdir and is opened to all users for read,
                    // write and execute (ownerOnly false). If none matches, workdir keeps the
                    // stored string. An unset or empty value uses createWorkDir with Haircomb
                    // instead.
                    if (workdir != null && !workdir.equals("")) {
                        System.out.println("core-workdir:"+workdir);
                        File candidateDir = new File(workdir);
                        if (!candidateDir.isDirectory()) {
                            String sd = Environment.getExternalStorageDirectory().getPath();
                            String candidatePath = sd+ File.separator + workdir;
                            candidateDir = new File(candidatePath);


                            if (!candidateDir.isDirectory()) {
                                String packageLocation = getApplicationContext().getApplicationInfo().dataDir;
                                candidatePath = packageLocation  + File.separator + workdir;
                                candidateDir  = new File(candidatePath);
                                if (!candidateDir.isDirectory()) {
                                    String slash = File.separator;
                                    String externalFiles = "external_files";
                                    candidatePath = slash + externalFiles + slash + File.separator + workdir;
                                    candidateDir = new File(candidatePath);

                                    if (candidateDir.isDirectory()) {
                                        candidateDir.mkdirs();
                                        workdir = candidatePath;
                                        candidateDir.setExecutable(true, false);
                                        candidateDir.setReadable(true, false);
                                        candidateDir.setWritable(true, false);
                                    }
                                }
                                else {
                                    candidateDir.mkdirs();
                                    workdir = candidatePath;
                                    candidateDir.setExecutable(true, false);
                                    candidateDir.setReadable(true, false);
                                    candidateDir.setWritable(true, false);
                                }
                            }
                            else {
                                candidateDir.mkdirs();
                                workdir = candidatePath;
                                candidateDir.setExecutable(true, false);
                                candidateDir.setReadable(true, false);
                                candidateDir.setWritable(true, false);
                            }
                        }
                        else  {
                            candidateDir.mkdirs();
                            candidateDir.setExecutable(true,false);
                            candidateDir.setReadable(true, false);
                            candidateDir.setWritable(true,false);
                        }
                    }
                    else {
                        workdir = createWorkDir(getApplicationContext(),"Haircomb");
                    }

                    int pruneRam = 0;
                    {
                        // -1 marks a missing key, and any negative value leaves pruneRam at 0, so
                        // the config always carries a number; e.g. a stored 512 gives
                        // pruneRam=512.
                        int value = prefs.getInt("core-prune-ram", -1);
                        if (value >= 0) {
                            System.out.println("core-prune-ram:"+value);
                            pruneRam = value;
                        }
                    }

                    int maxStorage=0;
                    {
                        // Same rule as pruneRam: a missing or negative value leaves indexBytes at
                        // 0.
                        int maxStorageFromPrefs = prefs.getInt("core-index-bytes", -1);
                        if (maxStorageFromPrefs >= 0) {
                            System.out.println("core-index-bytes:"+maxStorageFromPrefs);
                            maxStorage = maxStorageFromPrefs;
                        }
                    }

                    boolean btcMode = false;
                    {
                        boolean onOrOff = prefs.getBoolean("testnet",false);
                        if (onOrOff) {btcMode = true;}
                    }

                    // Write the core's config file
                    try {
                        File configFile = new File(workdir +File.separator+"config.txt");
                        // With ownerOnly true the permission change applies to the owner only.
                        // These calls fail on a file that does not exist yet, hence the repeat
                        // after createNewFile.
                        configFile.setReadable(true,true);
                        configFile.setWritable(true,true);


                        if (!configFile.exists()) {
                            configFile.createNewFile();
                            configFile.setReadable(true,true);
                            configFile.setWritable(true,true);
                        }

                        // FileWriter without the append flag truncates, so each run rewrites
                        // config.txt completely, and Writer.append only adds to this new content.
                        // With defaults the file holds pruneRam=0 and indexBytes=0, plus
                        // btcmode=testnet when the testnet preference is on.
                        FileWriter localWriter = new FileWriter(configFile);

                        localWriter.append("pruneRam=" + pruneRam + "\n");
                        localWriter.append("indexBytes=" + maxStorage + "\n");
                        if (btcMode) {
                            localWriter.append("btcmode=testnet" + "\n");
                        }
                        localWriter.flush();
                        localWriter.close();
                    } catch (IOException exception) {
                        // A config failure is only logged; the core is still started with whatever
                        // config.txt already holds, if anything.
                        System.out.println("Error creating config:"+exception.toString());
                    }


                    // The empty environment array gives the process no inherited environment
                    // variables. It runs with workdir as its current directory, where config.txt
                    // was just written.
                    coreProcess = Runtime.getRuntime().exec(coreBinary.getAbsolutePath(), new String[] {}, new File(workdir +File.separator));

                    // Both output streams are drained on their own threads. Without this the
                    // child's pipe buffers could fill and block it, and waitFor would never
                    // return.
                    new Thread(
                            new StreamGobbler(coreProcess.getInputStream(), System.out)).start();

                    new Thread(
                            new StreamGobbler(coreProcess.getErrorStream(), System.err)).start();

                    // Blocks the worker thread until the core exits, so doWork lasts for the
                    // core's whole lifetime.
                    coreProcess.waitFor();

                    System.out.println("Ended core software");
                } catch (final InterruptedException e) {
                    // The work was stopped: the core ends with it, before the flag lets another start.
                    coreProcess.destroy();
                    e.printStackTrace();
                    System.out.println(e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println(e.toString());
                }

        //worker is done
        FragmentSecond.workPending.set(true);
        // Reached after a normal exit and after either caught exception. workPending is raised
        // before running is released.
        running.set(false);

                // Success is returned even when the core failed to start or was interrupted.
                return ListenableWorker.Result.success();
            }





    /**
     * Builds the foreground notification. On API 26 and later it registers the low-importance
     * combdownloader_channel and uses it instead of the channelid argument, which is used only on
     * older versions.
     */
    private ForegroundInfo createForegroundInfo(String progress,String channelid) {
        Context context = getApplicationContext();

        // This PendingIntent can be used to cancel the worker
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        String workSpecId = getId().toString();
        Intent cancelIntent = new Intent(workManager.getApplicationContext(), SystemForegroundService.class);
        cancelIntent.setAction("ACTION_CANCEL_WORK");
        cancelIntent.setData(Uri.parse(String.format("workspec://%s", workSpecId)));
        cancelIntent.putExtra("KEY_WORKSPEC_ID", workSpecId);
        PendingIntent intent = PendingIntent.getService(workManager.getApplicationContext(), 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String localChannelId = channelid;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            synchronized (this) {
                String appname = "combdownloader";

                String CHANNEL_ID = "combdownloader_channel";
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, appname, importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.BLUE);
                // Registering an existing channel ID again does not create a second channel, so
                // this can run on every call.
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                }
                localChannelId = CHANNEL_ID;
            }
        }



        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), localChannelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_coreicon);
        // Title is capped at 5120 characters
        notificationBuilder.setContentTitle(progress);

        Notification notification = notificationBuilder.build();
        // Notification ID 1 is fixed, so every run reuses and replaces the same notification.
        return new ForegroundInfo(1, notification);
    }
}
