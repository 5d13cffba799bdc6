// Stand-in for Firebase JobDispatcher (not served here): keeps the scheduled jobs by tag, so that
// they can be read back and started; a job scheduled again under its tag replaces the earlier one.
package com.firebase.jobdispatcher;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseJobDispatcher {

    private static final Map<String, Job> scheduledJobs = new LinkedHashMap<>();

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        synchronized (scheduledJobs) {
            scheduledJobs.put(job.getTag(), job);
        }
    }

    public void cancel(String tag) {
        synchronized (scheduledJobs) {
            scheduledJobs.remove(tag);
        }
    }

    public static Map<String, Job> getScheduledJobs() {
        synchronized (scheduledJobs) {
            return new LinkedHashMap<>(scheduledJobs);
        }
    }
}
