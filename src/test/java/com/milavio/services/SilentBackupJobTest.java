/*
 * Runs SilentBackupJob by hand as the job dispatcher would, against a one-contact provider with
 * the contacts permissions granted. setUp clears the logged-in user and cancels the silent backup
 * jobs through UploadLogic, so each test schedules its own. runScheduledJob takes the scheduled
 * Job by tag, cancels the recurring entry, starts the job and waits until the recurring job is
 * scheduled again. The first test checks that a logged-in user's contacts reach the server; the
 * second checks that a logged-out run uploads nothing and that a single run does not schedule the
 * recurring job again.
 */
package com.milavio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.ContactsContract;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.milavio.TestContactsProvider;
import com.milavio.TestSupport;
import com.milavio.data.SimplerUser;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.UploadLogic;
import com.milavio.server.AppServer;
import com.milavio.utils.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SilentBackupJobTest {

    private Context context;
    private AppServer server;
    private SilentBackupJob service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        TestSupport.runAsyncTasksInline();
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY)
                .addContact(7, "Grace Hopper", 1, "+1 202 555 0107", "grace@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.PERMISSIONS_CONTACTS);
        LoginLogic.getInstance().killLogic();
        UploadLogic.getInstance().cancelSilentBackupJob(context);
        // Creating the service through Robolectric gives it a context, so onStartJob can be called
        // on it directly.
        service = Robolectric.buildService(SilentBackupJob.class).create().get();
    }

    /** Starts the scheduled job as the dispatcher would, and waits for the recurring run to be scheduled again. */
    private void runScheduledJob(String tag) throws Exception {
        Job job = FirebaseJobDispatcher.getScheduledJobs().get(tag);
        assertEquals(SilentBackupJob.class, job.getService());
        // Removing the recurring entry first makes its reappearance proof that this run scheduled
        // it again.
        new FirebaseJobDispatcher(null).cancel(SilentBackupJob.TAG_RECURRING_RUN);
        // onStartJob returns true because the work goes on in the background, which is why the
        // helper then waits.
        assertTrue(service.onStartJob(job));
        TestSupport.await(() -> FirebaseJobDispatcher.getScheduledJobs().containsKey(SilentBackupJob.TAG_RECURRING_RUN));
    }

    @Test
    public void recurringRunUploadsForALoggedInOptedInUserAndSchedulesItselfAgain() throws Exception {
        String email = "silent." + UUID.randomUUID() + "@example.com";
        assertNull(LoginLogic.getInstance().registerUser(context, new SimplerUser(context, "Grace", email, 0, email), "secret1"));
        // With false only the recurring job is needed here; the next test passes true and then
        // also finds a single-run job scheduled.
        UploadLogic.getInstance().scheduleSilentBackupJob(context, false);

        runScheduledJob(SilentBackupJob.TAG_RECURRING_RUN);

        assertEquals(1, server.getBackups(email).size());
        // The uploaded backup contains the provider's contact name.
        assertTrue(server.getBackups(email).get(0).contains("Grace Hopper"));
    }

    @Test
    public void loggedOutUserUploadsNothingAndASingleRunIsNotRescheduled() throws Exception {
        int logged = FirebaseAnalytics.getInstance(context).getLoggedEvents().size();
        // With nobody logged in, the run still schedules the recurring job again; the unchanged
        // event count below shows that no upload was tried.
        UploadLogic.getInstance().scheduleSilentBackupJob(context, true);
        runScheduledJob(SilentBackupJob.TAG_RECURRING_RUN);
        // No upload was tried: an upload without a token would have been refused and reported.
        assertEquals(logged, FirebaseAnalytics.getInstance(context).getLoggedEvents().size());

        // Clears the recurring job scheduled by the first run, so any scheduling by the single run
        // would be visible.
        new FirebaseJobDispatcher(null).cancel(SilentBackupJob.TAG_RECURRING_RUN);
        Job single = FirebaseJobDispatcher.getScheduledJobs().get(SilentBackupJob.TAG_SINGLE_RUN);
        assertTrue(service.onStartJob(single));
        // There is no condition to wait on here, so a fixed half-second sleep gives the background
        // work time to finish before the check.
        Thread.sleep(500);
        assertFalse(FirebaseJobDispatcher.getScheduledJobs().containsKey(SilentBackupJob.TAG_RECURRING_RUN));
    }
}
