package ru.pelvaFen.wallpapers.evernote;

import android.util.Log;

import com.evernote.android.job.Job;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.wallpapers.auto.controller.WallController;

/**
 * Runs on the job scheduler's thread; each run reschedules itself while auto wallpaper stays
 * enabled.
 */
public class AutowallSyncJob extends Job {

    public static final String TAG = "job_demo_tag";
    public static final String TAG_JOB = "AutowallSyncJob";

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
     * Only logs the delay in milliseconds (time 5 logs 5000); nothing is scheduled here.
     */
    public static void scheduleJob(long time) {
        Log.i(TAG_JOB, "---start scheduleJob time: " + time * 1000);
    }

    public static void scheduleJob() {
        Log.i(TAG_JOB, "---start scheduleJob");
        scheduleJob(1);
    }

    /**
     * Only logs; no pending job is cancelled here.
     */
    public static void cancelJob() {
        Log.e(TAG_JOB, "---cancelJob");
    }


}
