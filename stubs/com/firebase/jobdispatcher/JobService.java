// Stand-in for Firebase JobDispatcher (not served here): the service that the dispatcher starts for a job.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /**
     * True while work goes on after returning; jobFinished then ends the job.
     */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
