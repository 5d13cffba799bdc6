package com.milavio.logic;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.milavio.application.SimplerApplication;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.utils.FilesUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * Backs up the device's contacts (name, phones, emails) as a JSON file in the app's internal
 * storage, named by the backup's date.
 */
public class BackupLogic {

    /**
     * The type of the silent job's backups; the auto backup receiver's are 3.
     */
    public static final int BACKUP_TYPE_SILENT = 2;

    private static BackupLogic instance = null;

    public interface OnBackupProgressListener {
        void onBackupProgress(int done, int total);
    }

    public static BackupLogic getInstance() {
        if (instance == null) {
            instance = new BackupLogic();
        }
        return instance;
    }

    public boolean isSubscribedAutoBackup() {
        return Boolean.parseBoolean(FilesUtils.getStringFromPreferences("auto_backup_subscribed", "false"));
    }

    /**
     * Null when the contacts could not be read or the file not written.
     */
    public BackupMetaData backupAllContacts(Context context, int backupType, OnBackupProgressListener listener) {
        LinkedHashMap<Long, JSONObject> contacts = new LinkedHashMap<>();
        try (Cursor cursor = QueryLogic.getInstance().getAllContactsMapCursor(context)) {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                JSONObject contact = contacts.get(contactId);
                if (contact == null) {
                    contact = new JSONObject()
                            .put("name", cursor.getString(3))
                            .put("phones", new JSONArray())
                            .put("emails", new JSONArray());
                    contacts.put(contactId, contact);
                }
                String mimeType = cursor.getString(1);
                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getJSONArray("phones").put(cursor.getString(2));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getJSONArray("emails").put(cursor.getString(2));
                }
            }

            JSONArray contactsArray = new JSONArray();
            for (JSONObject contact : contacts.values()) {
                contactsArray.put(contact);
                if (listener != null) {
                    listener.onBackupProgress(contactsArray.length(), contacts.size());
                }
            }

            long backupDateMillis = System.currentTimeMillis();
            JSONObject backup = new JSONObject()
                    .put("date", backupDateMillis)
                    .put("type", backupType)
                    .put("contacts", contactsArray);
            File file = getBackupFile(backupDateMillis);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(backup.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new BackupMetaData(backupDateMillis);
        } catch (JSONException | IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public File getBackupFile(long backupDateMillis) {
        return new File(new File(SimplerApplication.getContext().getFilesDir(), "backups"), backupDateMillis + ".json");
    }

    public void deleteBackupInternalStorage(long backupDateMillis) {
        getBackupFile(backupDateMillis).delete();
    }
}
