/*
 * Drives the auto-backup broadcast receiver end to end under Robolectric. Each test registers a
 * fresh user, fills a test contacts provider with two contacts and their versions, grants the
 * contacts permissions and marks auto backup as subscribed, then sends the AUTO_BACKUP action to
 * this package. The receiver's work is judged by the backups stored on the server, the per-contact
 * version map saved through FilesUtils, the server_backups_count preference and the Firebase
 * Analytics log. A repeated broadcast uploads nothing until a contact's version changes, and a
 * failed upload saves no versions.
 */
package com.milavio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.milavio.TestContactsProvider;
import com.milavio.TestSupport;
import com.milavio.data.SimplerUser;
import com.milavio.logic.LoginLogic;
import com.milavio.server.AppServer;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupReceiverTest {

    private Context context;
    private AppServer server;
    private TestContactsProvider contacts;
    private String email;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        TestSupport.runAsyncTasksInline();
        contacts = Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
        // After the id and name come the contact's version (3 and 5 here), phone and email. The
        // versions are what end up in the saved map.
        contacts.addContact(1, "Ada Lovelace", 3, "+44 20 7946 0001", "ada@example.com");
        contacts.addContact(2, "Alan Turing", 5, "+44 20 7946 0002", "alan@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.PERMISSIONS_CONTACTS);
        // The subscription flag is stored as the string "true"; the second test sets it to "false"
        // to stop uploads.
        FilesUtils.saveToPreferences("auto_backup_subscribed", "true");
        LoginLogic.getInstance().killLogic();
        email = "backup." + UUID.randomUUID() + "@example.com";
        // The registered user is logged in with a token, which the second test replaces to make
        // the upload fail.
        assertNull(LoginLogic.getInstance().registerUser(context, new SimplerUser(context, "Ada", email, 0, email), "secret1"));
    }

    /**
     * setPackage limits delivery to this app. Idling the main looper lets the receiver run before
     * any assertion.
     */
    private void broadcast() {
        context.sendBroadcast(new Intent("com.milavio.action.AUTO_BACKUP").setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void changedContactsAreBackedUpOnceUntilTheyChangeAgain() throws Exception {
        broadcast();

        assertEquals(1, server.getBackups(email).size());
        JSONObject backup = new JSONObject(server.getBackups(email).get(0));
        JSONObject ada = backup.getJSONArray("contacts").getJSONObject(0);
        assertEquals("Ada Lovelace", ada.getString("name"));
        assertEquals("+44 20 7946 0001", ada.getJSONArray("phones").getString(0));
        assertEquals("ada@example.com", ada.getJSONArray("emails").getString(0));
        assertEquals(2, backup.getJSONArray("contacts").length());
        // The saved map holds each contact id against its version: 1 maps to 3 and 2 maps to 5.
        HashMap<Long, Integer> sums = new HashMap<>();
        sums.put(1L, 3);
        sums.put(2L, 5);
        assertEquals(sums, FilesUtils.loadAutoBackupVersionsMap());
        assertEquals("1", FilesUtils.getStringFromPreferences("server_backups_count", null));
        // The backups folder under files is empty or absent afterwards, so no backup file is left
        // behind after the upload.
        String[] left = new File(context.getFilesDir(), "backups").list();
        assertEquals(0, left == null ? 0 : left.length);

        // With the versions unchanged, a second broadcast uploads nothing.
        broadcast();
        assertEquals(1, server.getBackups(email).size());

        // Raising contact 2's version from 5 to 6 brings exactly one more backup.
        contacts.setVersion(2, 6);
        broadcast();
        assertEquals(2, server.getBackups(email).size());
    }

    @Test
    public void aFailedUploadKeepsTheOldSumsAndIsReported() {
        // With the subscription off, the broadcast uploads nothing.
        FilesUtils.saveToPreferences("auto_backup_subscribed", "false");
        broadcast();
        assertEquals(0, server.getBackups(email).size());

        FilesUtils.saveToPreferences("auto_backup_subscribed", "true");
        // The server rejects this token, which makes the upload fail.
        LoginLogic.getInstance().getUser().setToken("expired-token");
        // Counting the events first lets the checks below find the event this broadcast logs at
        // index logged.
        int logged = FirebaseAnalytics.getInstance(context).getLoggedEvents().size();
        broadcast();

        assertEquals(0, server.getBackups(email).size());
        // No version map is saved after a failed upload, so no contact is recorded as backed up.
        assertNull(FilesUtils.loadAutoBackupVersionsMap());
        assertEquals("error_upload_backup_fail", FirebaseAnalytics.getInstance(context).getLoggedEvents().get(logged).first);
        assertEquals("Invalid token", FirebaseAnalytics.getInstance(context).getLoggedEvents().get(logged).second.getString("errorMessage"));
    }
}
