package com.milavio.data.backup;

/**
 * Describes one backup: its date names it in internal storage.
 */
public class BackupMetaData {

    private final long backupDateMillis;

    public BackupMetaData(long backupDateMillis) {
        this.backupDateMillis = backupDateMillis;
    }

    public long getBackupDateMillis() {
        return backupDateMillis;
    }
}
