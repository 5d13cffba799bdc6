package com.milavio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.orhanobut.logger.Logger;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.QueryLogic;
import com.milavio.logic.UploadLogic;
import com.milavio.utils.DebugUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs an auto backup only when the stored per-contact version sums differ from the current ones,
 * then stores the new sums after a successful upload.
 */
public class AutoBackupReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(final Context context, Intent intent) {

        Logger.w("-- AutoBackupReceiver onReceive: " + DebugUtils.getThreadSignature());

        // check if user is subscribed for auto backup, return if not
        if(!BackupLogic.getInstance().isSubscribedAutoBackup()) return;

        // check if user is logged in, return if not
        if(!LoginLogic.getInstance().isUserLoggedIn()) return;

        // check if the app has permissions to read the contacts, return if not
        if(!PermissionUtils.hasContactsPermissions(context)) return;

        // all conditions have been passed - reactive auto backup should run
        final PendingResult pendingResult = goAsync();
        new AsyncTask<Void, Void, Void>(){
            // onReceive runs on the main thread, so the contact queries, backup and upload run in
            // this background task. The broadcast stays pending until they end, so the process
            // is not taken for idle meanwhile.
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    runAutoBackup(context);
                } finally {
                    pendingResult.finish();
                }
                return null;
            }
        }.execute();
    }

    private void runAutoBackup(Context context){

        // the contact versions map saved after the last successful auto backup
        HashMap<Long, Integer> contactVersionsMap = loadSavedVersionsMap();

        // load raw contacts and save them in a map of {contactId, versionSum}
        HashMap<Long, Integer> startingVersionSumsMap = queryRawContactVersions(context);

        // if the saved map is different than the new map, we know that there are new versions and
        // we know that there's at least one contact that needs to be backed up.
        if(!mapsEqual(contactVersionsMap, startingVersionSumsMap)){
            Logger.d("-- AutoBackupReceiver running auto backup");

            // ########################################################################################
            // maps are not equal - there are changes in at least one contact - start auto backup flow!
            // ########################################################################################

            BackupLogic backupLogic = BackupLogic.getInstance();
            // A null result ends the run without saving the map, so the next broadcast compares
            // against the old map and tries again.
            BackupMetaData metaData = backupLogic.backupAllContacts(context, 3, null);
            if(metaData == null) return;

            // on a successful upload, the new versions map is saved for the next comparison
            if (UploadLogic.getInstance().uploadBackup(context, metaData, null)){
                // The saved map is the one taken before the backup, so contacts edited during the
                // backup still differ next time. A failed upload keeps the old map, so the backup
                // is repeated on the next broadcast.
                FilesUtils.saveAutoBackupVersionsMap(startingVersionSumsMap);
            }

            // this should be always called after metaData is created
            backupLogic.deleteBackupInternalStorage(metaData.getBackupDateMillis());

        }else{
            Logger.e("-- AutoBackupReceiver version maps are the same");
        }
    }

    /**
     * returns HashSet of contact ids for backup. ids in hash set should be unique and not repeat (like ContactsMap contact_ids
     * with multiple columns)
     */
    @SuppressWarnings("ConstantConditions")
    private HashSet<Long> queryContactIds(Context context){

        HashSet<Long> contactIdsToBackup = new HashSet<>();
        Cursor cursor = null;

        try {

            cursor = QueryLogic.getInstance().getAllContactsMapCursor(context);
            while (cursor.moveToNext()){
                // Column 0 is taken as the contact id; repeated ids collapse into one entry of the
                // set.
                contactIdsToBackup.add(cursor.getLong(0));
            }

        } catch (Exception e) {
            // On failure the ids collected so far are returned; an empty set makes every raw
            // contact skipped in queryRawContactVersions.
            e.printStackTrace();
        }finally {
            if(cursor != null) cursor.close();
        }

        return contactIdsToBackup;
    }

    /**
     * loads contact IDs for backup. retrieves all raw contacts which have contact id that matches the contacts to backup,
     * and creates a new map of <contactId, version>
     */
    private HashMap<Long, Integer> queryRawContactVersions(Context context){

        HashSet<Long> contactIdsToBackup = queryContactIds(context);
        // Example: a contact with raw contacts at versions 3 and 5 maps to 8.
        HashMap<Long, Integer> contactVersionsMap = new HashMap<>(); // sum of raw contact versions for each contact
        Cursor cursor = null;

        try {

            Uri uri = ContactsContract.RawContacts.CONTENT_URI;
            String[] projection = {
                    ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.VERSION
            };
            String order = ContactsContract.RawContacts.SORT_KEY_PRIMARY;


            cursor = context.getContentResolver().query(uri, projection, null, null, order);

            while (cursor.moveToNext()){

                long id = cursor.getLong(0);
                // Raw contacts whose contact id is not in the set never enter the map, so they
                // never trigger a backup.
                if(!contactIdsToBackup.contains(id)) continue;

                int version = cursor.getInt(1);

                // if map already includes a version for this id, we add the second version to the first (version sum)
                if(contactVersionsMap.containsKey(id)) version += contactVersionsMap.get(id);

                contactVersionsMap.put(id, version);
            }

        } catch (Exception e) {
            // On failure the sums collected so far are returned and compared as they are.
            e.printStackTrace();
        }finally {
            if(cursor != null) cursor.close();
        }

        return contactVersionsMap;
    }

    /**
     * compares two hash maps of <Long, Integer> type and returns true if the maps are both not null and hold
     * the same keys with equal values. returns false otherwise
     */
    public boolean mapsEqual(HashMap<Long, Integer> map1, HashMap<Long, Integer> map2){

        // A null saved map counts as unequal, so a run with no stored map always backs up.
        if(map1 == null) return false;
        if(map2 == null) return false;

        // check for every key in map1 that there's a valid value of the same key in map2
        for(Long id : map1.keySet()){
            // Checking both directions is needed: a contact present in only one map, added or
            // deleted, makes the maps unequal.
            if(map2.containsKey(id) && map1.get(id).equals(map2.get(id))) continue;
            return false;
        }

        // check for every key in map2 that there's a valid value of the same key in map1
        for(Long id : map2.keySet()){
            if(map1.containsKey(id) && map2.get(id).equals(map1.get(id))) continue;
            return false;
        }

        return true;
    }

    /**
     * reads the saved version map
     */
    private HashMap<Long, Integer> loadSavedVersionsMap() {

        Object obj = FilesUtils.loadAutoBackupVersionsMap();
        // A null result here is passed on and treated by mapsEqual as a change.
        if(obj == null) return null;

        else return (HashMap<Long, Integer>) obj;
    }
}
