package com.milavio.logic;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.services.SilentBackupJob;
import com.milavio.thread.JsonUploader;
import com.milavio.utils.AnalyticsUtilsNew;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads backups to the app's server, keeps the server's counters, and schedules the silent
 * backup job.
 */
public class UploadLogic {

    private static final int SECONDS_IN_DAY = 24 * 60 * 60;
    private static final String SERVER_BACKUPS_COUNT_KEY = "server_backups_count";

    private static UploadLogic instance = null;

    public interface OnUploadListener {
        void onUploadFinished(boolean success);
    }

    public static UploadLogic getInstance() {
        if (instance == null) {
            instance = new UploadLogic();
        }
        return instance;
    }

    /**
     * Backs up all contacts, uploads the backup and deletes its local copy.
     */
    public boolean startInitialBackup(Context context) {
        BackupLogic backupLogic = BackupLogic.getInstance();
        BackupMetaData metaData = backupLogic.backupAllContacts(context, BackupLogic.BACKUP_TYPE_SILENT, null);
        if (metaData == null) {
            return false;
        }
        boolean success = uploadBackup(context, metaData, null);
        backupLogic.deleteBackupInternalStorage(metaData.getBackupDateMillis());
        return success;
    }

    /**
     * Sends the stored backup with the user's token. A failure is reported to analytics with the
     * stage it failed at.
     */
    public boolean uploadBackup(Context context, BackupMetaData metaData, OnUploadListener listener) {
        boolean success = false;
        try {
            Request request = JsonUploader.newAppRequest(UrlUtils.getUploadBackupUrl())
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                            BackupLogic.getInstance().getBackupFile(metaData.getBackupDateMillis())))
                    .build();

            Response response = new OkHttpClient().newCall(request).execute();
            JSONObject responseJson = new JSONObject(response.body().string());
            success = responseJson.getBoolean("success");
            if (success) {
                FilesUtils.saveToPreferences(SERVER_BACKUPS_COUNT_KEY, String.valueOf(responseJson.getInt("backups_count")));
            } else {
                AnalyticsUtilsNew.errorUploadBackupFail(context, "server", responseJson.optString("message"));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            AnalyticsUtilsNew.errorUploadBackupFail(context, "upload", e.getMessage());
        }

        if (listener != null) {
            listener.onUploadFinished(success);
        }
        return success;
    }

    public void resetServerCounters() {
        FilesUtils.saveToPreferences(SERVER_BACKUPS_COUNT_KEY, "0");
    }

    /**
     * Schedules the daily recurring run, and with runNow a single run right away as well.
     */
    public void scheduleSilentBackupJob(Context context, boolean runNow) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        if (runNow) {
            dispatcher.mustSchedule(createJob(dispatcher, SilentBackupJob.TAG_SINGLE_RUN, 0, 60));
        }
        dispatcher.mustSchedule(createJob(dispatcher, SilentBackupJob.TAG_RECURRING_RUN, SECONDS_IN_DAY, SECONDS_IN_DAY + 60 * 60));
    }

    private Job createJob(FirebaseJobDispatcher dispatcher, String tag, int windowStart, int windowEnd) {
        return dispatcher.newJobBuilder()
                .setService(SilentBackupJob.class)
                .setTag(tag)
                .setTrigger(Trigger.executionWindow(windowStart, windowEnd))
                .build();
    }

    public void cancelSilentBackupJob(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.cancel(SilentBackupJob.TAG_SINGLE_RUN);
        dispatcher.cancel(SilentBackupJob.TAG_RECURRING_RUN);
    }
}
