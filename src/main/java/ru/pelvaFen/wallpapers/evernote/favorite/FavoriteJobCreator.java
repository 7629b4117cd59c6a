package ru.pelvaFen.wallpapers.evernote.favorite;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

import ru.pelvaFen.wallpapers.evernote.AutowallSyncJob;

/**
 * Maps the android-job tags this app schedules to their jobs; registered in FonApplication.
 */
public class FavoriteJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            // The tag FavoriteJob schedules with is the constant FavoriteJob.JOB_TAG
            // ("favorite_job"), not FavoriteJob.TAG.
            case FavoriteJob.JOB_TAG:
                return new FavoriteJob();
            // This creator builds both jobs, so the two tags must never be equal.
            case AutowallSyncJob.JOB_TAG:
                return new AutowallSyncJob();
            default:
                // A null return tells android-job that this creator has no job for the tag.
                return null;
        }
    }
}
