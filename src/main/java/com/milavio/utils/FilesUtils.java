/*
 * Persists the user object and a Long-to-Integer map with Java serialization in the app's files
 * directory, and reads and writes string preferences in the default shared preferences. Each
 * public file method picks a fixed file name and goes through saveObject or loadObject, which
 * share one class-wide lock, so a load never overlaps a save made through this class. The Context
 * comes from the application, so callers pass none.
 */
package com.milavio.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.milavio.application.SimplerApplication;
import com.milavio.data.SimplerUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The app's files in its private storage, and its preferences.
 */
public class FilesUtils {

    private static final String USER_FILE = "simpler_user.dat";
    private static final String AUTO_BACKUP_VERSIONS_FILE = "auto_backup_versions.dat";

    /**
     * A null user deletes the file.
     */
    public static void saveSimplerUser(SimplerUser user) {
        saveObject(USER_FILE, user);
    }

    /**
     * Returns Object, so the caller casts it to SimplerUser; null means no saved user or a file
     * that could not be read.
     */
    public static Object loadSimplerUserFromFile() {
        return loadObject(USER_FILE);
    }

    public static void saveAutoBackupVersionsMap(HashMap<Long, Integer> versionsMap) {
        saveObject(AUTO_BACKUP_VERSIONS_FILE, versionsMap);
    }

    public static Object loadAutoBackupVersionsMap() {
        return loadObject(AUTO_BACKUP_VERSIONS_FILE);
    }

    public static String getStringFromPreferences(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(key, defaultValue);
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    public static void saveToPreferences(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(key, value).apply();
    }

    private static synchronized void saveObject(String fileName, Object object) {
        File file = new File(getContext().getFilesDir(), fileName);
        // Null is the delete signal; a missing file just makes delete return false.
        if (object == null) {
            file.delete();
            return;
        }
        // FileOutputStream truncates an existing file, so each save replaces the previous content
        // rather than adding to it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    private static synchronized Object loadObject(String fileName) {
        File file = new File(getContext().getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Context getContext() {
        return SimplerApplication.getContext();
    }
}
