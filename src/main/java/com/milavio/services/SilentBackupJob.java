package com.milavio.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.orhanobut.logger.Logger;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.UploadLogic;
import com.milavio.utils.PermissionUtils;

/**
 * Job that uploads a backup silently, once for TAG_SINGLE_RUN or repeatedly for TAG_RECURRING_RUN.
 */
public class SilentBackupJob extends JobService {

    public static final String TAG_SINGLE_RUN = "tag_single_run";
    public static final String TAG_RECURRING_RUN = "tag_recurring_run";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        // onStartJob runs on the main thread, so the backup runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                performBackup(jobParameters);
            }
        }).start();

        // True means work is still running; jobFinished is called when it ends.
        return true;
    }

    private void performBackup(JobParameters jobParameters) {

        // back up only if the user is logged in, opted in to upload backups and has contacts permissions
        if(LoginLogic.getInstance().isUserLoggedIn() && OptOutLogic.getInstance().readOptInPref()
                && PermissionUtils.hasContactsPermissions(this)) {
            boolean success = UploadLogic.getInstance().startInitialBackup(this);
            Logger.i("silent backup success: " + success);
        }

        // call backup done
        jobFinished(jobParameters, false);

        // if it's a recurring job, we need to schedule again
        if(SilentBackupJob.TAG_RECURRING_RUN.equals(jobParameters.getTag())) {
            // Rescheduled after every recurring run, even when the checks above skipped the
            // backup.
            UploadLogic.getInstance().scheduleSilentBackupJob(this, false);
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False: a job stopped midway is not retried.
        return false;
    }
}
