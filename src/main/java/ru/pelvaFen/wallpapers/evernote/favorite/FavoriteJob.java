/*
 * Schedules a single android-job run with any network required; the run calls
 * FavoriteSyncController.sync and returns SUCCESS whatever the sync did.
 */
package ru.pelvaFen.wallpapers.evernote.favorite;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

public class FavoriteJob extends Job {

    public static final String JOB_TAG = "favorite_job";
    public static final String TAG = "TAG_JOB_FAVS";

    /**
     * The window start and end are both INTERVAL times 1000, so 1 runs in exactly 1000 ms; the two
     * caught scheduling errors are dropped.
     */
    public static void scheduleJob(long INTERVAL) { //INTERVAL time in seconds
        try {
            JobRequest.Builder jobSyncFav = new JobRequest.Builder(JOB_TAG).setExecutionWindow(INTERVAL * 1000, INTERVAL * 1000)
                    .setRequiredNetworkType(JobRequest.NetworkType.ANY);
            jobSyncFav.build().schedule();
        } catch (IllegalStateException ignored) {

        } catch (NullPointerException ignored) {

        }
    }

    public static void start() {
        scheduleJob(1); /*for example in 1 sec*/
    }


    @Override
    protected Result onRunJob(Params params) {

        (new FavoriteSyncController()).sync();

        return Result.SUCCESS;
    }
}
