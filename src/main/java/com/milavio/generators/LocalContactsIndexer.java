/*
 * Keeps a search index of AlgoContact entries in step with the device's aggregated contacts,
 * rebuilding only contacts whose data changed. index() first loads two version maps: the summed
 * raw-contact versions from the provider, and the versions stored in already published entries. It
 * then reads the contact list and rebuilds each contact whose versions differ, keeping the rebuilt
 * ones in contactsById. Later passes over phone, email, organization, note and postal rows enrich
 * only those contacts, and each pass ends with publishChanges. Finally, published local entries
 * whose ids no longer appear in the contact list are removed.
 */
package com.milavio.generators;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.algolia.search.Index;
import com.milavio.data.contact.AlgoContact;
import com.milavio.logic.IndexLogic;
import com.milavio.logic.QueryLogic;
import com.milavio.utils.T9Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LocalContactsIndexer {

    private Context context;
    private Index<AlgoContact> entryIndex;
    /**
     * Holds only contacts rebuilt in the current run; the detail passes look rows up here and skip
     * any contact that is absent.
     */
    private HashMap<Long, AlgoContact> contactsById;
    /**
     * Every contact id read from the contact list, changed or not, so removeStaleEntries can tell
     * a deleted contact from one that was merely skipped as unchanged.
     */
    private HashSet<Long> seenIds;
    /**
     * Contact id mapped to the sum of its raw contacts' versions.
     */
    private HashMap<Long, Integer> rawVersions;
    /**
     * Contact id mapped to the dbVersion stored in its published entry.
     */
    private HashMap<Long, Integer> publishedVersions;

    /**
     * All state is reset here, and both version maps must be loaded before indexContacts, because
     * isVersionUnchanged reads them for every row.
     */
    public void index(Context context, Index<AlgoContact> entryIndex) {
        this.context = context;
        this.entryIndex = entryIndex;
        contactsById = new HashMap<>();
        seenIds = new HashSet<>();
        rawVersions = loadRawContactVersions();
        publishedVersions = loadPublishedVersions();
        // Detail passes run only when at least one contact was rebuilt, because they only touch
        // contacts held in contactsById. Stale removal runs unless the contacts read failed (-1),
        // as seenIds then misses contacts that still exist.
        int count = indexContacts();
        if (count > 0) {
            indexPhones();
            indexEmails();
            indexJobTitles();
            indexNotes();
            indexAddresses();
        }
        if (count >= 0) {
            removeStaleEntries();
        }
    }

    /**
     * Returns how many contacts were rebuilt, 0 when none changed, or -1 if any exception occurs.
     * Columns are read by position (0 id, 2 name, 7 null-checked for the photo flag, 9 times
     * contacted), so the cursor from QueryLogic must keep that column order.
     */
    private int indexContacts() {
        Cursor cursor = null;
        try {
            int count = 0;
            cursor = QueryLogic.getInstance().getContactsListFragmentCursor(context, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Recorded before the unchanged check so skipped contacts still count as present.
                seenIds.add(id);
                if (isVersionUnchanged(id)) continue;
                String name = cursor.getString(2);
                boolean hasPhoto = cursor.getString(7) != null;
                int timesContacted = cursor.getInt(9);
                AlgoContact algoContact = new AlgoContact();
                // Never null here, because isVersionUnchanged returns true for ids missing from
                // rawVersions. Storing the sum lets the next run compare against it.
                algoContact.setDbVersion(rawVersions.get(id));
                algoContact.setDisplayName(name);
                algoContact.setTimesContacted(timesContacted);
                algoContact.setHasPhoto(hasPhoto);
                algoContact.setT9Name(T9Utils.getT9Name(name));
                String contactIdStr = String.valueOf(id);
                algoContact.setId(contactIdStr);
                algoContact.addTag(contactIdStr);
                algoContact.addTag(IndexLogic.SEARCH_TAG_ALL_CONTACTS);
                algoContact.addTag(IndexLogic.SEARCH_TAG_LOCAL_CONTACTS);
                // A fresh AlgoContact starts without phones, emails, job title, notes or
                // addresses; the detail passes below add them.
                entryIndex.setEntry(algoContact);
                contactsById.put(id, algoContact);
                count++;
            }
            // Published once after the whole loop; an exception inside the loop skips this and
            // returns -1.
            entryIndex.publishChanges();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads every phone data row and adds one number per row, so a contact with three numbers gets
     * three addPhone and setEntry calls. Exceptions are printed and swallowed, so the following
     * passes still run.
     */
    private void indexPhones() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                AlgoContact contact = contactsById.get(contactId);
                // Rows for unchanged contacts are skipped because their published entry was not
                // rebuilt in this run.
                if (contact == null) {
                    continue;
                }
                String phone = cursor.getString(1);
                contact.addPhone(phone);
                entryIndex.setEntry(contact);
            }
            entryIndex.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as indexPhones, for email rows: one addEmail per row, and failures are printed
     * but do not stop later passes.
     */
    private void indexEmails() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                AlgoContact contact = contactsById.get(contactId);
                if (contact == null) {
                    continue;
                }
                String email = cursor.getString(1);
                contact.addEmail(email);
                entryIndex.setEntry(contact);
            }
            entryIndex.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void indexJobTitles() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Organization.CONTACT_ID, ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Organization.TITLE};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                AlgoContact contact = contactsById.get(contactId);
                if (contact == null) {
                    continue;
                }
                String company = cursor.getString(1);
                String title = cursor.getString(2);
                // A null or empty company or title counts as absent.
                boolean hasCompany = company != null && !company.isEmpty();
                boolean hasTitle = title != null && !title.isEmpty();
                String jobTitle;
                // Title T with company C gives "T, C", a title alone gives T, a company alone
                // gives C, and a row with neither is skipped. With several organization rows, the
                // last one written wins, because setJobTitle overwrites.
                if (hasCompany && hasTitle) {
                    jobTitle = String.format("%s, %s", title, company);
                } else if (hasTitle) {
                    jobTitle = title;
                } else if (hasCompany) {
                    jobTitle = company;
                } else {
                    continue;
                }
                contact.setJobTitle(jobTitle);
                entryIndex.setEntry(contact);
            }
            entryIndex.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void indexNotes() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Note.CONTACT_ID, ContactsContract.CommonDataKinds.Note.NOTE};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                AlgoContact contact = contactsById.get(contactId);
                if (contact == null) {
                    continue;
                }
                String note = cursor.getString(1);
                // Null or empty notes leave the entry untouched; with several note rows, the last
                // non-empty one wins.
                if (note != null && !note.isEmpty()) {
                    contact.setNotes(note);
                    entryIndex.setEntry(contact);
                }
            }
            entryIndex.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void indexAddresses() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                AlgoContact contact = contactsById.get(contactId);
                if (contact == null) {
                    continue;
                }
                String address = cursor.getString(1);
                // One formatted postal address is added per row.
                contact.addAddresses(address);
                entryIndex.setEntry(contact);
            }
            entryIndex.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Removes published local contacts that no longer exist on the device.
    private int removeStaleEntries() {
        int removedCount = 0;
        // Iterates published ids rather than seen ids, since only entries already in the index can
        // be stale.
        for (long id : publishedVersions.keySet()) {
            if (!seenIds.contains(id)) {
                AlgoContact algoContact = entryIndex.getEntryByUID(String.valueOf(id));
                // Only entries carrying the local-contacts tag are removed, so an entry under the
                // same uid without that tag is left alone.
                if (algoContact != null && algoContact.getTags().contains(IndexLogic.SEARCH_TAG_LOCAL_CONTACTS)) {
                    entryIndex.removeEntryByUID(String.valueOf(id));
                    removedCount++;
                }
            }
        }
        // Published even when nothing was removed; the returned count is not used by index.
        entryIndex.publishChanges();
        return removedCount;
    }

    // Sums the versions of all raw contacts belonging to each aggregated contact.
    private HashMap<Long, Integer> loadRawContactVersions() {
        HashMap<Long, Integer> versions = new HashMap<>();
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.RawContacts.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.VERSION};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                int version = cursor.getInt(1);
                int total = 0;
                // Contact 5 with raw versions 3 and 4 maps to 7, so an edit that bumps either raw
                // contact changes the sum. If the query fails, the map is empty,
                // isVersionUnchanged then returns true for every id, and no contact is rebuilt.
                if (versions.containsKey(id)) {
                    total = versions.get(id);
                }
                total += version;
                versions.put(id, total);
            }
            return versions;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private HashMap<Long, Integer> loadPublishedVersions() {
        HashMap<Long, Integer> versions = new HashMap<>();
        // Published entries are keyed by uid, but the versions map is keyed by getLocalContactId;
        // if two entries share a local id, the later one in iteration order wins.
        Map<String, AlgoContact> publishedContacts = entryIndex.getAllPublishedEntriesByUID();
        // With no published entries, the map stays empty, and every contact with a raw version
        // compares against -1 and is rebuilt.
        if (publishedContacts != null) {
            for (AlgoContact contact : publishedContacts.values()) {
                versions.put(contact.getLocalContactId(), contact.getDbVersion());
            }
        }
        return versions;
    }

    private boolean isVersionUnchanged(long id) {
        // -1 is the default for contacts never published, so any real raw version compares unequal
        // and the contact is rebuilt.
        int publishedVersion = -1;
        if (publishedVersions.containsKey(id)) {
            publishedVersion = publishedVersions.get(id);
        }
        // A contact missing from rawVersions (added after that query, or the query failed) is
        // left as it is until a later run reads its version.
        Integer rawVersion = rawVersions.get(id);
        // rawVersion is unboxed against the int publishedVersion, so this compares values, not
        // references: a raw sum of 7 with a published 7 returns true and the contact is skipped.
        return rawVersion == null || rawVersion == publishedVersion;
    }
}
