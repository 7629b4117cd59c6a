package ru.pelvaFen.wallpapers.evernote;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.wallpapers.auto.controller.WallController;

/**
 * Runs on the job scheduler's thread; each run reschedules itself while auto wallpaper stays
 * enabled.
 */
public class AutowallSyncJob extends Job {

    public static final String JOB_TAG = "job_demo_tag";
    public static final String LOG_TAG = "AutowallSyncJob";

    @Override
    protected Result onRunJob(Params params) {
        changeWall();
        return Result.SUCCESS;
    }

    private void changeWall() {
        final FonApplication app = FonApplication.getInstance();
        WallController wctr = new WallController(app);
        // Seconds until the next change; 0 means retry straight away.
        long time = 0;
        boolean started = false;
        try {
            if (wctr.isEnabledAutoWall){
                wctr.start(false);
                time = wctr.getTime();
                started = true;
            }else{
                cancelJob();
            }
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            // when the wallpaper was not changed, retry right away if auto wall is still on
            if (!started && wctr.isEnabledAutoWall){
                scheduleJob(0);
                return;
            }
        }
        if (started && wctr.isEnabledAutoWall){
            scheduleJob(time);
        }
    }

    /**
     * Schedules one run in time seconds (time 5 runs in 5000 ms); android-job needs a start above
     * 0, so 0 runs in one second. Before JobManager.create nothing is scheduled.
     */
    public static void scheduleJob(long time) {
        Log.i(LOG_TAG, "---start scheduleJob time: " + time * 1000);
        try {
            long ms = Math.max(1, time) * 1000;
            new JobRequest.Builder(JOB_TAG).setExecutionWindow(ms, ms).build().schedule();
        } catch (IllegalStateException ignored) {
        }
    }

    public static void scheduleJob() {
        Log.i(LOG_TAG, "---start scheduleJob");
        scheduleJob(1);
    }

    /**
     * Cancels the pending run, if any; does nothing before JobManager.create.
     */
    public static void cancelJob() {
        Log.e(LOG_TAG, "---cancelJob");
        try {
            JobManager.instance().cancelAllForTag(JOB_TAG);
        } catch (IllegalStateException ignored) {
        }
    }


}
